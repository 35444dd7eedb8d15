/*
 * Shows genres as tappable chips in a RecyclerView; tapping one opens GenreResultsActivity with
 * that genre's id and name. The adapter owns its own list, which updateData replaces wholesale,
 * and both binding and click handling read from it by position.
 */
package com.norrotec.rplayer.activities;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Genre;

import java.util.ArrayList;
import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.ViewHolder> {

    /**
     * Filled by copying the caller's elements, so later changes to the caller's list do not reach
     * the adapter.
     */
    private final List<Genre> genreList;
    private final Context context;

    public GenreAdapter(Context context) {
        this.context = context;
        this.genreList = new ArrayList<>();
    }

    /**
     * Clears and refills the list, then rebinds every row; an empty list leaves the view empty.
     */
    public void updateData(List<Genre> newGenres) {
        genreList.clear();
        genreList.addAll(newGenres);
        notifyDataSetChanged();
    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout root;
        TextView textGenreName;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.genre_item_root);
            textGenreName = itemView.findViewById(R.id.text_genre_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_genre_chip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Genre genre = genreList.get(position);
        holder.textGenreName.setText(genre.getName());

        holder.root.setOnClickListener(v -> {
            // Read again at click time because rows can move after binding; NO_POSITION means the
            // row has left the data, so the click is ignored.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            Genre clickedGenre = genreList.get(adapterPosition);

            Intent intent = new Intent(context, GenreResultsActivity.class);
            // These keys are the ones GenreResultsActivity reads from its intent.
            intent.putExtra("genreId", clickedGenre.getId());
            intent.putExtra("genreName", clickedGenre.getName());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return genreList.size();
    }

}
