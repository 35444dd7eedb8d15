/*
 * Shows a list of seasons as focusable, clickable cards and keeps one of them marked as selected.
 * The constructor and updateData supply the list, and onCreateViewHolder picks a phone or TV
 * layout from showYear. onBindViewHolder fills each card's title and poster and attaches focus and
 * click handlers. A click moves selectedPosition, rebinds the old and new rows so their selected
 * state refreshes, and then passes the season to the optional SeasonClickListener.
 */
package com.norrotec.rplayer.features.season;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Season;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SeasonsAdapter extends RecyclerView.Adapter<SeasonsAdapter.ViewHolder> {

    private final Context context;
    /**
     * Never null, because both the constructor and updateData swap a null list for an empty one,
     * so getItemCount returns 0 instead of failing.
     */
    private List<Season> seasonList;
    private final SeasonClickListener listener;
    private final String showTmdbId;
    private final String showImdbId;
    private final String showTitle;
    private final String showYear;

    /**
     * Index of the highlighted row; it starts at 0, so the first season shows as selected before
     * any click.
     */
    private int selectedPosition = 0;

    public interface SeasonClickListener {
        void onSeasonClick(Season season);
    }

    public SeasonsAdapter(Context context, List<Season> seasonList,
                          String showTmdbId, String showImdbId,
                          String showTitle, String showYear,
                          SeasonClickListener listener) {
        this.context = context;
        // The caller's list is kept by reference, not copied.
        this.seasonList = seasonList != null ? seasonList : new ArrayList<>();
        this.showTmdbId = showTmdbId;
        this.showImdbId = showImdbId;
        this.showTitle = showTitle;
        this.showYear = showYear;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // showYear also carries the "TV_MODE" marker that selects the TV layout
        int layoutId = (showYear != null && showYear.equals("TV_MODE"))
                ? R.layout.item_season_tv
                : R.layout.item_season;

        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // passed so the layout params resolve.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        Season season = seasonList.get(position);

        holder.itemView.setFocusable(true);
        holder.itemView.setClickable(true);
        // Set on every bind, because recycled views would otherwise keep the selected state of the
        // row they last showed.
        holder.itemView.setSelected(selectedPosition == position);

        // Set season title
        String titleText = season.getSeasonNumber() > 0
                ? String.format(Locale.US, context.getString(R.string.season_number), season.getSeasonNumber())
                : season.getName();
        // Positive season numbers use the formatted season string, so season 3 shows that string
        // filled with 3; season 0 or below shows the season's own name.
        holder.title.setText(titleText);

        // Load poster
        if (holder.poster != null) {
            // The image base comes from the tmdb.image.url system property, with a built-in
            // default. A missing or empty poster path loads the no_poster drawable, so the view
            // never keeps an old poster.
            Glide.with(context)
                    .load(season.getPosterPath() != null && !season.getPosterPath().isEmpty()
                            ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + season.getPosterPath()
                            : R.drawable.no_poster)
                    .into(holder.poster);
        }

        // Focus scale animation
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Focused cards grow to 108% over 200 ms, and losing focus returns them to 100%.
                v.animate().scaleX(1.08F).scaleY(1.08F).setDuration(200L).start();
            } else {
                v.animate().scaleX(1.0F).scaleY(1.0F).setDuration(200L).start();
            }
        });

        // Click listener with selection update
        holder.itemView.setOnClickListener(v -> {
            int oldPos = selectedPosition;
            // The holder's current adapter position is read at click time, because the bound
            // position may be out of date after list changes.
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(oldPos);
            // Both rows are rebound so the old one clears its selected state and the new one sets
            // it.
            notifyItemChanged(selectedPosition);

            // Trigger callback
            if (listener != null) {
                listener.onSeasonClick(season);
            }
        });
    }

    @Override
    public int getItemCount() {
        return seasonList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView poster;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.item_poster);
            title = itemView.findViewById(R.id.item_title);
        }
    }

    public void updateData(List<Season> newSeasonList) {
        // selectedPosition is not reset, so the same index stays highlighted in the new list.
        this.seasonList = newSeasonList != null ? newSeasonList : new ArrayList<>();
        notifyDataSetChanged();
    }
}
