/*
 * Shows a list of similar movies or TV shows as poster cards, using the season item layout. Each
 * bind reads id, title and poster from a Movie or TvShow and blanks any other object. Clicking a
 * card passes its id and the adapter-wide itemType to NavigationHelper.launchMedia. Focus scales
 * the card and outlines its MaterialCardView. updateData refills the shared list in place and
 * switches the type.
 */
package com.norrotec.rplayer.features.similar;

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
import com.google.android.material.card.MaterialCardView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.NavigationHelper;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.List;

public class SimilarAdapter extends RecyclerView.Adapter<SimilarAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held by reference and changed in place by updateData, so the caller must pass a non-null,
     * mutable list.
     */
    private final List<Object> itemList;
    /**
     * One type for the whole list, sent on every click whether the item is a Movie or a TvShow.
     */
    private String itemType;

    public SimilarAdapter(Context context, List<Object> itemList, String itemType) {
        this.context = context;
        this.itemList = itemList;
        this.itemType = itemType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The ViewHolder also looks up item_linear and item_card, so the layout must provide them;
        // the card may be missing, which the focus handler allows for.
        View view = inflater.inflate(R.layout.item_season, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        Object item = itemList.get(position);
        final int finalId;
        String title;
        String posterPath;

        if (item instanceof Movie) {
            Movie movie = (Movie) item;
            finalId = movie.getId();
            title = movie.getTitle();
            posterPath = movie.getPosterPath();
        } else if (item instanceof TvShow) {
            TvShow tvShow = (TvShow) item;
            finalId = tvShow.getId();
            title = tvShow.getName();
            posterPath = tvShow.getPosterPath();
        } else {
            // Listeners are removed so that a recycled row does not keep the handlers of the item
            // it showed before.
            holder.title.setText("");
            holder.poster.setImageResource(R.drawable.no_poster);
            holder.mainLayout.setOnClickListener(null);
            holder.mainLayout.setOnFocusChangeListener(null);
            return;
        }

        holder.title.setText(title);

        if (posterPath != null && !posterPath.isEmpty()) {
            // The no_poster placeholder shows while the image loads.
            Glide.with(context)
                    .load(System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + posterPath)
                    .placeholder(R.drawable.no_poster)
                    .into(holder.poster);
        } else {
            // Any pending Glide load is cancelled first, so an earlier request cannot fill this
            // recycled view after the fallback is set.
            Glide.with(context).clear(holder.poster);
            holder.poster.setImageResource(R.drawable.no_poster);
        }

        // The id is captured at bind time, so the click opens the item this row shows.
        holder.mainLayout.setOnClickListener(v -> openItem(finalId, v));

        // Scale the item and outline the card while focused
        holder.mainLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Focus grows the row to 105% over 150 ms and gives the card a 5-pixel stroke;
                // losing focus undoes both.
                v.animate().scaleX(1.05F).scaleY(1.05F).setDuration(150L).start();
                MaterialCardView cardView = holder.cardView;
                if (cardView != null) {
                    cardView.setStrokeWidth(5);
                }
            } else {
                v.animate().scaleX(1.0F).scaleY(1.0F).setDuration(150L).start();
                MaterialCardView cardView = holder.cardView;
                if (cardView != null) {
                    cardView.setStrokeWidth(0);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private void openItem(int itemId, View view) {
        // An id of 0 opens nothing.
        if (itemId == 0) return;
        NavigationHelper.launchMedia(context, String.valueOf(itemId), itemType);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title;
        final LinearLayout mainLayout;
        final MaterialCardView cardView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.item_poster);
            title = itemView.findViewById(R.id.item_title);
            mainLayout = itemView.findViewById(R.id.item_linear);
            cardView = itemView.findViewById(R.id.item_card);
        }
    }

    public void updateData(List<?> newItems, String newItemType) {
        // A null list is ignored and keeps the current items and type.
        if (newItems == null) return;
        itemList.clear();
        itemList.addAll(newItems);
        this.itemType = newItemType;
        // Every row is rebound because the whole content may have changed.
        notifyDataSetChanged();
    }
}
