/*
 * Binds a list of image URLs to RecyclerView pages, one page per URL, each page an ImageView
 * filled by Glide; a page's position is its index in the list.
 */
package com.norrotec.rplayer.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;

import java.util.List;

/**
 * Pages of the image viewer: one full-screen image per URL.
 */
public class FullScreenImageAdapter extends RecyclerView.Adapter<FullScreenImageAdapter.ViewHolder> {

    /**
     * Used both to inflate the pages and to start the Glide requests.
     */
    private final Context context;
    /**
     * Kept by reference, not copied; the item count and binding read it directly, so a change to
     * the list needs a notify call on the adapter.
     */
    private final List<String> imageUrls;

    public FullScreenImageAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the page view itself; the parent only
        // supplies the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_fullscreen_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // An image that can't load shows the backdrop placeholder.
        Glide.with(context)
                .load(imageUrls.get(position))
                .placeholder(R.drawable.no_backdrop)
                .error(R.drawable.no_backdrop)
                .into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once per holder, so binding does not search the view tree again.
            imageView = itemView.findViewById(R.id.fullscreen_image_view);
        }
    }
}
