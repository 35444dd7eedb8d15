/*
 * Feeds a RecyclerView with search-history strings. Each row is inflated from a layout and shows
 * its query. Tapping the row passes that query to the item-click consumer, and tapping the delete
 * icon passes it to the delete consumer. Rows are diffed by string equality, so submitting a new
 * list changes only the rows whose text was inserted, removed or moved.
 */
package com.norrotec.rplayer.features.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;

import java.util.function.Consumer;

/**
 * The adapter for the search history list.
 * Takes a Consumer for item clicks and a Consumer for delete actions.
 */
public class SearchHistoryAdapter extends ListAdapter<String, SearchHistoryAdapter.HistoryViewHolder> {

    /**
     * Called with the tapped row's query by the listener that bind sets on the whole row.
     */
    private final Consumer<String> onItemClickListener;
    private final Consumer<String> onDeleteClickListener;

    public SearchHistoryAdapter(
            Consumer<String> onItemClickListener,
            Consumer<String> onDeleteClickListener
    ) {
        // The static diff callback is set when the class loads, before any constructor runs, so
        // ListAdapter can use it when submitList computes changes.
        super(DIFF_CALLBACK);
        this.onItemClickListener = onItemClickListener;
        this.onDeleteClickListener = onDeleteClickListener;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        String query = getItem(position);
        holder.bind(query, onItemClickListener, onDeleteClickListener);
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView queryText;
        ImageView iconDelete;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            queryText = itemView.findViewById(R.id.textview_query);
            iconDelete = itemView.findViewById(R.id.icon_delete_history);
        }

        /**
         * The listeners are set again on every bind because a recycled holder would otherwise keep
         * lambdas that capture a previous row's query.
         */
        public void bind(String query, Consumer<String> onItemClick, Consumer<String> onDelete) {
            queryText.setText(query);

            // Set click listener for the whole item to perform the search
            itemView.setOnClickListener(v -> onItemClick.accept(query));

            // Set click listener for the delete icon to delete this specific item
            iconDelete.setOnClickListener(v -> onDelete.accept(query));
        }
    }

    /**
     * A string has no identity apart from its text, so both checks use equals, and duplicate
     * queries count as the same item.
     */
    private static final DiffUtil.ItemCallback<String> DIFF_CALLBACK = new DiffUtil.ItemCallback<String>() {
        @Override
        public boolean areItemsTheSame(@NonNull String oldItem, @NonNull String newItem) {
            return oldItem.equals(newItem);
        }
        @Override
        public boolean areContentsTheSame(@NonNull String oldItem, @NonNull String newItem) {
            return oldItem.equals(newItem);
        }
    };
}
