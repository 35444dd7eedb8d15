/*
 * Shows saved library items, each a map with id, type, title and poster, as poster rows in a
 * RecyclerView; a tap opens an options sheet offering play and delete. Play starts ReeznPlayer
 * with the item's id and type. Delete passes through a confirmation sheet, removes the row from
 * the caller's list, and rewrites the library file as JSON from the whole remaining list. The
 * listener is told when a deletion leaves the list empty.
 */
package com.norrotec.rplayer.features.mylist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.Gson;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;

import java.util.List;
import java.util.Map;

public class LibraryRecyclerAdapter extends RecyclerView.Adapter<LibraryRecyclerAdapter.ViewHolder> {

    private final List<Map<String, String>> dataList;
    private final Context context;
    private final SharedPreferences libraryData;
    private final LibraryAdapterListener listener;

    public interface LibraryAdapterListener {
        void onLibraryEmpty();
    }

    public LibraryRecyclerAdapter(Context context, List<Map<String, String>> dataList, LibraryAdapterListener listener) {
        this.context = context;
        this.dataList = dataList;
        this.libraryData = context.getSharedPreferences("library_data", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    /**
     * Returns without changes on an empty id or on a position outside the current list, which
     * guards against positions that went stale after earlier removals.
     */
    private void deleteItemFromLibrary(String itemId, int position) {
        if (itemId == null || itemId.isEmpty() || position < 0 || position >= dataList.size()) return;

        String currentItemId = dataList.get(position).get("id");

        // Only delete when the position still points at the same item
        if (itemId.equals(currentItemId)) {
            dataList.remove(position);

            // The file is rebuilt from the full remaining list rather than edited entry by entry,
            // so after each deletion it matches the rows on screen exactly.
            String updatedJson = new Gson().toJson(dataList);
            ExternalWatchlistHelper.saveWatchlist(context, "reezn_library.json", updatedJson);

            notifyItemRemoved(position);
            // Rebinds the rows after the removed one, so their click listeners capture the shifted
            // items again.
            notifyItemRangeChanged(position, dataList.size());

            Toast.makeText(context, context.getString(R.string.item_deleted_from_library), Toast.LENGTH_SHORT).show();

            if (dataList.isEmpty() && listener != null) {
                listener.onLibraryEmpty();
            }
        }
    }

    private void handleItemClick(Map<String, String> item, ViewHolder holder, View v) {
        showItemOptionsDialog(item, holder.getAdapterPosition());
    }

    /**
     * The confirmation closes even when the delete was skipped because the id or position no
     * longer matched.
     */
    private void handleDeleteConfirmed(Map<String, String> item, int position, AlertDialog dialog, View v) {
        String itemId = item.get("id");
        deleteItemFromLibrary(itemId, position);
        dialog.dismiss();
    }

    /**
     * Only the id and type reach the player. The dialog is dismissed after the activity is
     * started.
     */
    private void playItem(Map<String, String> item, AlertDialog dialog, View v) {
        Intent intent = new Intent(context, ReeznPlayer.class);
        intent.putExtra("id", item.get("id"));
        intent.putExtra("type", item.get("type"));
        context.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Closes the options sheet before opening the confirmation sheet, so only one dialog is shown
     * at a time.
     */
    private void openDeleteDialog(AlertDialog dialog2, Map<String, String> item, int position, View v) {
        dialog2.dismiss();
        showDeleteConfirmationDialog(item, position);
    }

    /**
     * The confirmation sheet wires only its delete button and carries the item and position
     * captured when the options sheet opened.
     */
    private void showDeleteConfirmationDialog(Map<String, String> item, int position) {
        if (item == null) return;

        View view = LayoutInflater.from(context).inflate(R.layout.sheet_deletelibrary, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        LinearLayout btnDelete = view.findViewById(R.id.linear12);
        btnDelete.setOnClickListener(v -> handleDeleteConfirmed(item, position, dialog, v));

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    /**
     * Posters here are cropped to fill the frame, and a placeholder shows while they load. The
     * delete path passes on the position given when the sheet opened.
     */
    private void showItemOptionsDialog(Map<String, String> item, int position) {
        if (item == null) return;

        View view = LayoutInflater.from(context).inflate(R.layout.sheet_mylist_vod_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        ShapeableImageView poster = view.findViewById(R.id.sheet_item_poster);
        TextView title = view.findViewById(R.id.sheet_item_title);
        LinearLayout buttonView = view.findViewById(R.id.button_view);
        LinearLayout buttonDelete = view.findViewById(R.id.button_delete);

        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        title.setText(item.get("title"));
        Glide.with(context)
                .load(item.get("poster"))
                .placeholder(R.drawable.no_poster)
                .into(poster);

        buttonView.setOnClickListener(v -> playItem(item, dialog, v));
        buttonDelete.setOnClickListener(v -> openDeleteDialog(dialog, item, position, v));

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows rather than failing.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, String> item = dataList.get(position);
        if (item == null) return;

        holder.title.setText(item.get("title"));
        String posterUrl = item.get("poster");
        // A missing or failing poster URL falls back to the placeholder image.
        Glide.with(context)
                .load(posterUrl)
                .placeholder(R.drawable.no_poster)
                .error(R.drawable.no_poster)
                .into(holder.poster);

        // The listener reads the holder's position at click time, so rows shifted by deletions
        // open with their current index.
        holder.itemView.setOnClickListener(v -> handleItemClick(item, holder, v));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_season, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.item_poster);
            title = itemView.findViewById(R.id.item_title);
        }
    }
}
