/*
 * Shows search results that may be Movie or TvShow objects in one untyped list, giving each row a
 * poster, a title, click navigation and a focus effect. ListAdapter diffs each newly submitted
 * list through DIFF_CALLBACK, which matches items by class plus id and treats them as unchanged
 * when the title or name is equal. onBindViewHolder passes each item and the adapter-wide
 * mediaType to ResultViewHolder.bind. bind resolves the title, poster and id for the item's type,
 * then sets up the listeners.
 */
package com.norrotec.rplayer.features.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.card.MaterialCardView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.NavigationHelper;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.Objects;

public class SearchResultAdapter extends ListAdapter<Object, SearchResultAdapter.ResultViewHolder> {

    /**
     * Fixed for the adapter's lifetime and sent with every clicked item's id, so the type used for
     * navigation never comes from the item itself.
     */
    private final String mediaType;

    private static final DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            if (oldItem instanceof Movie && newItem instanceof Movie) {
                return ((Movie) oldItem).getId() == ((Movie) newItem).getId();
            } else if (oldItem instanceof TvShow && newItem instanceof TvShow) {
                return ((TvShow) oldItem).getId() == ((TvShow) newItem).getId();
            }
            return false;
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            if (oldItem instanceof Movie && newItem instanceof Movie) {
                return Objects.equals(((Movie) oldItem).getTitle(), ((Movie) newItem).getTitle());
            } else if (oldItem instanceof TvShow && newItem instanceof TvShow) {
                return Objects.equals(((TvShow) oldItem).getName(), ((TvShow) newItem).getName());
            }
            return false;
        }
    };

    public SearchResultAdapter(String mediaType) {
        super(DIFF_CALLBACK);
        this.mediaType = mediaType;
    }

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself while the inflated view still
        // receives the parent's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_season, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
        holder.bind(getItem(position), mediaType);
    }

    /**
     * Looks up the row's views once per inflated row. cardView is null-checked in the focus
     * listener, so a row without item_card still binds.
     */
    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        ImageView posterImage;
        TextView titleText;
        final LinearLayout mainLayout;
        final MaterialCardView cardView;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.item_poster);
            titleText = itemView.findViewById(R.id.item_title);
            mainLayout = itemView.findViewById(R.id.item_linear);
            cardView = itemView.findViewById(R.id.item_card);
        }

        /**
         * Rows are recycled, so every path must reset the text, the image and both listeners.
         * Otherwise a reused row would keep the previous item's poster or click target.
         */
        public void bind(Object item, String mediaType) {
            String title;
            String posterPath;
            int id;

            if (item instanceof Movie) {
                Movie movie = (Movie) item;
                title = movie.getTitle();
                posterPath = movie.getPosterPath();
                id = movie.getId();
            } else if (item instanceof TvShow) {
                TvShow tv = (TvShow) item;
                title = tv.getName();
                posterPath = tv.getPosterPath();
                id = tv.getId();
            } else {
                titleText.setText("");
                posterImage.setImageResource(R.drawable.no_poster);
                mainLayout.setOnClickListener(null);
                mainLayout.setOnFocusChangeListener(null);
                return; // Exit if the item is not a valid media type
            }

            titleText.setText(title);
            // A null or empty path skips the network load.
            if (posterPath != null && !posterPath.isEmpty()) {
                // The base address can be overridden through the tmdb.image.url system property.
                // The size segment goes between the base and the path, e.g. base + "w500" +
                // "/abc.jpg".
                String imageUrl = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + posterPath;
                // Caches on disk, shows no_poster until the image arrives, and rounds the corners
                // with a 20-pixel radius.
                Glide.with(itemView.getContext())
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.no_poster)
                        .transform(new RoundedCorners(20))
                        .into(posterImage);
            } else {
                // Clearing cancels any Glide request still pending for this reused view, which
                // could otherwise replace the placeholder when it finishes.
                Glide.with(itemView.getContext()).clear(posterImage);
                posterImage.setImageResource(R.drawable.no_poster);
            }

            mainLayout.setOnClickListener(v -> {
                // Items with id 0 are ignored on click. id is captured during bind, so the
                // listener always refers to the item currently shown.
                if (id == 0) return;
                NavigationHelper.launchMedia(itemView.getContext(), String.valueOf(id), mediaType);
            });

            // The focused row scales to 105% over 150 ms and gets a 5-pixel card stroke; losing
            // focus reverts both.
            mainLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150L).start();
                    if (cardView != null) cardView.setStrokeWidth(5);
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150L).start();
                    if (cardView != null) cardView.setStrokeWidth(0);
                }
            });
        }
    }
}
