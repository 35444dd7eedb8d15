package com.norrotec.rplayer.features.allcontent;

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
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.NavigationHelper;

import java.util.List;
import java.util.Map;

/**
 * Grid of "see all" and genre results. Each item is a map with "title", "id" and "poster" (a full
 * image URL or null); all items share the adapter's type, "movie" or "tv".
 */
public class AllContentAdapter extends RecyclerView.Adapter<AllContentAdapter.ViewHolder> {

    private final Context context;
    private final List<Map<String, Object>> items;
    private final String itemType;

    /**
     * The list is kept by reference: the caller may clear it and notify the adapter.
     */
    public AllContentAdapter(Context context, List<Map<String, Object>> items, String itemType) {
        this.context = context;
        this.items = items;
        this.itemType = itemType;
    }

    /**
     * Appends one page of items after those already shown.
     */
    public void addItems(List<Map<String, Object>> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_season, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        Object title = item.get("title");
        holder.title.setText(title != null ? title.toString() : "");

        Object poster = item.get("poster");
        if (poster != null) {
            Glide.with(context)
                    .load(poster.toString())
                    .placeholder(R.drawable.no_poster)
                    .error(R.drawable.no_poster)
                    .into(holder.poster);
        } else {
            Glide.with(context).clear(holder.poster);
            holder.poster.setImageResource(R.drawable.no_poster);
        }

        String id = String.valueOf(item.get("id"));
        // An id of "0" marks an item without a usable id, so the click does nothing.
        holder.mainLayout.setOnClickListener(v -> {
            if (!"0".equals(id)) {
                NavigationHelper.launchMedia(context, id, itemType);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title;
        final LinearLayout mainLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.item_poster);
            title = itemView.findViewById(R.id.item_title);
            mainLayout = itemView.findViewById(R.id.item_linear);
        }
    }
}
