/*
 * Binds a list of slider items to inflated card views, one card per list entry, with the list kept
 * as passed in and sized on each getItemCount call. onCreateViewHolder inflates the card, and the
 * view holder looks up its title, image and container views once. onBindViewHolder then fills
 * those views by position, loads the image through Glide and sets a click handler that branches on
 * the item's type string.
 */
package com.norrotec.rplayer.features.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.models.SliderItem;
import com.norrotec.rplayer.models.SportModel;
import com.norrotec.rplayer.sports.SportsPlayerLauncher;

import java.util.List;

/**
 * Shows slider items as backdrop cards. A tap opens VodInfoActivity with the item's id and type
 * passed through unchanged; a tap on a match ("sport") plays it on its channels through
 * SportsPlayerLauncher, as a match alert does.
 */
public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderViewHolder> {

    private final Context context;
    private final List<SliderItem> items;

    public SliderAdapter(Context context, List<SliderItem> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the layout's own parameters apply while
        // leaving it to RecyclerView to attach the view.
        View view = LayoutInflater.from(context).inflate(R.layout.recommended_shadow_preview, parent, false);
        return new SliderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        SliderItem item = items.get(position);

        holder.title.setText(item.getTitle());

        // Glide drops any earlier request on this recycled ImageView, shows the placeholder until
        // the image loads, and caches both the source and the resized image on disk.
        Glide.with(context)
                .load(item.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.no_backdrop)
                .into(holder.imgSlider);

        // A new listener is set on every bind, so a recycled card always acts on the item it now
        // shows.
        holder.container.setOnClickListener(v -> {
            // Calling equals on the literal means a null type does not throw; it falls through to
            // the VodInfoActivity path.
            if ("sport".equals(item.getType())) {
                // Only the id and mapped channels are copied into the match; its other fields keep
                // their defaults.
                SportModel.Match match = new SportModel.Match();
                match.id = item.getId();
                match.mappedChannels = item.getChannels();
                new SportsPlayerLauncher(context).launchMatch(match);
                return;
            }
            Intent intent = new Intent(context, VodInfoActivity.class);
            intent.putExtra("id", item.getId());
            intent.putExtra("type", item.getType());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SliderViewHolder extends RecyclerView.ViewHolder {
        ImageView imgSlider;
        TextView title;
        FrameLayout container;

        public SliderViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt1);
            imgSlider = itemView.findViewById(R.id.img_slide);
            container = itemView.findViewById(R.id.container);
        }
    }
}
