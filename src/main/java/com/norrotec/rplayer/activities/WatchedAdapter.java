/*
 * Binds watch-history entries, each a map of string fields, to poster cards and launches the
 * player for the card that is clicked. Each card gets its title and poster, a progress bar drawn
 * from the stored position and duration, and a scale-up with an outline while it has focus.
 * openPlayer turns the map's fields into intent extras for ReeznPlayer. Optional episode fields
 * are added only when present, and the resume position falls back to zero. The adapter owns a
 * private copy of its list, which updateData replaces wholesale.
 */
package com.norrotec.rplayer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WatchedAdapter extends RecyclerView.Adapter<WatchedAdapter.MyViewHolder> {

    private final List<Map<String, String>> dataList;
    private final Context context;
    private final SharedPreferences watched_data;

    public WatchedAdapter(Context context, List<Map<String, String>> dataList) {
        this.context = context;
        // Copying means the caller's list is never shared, and a null argument starts the adapter
        // empty.
        this.dataList = dataList != null ? new ArrayList<>(dataList) : new ArrayList<>();

        watched_data = context.getSharedPreferences("watched_data", Context.MODE_PRIVATE);
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.watched_item_preview, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WatchedAdapter.MyViewHolder holder, int position) {
        final Map<String, String> item = dataList.get(position);

        // A null entry returns early, so a recycled card keeps whatever it showed for its last
        // bound position.
        if (item == null) {
            return;
        }

        // The title falls back to "Untitled" only when the key is absent. A key present with a
        // null value still yields null.
        String title = item.getOrDefault("title", "Untitled");
        String posterPath = item.get("poster");

        holder.title.setText(title);

        // Glide shows no_poster while loading and when the poster fails to load, then center-crops
        // the image and rounds its corners by 15 pixels.
        Glide.with(context)
                .load(posterPath)
                .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.no_poster)
                                .error(R.drawable.no_poster)
                                .transform(new CenterCrop(), new RoundedCorners(15))
                )
                .into(holder.poster);

        holder.itemLayout.setOnClickListener(view -> openPlayer(item, view));

        String positionStr = item.get("position");
        String durationStr = item.get("duration");

        // The bar shows only when both values parse as longs and the duration is positive. Missing
        // or non-numeric values hide it, and recycled views need this explicit GONE.
        if (positionStr != null && durationStr != null) {
            try {
                long currentPos = Long.parseLong(positionStr);
                long duration = Long.parseLong(durationStr);

                if (duration > 0) {
                    holder.progressBar.setVisibility(View.VISIBLE);

                    // Posting defers the width calculation until after layout, when the parent has
                    // a measured width.
                    holder.progressBar.post(() -> {
                        // For example, position 30000 and duration 120000 give 0.25, so a
                        // 400-pixel-wide parent yields a 100-pixel bar.
                        float progress = (float) currentPos / duration;
                        setProgressWidth(holder, progress);
                    });
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                holder.progressBar.setVisibility(View.GONE);
            }
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        holder.itemLayout.setOnFocusChangeListener((view, hasFocus) -> {
            applyCardFocus(holder, view, hasFocus);
        });
    }

    private void openPlayer(Map<String, String> itemData, View view) {
        Intent intent = new Intent(context, ReeznPlayer.class);

        final String mediaType = itemData.get("type");
        String itemId = itemData.get("id");

        intent.putExtra("ItemId", itemId);
        intent.putExtra("ItemType", mediaType);
        intent.putExtra("Title", itemData.get("title"));
        intent.putExtra("MediaBackdrop", itemData.get("poster"));

        if (itemData.containsKey("season")) {
            intent.putExtra("Season", itemData.get("season"));
        }

        if (itemData.containsKey("episode")) {
            intent.putExtra("Episode", itemData.get("episode"));
        }

        if (itemData.containsKey("imdbId")) {
            intent.putExtra("ImdbId", itemData.get("imdbId"));
        }

        if (itemData.containsKey("episodeId")) {
            intent.putExtra("EpisodeId", itemData.get("episodeId"));
        }

        if (itemData.containsKey("mediaType")) {
            intent.putExtra("MediaType", itemData.get("mediaType"));
        }

        // Only movies get StaticHlsType "One"; other types launch without it.
        if ("movie".equalsIgnoreCase(mediaType)) {
            intent.putExtra("StaticHlsType", "One");
        }

        // The subtitle language comes from the separate "user_data" preferences and is passed only
        // when one has been saved.
        SharedPreferences userDataPrefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        String preferredLang = userDataPrefs.getString("default_subtitle_lang", null);
        if (preferredLang != null) {
            intent.putExtra("PreferredSubLang", preferredLang);
        }

        try {
            // A missing position makes parseLong throw, as does non-numeric text, and the catch
            // then starts playback from 0.
            long startPosition = Long.parseLong(itemData.get("position"));
            intent.putExtra("StartPosition", startPosition);
        } catch (Exception e) {
            intent.putExtra("StartPosition", 0L);
        }

        context.startActivity(intent);
    }

    private static void setProgressWidth(WatchedAdapter.MyViewHolder holder, float progress) {
        // Find the parent container
        View parent = (View) holder.progressBar.getParent();
        int parentWidth = parent.getWidth();

        ViewGroup.LayoutParams params = holder.progressBar.getLayoutParams();
        // The width is a fraction of the parent's current width, cast down to whole pixels.
        params.width = (int) (parentWidth * progress);
        holder.progressBar.setLayoutParams(params);
    }

    private static void applyCardFocus(WatchedAdapter.MyViewHolder holder, View view, boolean hasFocus) {
        if (hasFocus) {
            // Focus enlarges the card by 5% over 150 ms and adds a 5-pixel stroke; losing focus
            // reverses both.
            float scale = 1.05f;
            long duration = 150;
            view.animate().scaleX(scale).scaleY(scale).setDuration(duration).start();

            // Show indicator when focused
            if (holder.cardView != null) {
                holder.cardView.setStrokeWidth(5);
            }
        } else {
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();

            // Hide Indicator when focus lost
            if (holder.cardView != null) {
                holder.cardView.setStrokeWidth(0);
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<Map<String, String>> newData) {
        // Clearing and refilling the adapter's own list keeps the final dataList field while
        // replacing every entry, and the full notify redraws all cards.
        this.dataList.clear();
        if (newData != null) {
            this.dataList.addAll(newData);
        }
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout itemLayout;
        final ImageView poster;
        final TextView title;
        final View progressBar;
        final MaterialCardView cardView;

        public MyViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.linear1);
            poster = view.findViewById(R.id.imageview1);
            title = view.findViewById(R.id.textview1);
            progressBar = view.findViewById(R.id.progress_bar);
            cardView = view.findViewById(R.id.item_card);
        }
    }
}
