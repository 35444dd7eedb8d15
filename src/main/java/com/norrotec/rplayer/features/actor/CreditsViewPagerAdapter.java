/*
 * A two-page ViewPager2 adapter: page 0 shows the movie credits and page 1 the TV credits. Each
 * page holds a grid RecyclerView with an empty-state view. The activity pushes in new lists
 * through the setters, which rebind only the affected page, and each bind builds a fresh
 * CreditsAdapter or shows the empty state.
 */
package com.norrotec.rplayer.features.actor;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;

public class CreditsViewPagerAdapter extends RecyclerView.Adapter<CreditsViewPagerAdapter.CreditsPageViewHolder> {

    private final Context context;
    /**
     * Both lists start empty, so the pages bind to the empty state until the first lists are set.
     */
    private List<Movie> movieList = new ArrayList<>();
    private List<TvShow> tvList = new ArrayList<>();

    public class CreditsPageViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recyclerView;
        private final View emptyState;
        private final TextView emptyStateTitle;
        private final TextView empty_state_subtitle;

        public CreditsPageViewHolder(@NonNull View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.recyclerview_credits);
            emptyState = itemView.findViewById(R.id.empty_state);
            emptyStateTitle = emptyState.findViewById(R.id.empty_state_title);
            empty_state_subtitle = emptyState.findViewById(R.id.empty_state_subtitle);

            // Uses 3 columns normally and 6 when isTvDevice is true, decided once per page holder.
            int spanCount = 3;
            if (isTvDevice(itemView.getContext())) {
                spanCount = 6; // 6 columns for TV
            }
            recyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), spanCount));

        }

        /**
         * A device counts as TV if the current UI mode is television or the package manager
         * reports the leanback feature; either check alone is enough.
         */
        private boolean isTvDevice(Context context) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        }

        /**
         * @param dataList  The list to display (either List<Movie> or List<TvShow>)
         * @param mediaType "movie" or "tv"
         */
        public void bind(List<?> dataList, String mediaType) {
            // A null or empty list hides the grid and shows the empty state with its default title
            // and the no-results text as subtitle.
            if (dataList == null || dataList.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyState.setVisibility(View.VISIBLE);
                emptyStateTitle.setText(context.getString(R.string.empty_state_default_title));
                empty_state_subtitle.setText(context.getString(R.string.search_no_results_title));
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyState.setVisibility(View.GONE);

                // Create and set the adapter, passing the correct list and type
                CreditsAdapter adapter = new CreditsAdapter(itemView.getContext(), dataList, mediaType);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    // --- CreditsViewPagerAdapter ---

    public CreditsViewPagerAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public CreditsPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.page_actor_credits, parent, false);
        return new CreditsPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CreditsPageViewHolder holder, int position) {
        // Every position other than 0 binds the TV list.
        if (position == 0) {
            // This is the "Movies" tab
            holder.bind(movieList, "movie");
        } else {
            // This is the "TV Shows" tab
            holder.bind(tvList, "tv");
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at two pages, matching the two tab titles in the activity.
        return 2;
    }

    // Method called by the Activity
    public void setMovieList(List<Movie> movies) {
        // Null becomes an empty list. Only page 0 is notified, so the TV page is not rebound.
        this.movieList = (movies != null) ? movies : new ArrayList<>();
        notifyItemChanged(0);
    }

    // Method called by the Activity
    public void setTvList(List<TvShow> tvShows) {
        this.tvList = (tvShows != null) ? tvShows : new ArrayList<>();
        notifyItemChanged(1);
    }
}
