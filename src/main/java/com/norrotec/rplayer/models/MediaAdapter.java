/*
 * Feeds a RecyclerView of images, picking a poster or backdrop layout from each item's type. Glide
 * loads each image from a base URL plus "w500" plus the item's file path, and taps are reported to
 * the listener by adapter position. updateData replaces the whole list and refreshes every row.
 */
package com.norrotec.rplayer.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    private static final int VIEW_TYPE_POSTER = 1;
    private static final int VIEW_TYPE_BACKDROP = 2;
    private final Context context;
    /**
     * The adapter owns this list; updateData copies entries into it rather than keeping the
     * caller's list.
     */
    private List<MediaItem> mediaList;
    private final OnMediaClickListener clickListener;

    public MediaAdapter(Context context, OnMediaClickListener listener) {
        this.context = context;
        this.mediaList = new ArrayList<>();
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() { return mediaList.size(); }

    /**
     * Any type other than POSTER, including null, gets the backdrop layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (mediaList.get(position).getType() == MediaItem.Type.POSTER)
            return VIEW_TYPE_POSTER;
        else
            return VIEW_TYPE_BACKDROP;
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        String url = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + mediaList.get(position).getImage().getFilePath();
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.no_backdrop)
                .into(holder.imageView);
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                // The position is read when the tap happens, so it reflects later moves, and it is
                // RecyclerView.NO_POSITION (-1) if the item has been removed.
                clickListener.onMediaClick(holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        if (viewType == VIEW_TYPE_POSTER) {
            view = inflater.inflate(R.layout.item_media_poster, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_media_backdrop, parent, false);
        }
        return new MediaViewHolder(view);
    }

    /**
     * Passing null leaves the list empty.
     */
    public void updateData(List<MediaItem> data) {
        mediaList.clear();
        if (data != null) {
            mediaList.addAll(data);
        }
        notifyDataSetChanged();
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.media_image_view);
        }
    }

    public interface OnMediaClickListener {
        void onMediaClick(int position);
    }
}
