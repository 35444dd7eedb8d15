/*
 * A grid adapter for one credits page. It binds either Movie or TvShow items, depending on the
 * mediaType string it was built with, into poster-and-title cards. Each card loads its poster, or
 * a placeholder, and opens the item by id when clicked. It also grows and outlines itself on
 * focus, for D-pad navigation.
 */
package com.norrotec.rplayer.features.actor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.NavigationHelper;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.List;

public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.ViewHolder> {

    private final List<Object> dataList;
    private final String mediaType;
    private final Context context;

    public CreditsAdapter(Context context, List<?> dataList, String mediaType) {
        this.context = context;
        // Unchecked cast with no copy: the adapter keeps the caller's list reference, and bind
        // checks each item's runtime type.
        this.dataList = (List<Object>) dataList; // Items are type-checked when bound
        this.mediaType = mediaType;
    }

    public static void forwardItemClick(CreditsAdapter creditsAdapter, int i, View view) {
        creditsAdapter.openMedia(i, view);
    }

    public static void onCardFocusChanged(ViewHolder viewHolder, View view, boolean z) {
        applyCardFocus(viewHolder, view, z);
    }

    /**
     * i is the item's id, not its position. An id of 0 does nothing; otherwise the hosting
     * Activity is finished after the launch call.
     */
    private void openMedia(int i, View view) {
        if (i != 0) {
            NavigationHelper.launchMedia(this.context, String.valueOf(i), this.mediaType);
            Context context = this.context;
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * On focus the card scales to 105% over 150ms and gets a 5px stroke; losing focus restores
     * 100% scale and zero stroke.
     */
    private static void applyCardFocus(ViewHolder viewHolder, View view, boolean z) {
        if (z) {
            view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150L).start();
            if (viewHolder.cardView != null) {
                viewHolder.cardView.setStrokeWidth(5);
            }
        } else {
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150L).start();
            if (viewHolder.cardView != null) {
                viewHolder.cardView.setStrokeWidth(0);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.dataList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        String title;
        String posterPath;
        int itemId;

        Object item = this.dataList.get(i);

        // An item must match both the declared media type and the expected class. A Movie in a
        // "tv" adapter falls to the else branch.
        if ("movie".equals(this.mediaType) && (item instanceof Movie)) {
            Movie movie = (Movie) item;
            title = movie.getTitle();
            posterPath = movie.getPosterPath();
            itemId = movie.getId();
        } else if ("tv".equals(this.mediaType) && (item instanceof TvShow)) {
            TvShow tvShow = (TvShow) item;
            title = tvShow.getName();
            posterPath = tvShow.getPosterPath();
            itemId = tvShow.getId();
        } else {
            // Handle error case
            viewHolder.title.setText("");
            viewHolder.poster.setImageResource(R.drawable.no_poster);
            viewHolder.mainLayout.setOnClickListener(null);
            viewHolder.mainLayout.setOnFocusChangeListener(null);
            return;
        }

        viewHolder.title.setText(title);

        if (posterPath == null || posterPath.isEmpty()) {
            // Clearing the view cancels any pending Glide load on the recycled holder, so an older
            // request cannot later replace the placeholder.
            Glide.with(this.context).clear(viewHolder.poster);
            viewHolder.poster.setImageResource(R.drawable.no_poster);
        } else {
            // The URL is the base from the system property (or its default), a size segment, then
            // the poster path appended directly.
            String fullPosterUrl = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + posterPath;
            Glide.with(this.context).load(Uri.parse(fullPosterUrl))
                    .apply(new RequestOptions().transform(new RoundedCorners(12)))
                    .placeholder(R.drawable.no_poster)
                    .error(R.drawable.no_poster)
                    .into(viewHolder.poster);
        }

        // itemId is captured per bind, so each click uses the id of the item currently shown, not
        // of one bound earlier.
        viewHolder.mainLayout.setOnClickListener(v -> forwardItemClick(this, itemId, v));
        viewHolder.mainLayout.setOnFocusChangeListener((v, hasFocus) -> onCardFocusChanged(viewHolder, v, hasFocus));
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_season, viewGroup, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final MaterialCardView cardView;
        final LinearLayout mainLayout;
        final ImageView poster;
        final TextView title;

        public ViewHolder(View view) {
            super(view);
            this.poster = (ImageView) view.findViewById(R.id.item_poster);
            this.title = (TextView) view.findViewById(R.id.item_title);
            this.mainLayout = (LinearLayout) view.findViewById(R.id.item_linear);
            // This needs to be cast to MaterialCardView
            this.cardView = (MaterialCardView) view.findViewById(R.id.item_card);
        }
    }
}
