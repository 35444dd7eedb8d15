/*
 * Turns a mixed list of Movie and TvShow objects into poster cards with a title and a rounded
 * poster image. onBindViewHolder reads the title, poster path, id and a type string ("movie" or
 * "tv") from each item. It loads the poster with Glide and sets a click that passes the id and
 * type to NavigationHelper.launchMedia. It also sets a focus listener that enlarges and outlines
 * the card during D-pad navigation. The adapter keeps its own list, and updateData replaces that
 * list's contents and redraws every row.
 */
package com.norrotec.rplayer.features.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.card.MaterialCardView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.NavigationHelper;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;

// This adapter handles both Movies and TV Shows
public class HomeRecyclerAdapter extends RecyclerView.Adapter<HomeRecyclerAdapter.ViewHolder> {

    /**
     * Poster URL prefix: the "tmdb.image.url" system property if set, else the public TMDB image
     * host, plus the "w500" size segment. posterPath is appended as-is, so "/abc.jpg" gives
     * ".../t/p/w500/abc.jpg".
     */
    private static final String IMAGE_BASE_URL = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500";
    private final Context context;
    private final List<Object> contentList;

    public HomeRecyclerAdapter(Context context, List<Object> contentList) {
        this.context = context;
        // Copies the caller's list so later changes to it don't reach the adapter; a null list
        // gives an empty adapter.
        this.contentList = contentList != null ? new ArrayList<>(contentList) : new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same item_season layout, whatever the item type; viewType is not
        // consulted.
        View view = LayoutInflater.from(context).inflate(R.layout.item_season, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object item = contentList.get(position);
        String title, posterPath;
        int id;
        String type;

        if (item instanceof Movie) {
            Movie movie = (Movie) item;
            title = movie.getTitle();
            posterPath = movie.getPosterPath();
            id = movie.getId();
            type = "movie";
        } else if (item instanceof TvShow) {
            TvShow show = (TvShow) item;
            title = show.getName();
            posterPath = show.getPosterPath();
            id = show.getId();
            type = "tv";
        } else {
            // Rows are recycled, so an unrecognised item resets the text, the image and both
            // listeners; otherwise it would keep the previous item's click target and focus
            // effect.
            holder.textView.setText("");
            holder.imageView.setImageResource(R.drawable.no_poster);
            holder.mainLayout.setOnClickListener(null);
            holder.mainLayout.setOnFocusChangeListener(null);
            return;
        }

        // A null title is shown as "No Title".
        holder.textView.setText(title != null ? title : "No Title");

        // Only a non-null, non-empty path is loaded; the placeholder shows until the image
        // arrives.
        if (posterPath != null && !posterPath.isEmpty()) {
            Glide.with(context)
                    .load(IMAGE_BASE_URL + posterPath)
                    .placeholder(R.drawable.no_poster)
                    .transform(new RoundedCorners(25))
                    .into(holder.imageView);
        } else {
            // Cancels any earlier Glide request on this recycled view before setting the
            // placeholder, so a slow old load cannot overwrite it.
            Glide.with(context).clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.no_poster);
        }

        holder.mainLayout.setOnClickListener(v -> {
            // An id of 0 is treated as missing, and the click does nothing.
            if (id == 0) return;
            // Use the encapsulated NavigationHelper
            NavigationHelper.launchMedia(context, String.valueOf(id), type);
        });

        // On gaining focus the card scales to 1.05 over 150 ms and gets a 5 px stroke; losing
        // focus returns it to 1.0 and no stroke.
        holder.mainLayout.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start();
                holder.cardView.setStrokeWidth(5);
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                holder.cardView.setStrokeWidth(0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(final List<?> newData) {
        // Clears and refills the same list the adapter owns; null leaves it empty. Items of any
        // class are accepted, and unknown ones bind as blank cards.
        contentList.clear();
        if (newData != null) {
            contentList.addAll(newData);
        }
        // Every row rebinds, because the whole contents may have changed.
        notifyDataSetChanged();
    }

    /**
     * Looks up the four child views by id once per inflated row, so binding doesn't search the
     * layout again.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final LinearLayout mainLayout;
        final MaterialCardView cardView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_poster);
            textView = itemView.findViewById(R.id.item_title);
            mainLayout = itemView.findViewById(R.id.item_linear);
            cardView = itemView.findViewById(R.id.item_card);
        }
    }
}
