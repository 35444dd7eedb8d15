/*
 * Binds a list of GroupItems to grid cells that show a title and an image loaded with Glide, and
 * forwards a tap on a cell to the click listener with that cell's item. The adapter stores the
 * caller's list by reference, so the owner can change that list in place and call
 * notifyDataSetChanged, or swap in a new list through updateData.
 */
package com.norrotec.rplayer.features.channels;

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
import com.norrotec.rplayer.models.GroupItem;

import java.util.List;

public class GroupingAdapter extends RecyclerView.Adapter<GroupingAdapter.ViewHolder> {

    private final Context context;
    /**
     * Not final because updateData replaces it; it may be null, in which case the count is zero.
     */
    private List<GroupItem> groupList;
    private final OnGroupClickListener listener;

    // Simple callback for clicks
    public interface OnGroupClickListener {
        void onGroupClick(GroupItem item);
    }

    public GroupingAdapter(Context context, List<GroupItem> groupList, OnGroupClickListener listener) {
        this.context = context;
        this.groupList = groupList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_grouping, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder vh, int position) {
        GroupItem item = groupList.get(position);

        vh.groupTitle.setText(item.getTitle());

        // Load image (either country flag or network logo)
        String imageUrl = item.getImageUrl();
        // A null or empty URL loads the default drawable directly; the same drawable also serves
        // as placeholder while loading and as the image when loading fails.
        Object imageModel = (imageUrl != null && !imageUrl.isEmpty()) ? imageUrl : R.drawable.default_image; // Use a default placeholder

        Glide.with(context)
                .load(imageModel)
                .placeholder(R.drawable.default_image)
                .error(R.drawable.default_image)
                .into(vh.groupImage);

        // Set click listener
        vh.itemLayout.setOnClickListener(v -> {
            // The listener is optional; with null, taps do nothing.
            if (listener != null) {
                listener.onGroupClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupList != null ? groupList.size() : 0;
    }

    /**
     * Stores the given list itself without copying, then redraws every cell.
     */
    public void updateData(List<GroupItem> newGroupList) {
        this.groupList = newGroupList;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public ImageView groupImage;
        public TextView groupTitle;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            groupImage = itemView.findViewById(R.id.group_image);
            groupTitle = itemView.findViewById(R.id.group_title);
            // The click target is the linear1 layout inside the inflated item, not the item root.
            itemLayout = itemView.findViewById(R.id.linear1);
        }
    }
}
