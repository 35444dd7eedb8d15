/*
 * Shows up to ten TV shows in a RecyclerView, each card with its rank, title and backdrop image,
 * and opens the player activity for the tapped show. updateData replaces the whole backing list
 * and redraws. onBindViewHolder fills each card from the list by position. getItemCount caps how
 * many rows the RecyclerView asks for, so shows past the tenth stay in the list but are never
 * bound.
 */
package com.norrotec.rplayer.features.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;

public class TrendingAdapter extends RecyclerView.Adapter<TrendingAdapter.ViewHolder> {
    private final Context context;
    private final List<TvShow> trendingList;

    public TrendingAdapter(Context context) {
        this.context = context;
        this.trendingList = new ArrayList<>();
    }

    public void updateData(List<TvShow> newData) {
        trendingList.clear();
        trendingList.addAll(newData);
        // The list is changed in place, so this full refresh is what makes the RecyclerView drop
        // the old rows; a null newData makes addAll throw before it is reached.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.trending_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TvShow tvShow = trendingList.get(position);
        holder.textTitle.setText(tvShow.getName());
        // Ranks are one-based: position 0 shows "1" and position 9 shows "10".
        holder.textRank.setText(String.valueOf(position + 1));

        // Load backdrop image
        String imageUrl = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w780" + tvShow.getBackdropPath();
        // The URL is the base (the tmdb.image.url system property, else the default) plus the size
        // segment w780 plus the backdrop path, so a path "/abc.jpg" gives ".../t/p/w780/abc.jpg";
        // the placeholder shows while Glide loads.
        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.no_poster)
                .into(holder.imageBackdrop);

        // The listener is set again on every bind so a recycled card opens the show now at its
        // position, not the one it showed before.
        holder.root.setOnClickListener(view -> openPlayer(tvShow, view));
    }

    private void openPlayer(TvShow tvShow, View view) {
        Intent intent = new Intent(context, ReeznPlayer.class);
        // The player gets the id as a string and the fixed type "tv".
        intent.putExtra("id", String.valueOf(tvShow.getId()));
        intent.putExtra("type", "tv");
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // Show up to 10 items
        return Math.min(trendingList.size(), 10);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView root;
        ImageView imageBackdrop;
        TextView textRank, textTitle;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.trending_item_root);
            imageBackdrop = itemView.findViewById(R.id.image_backdrop);
            textRank = itemView.findViewById(R.id.text_rank);
            textTitle = itemView.findViewById(R.id.text_title);
        }
    }
}
