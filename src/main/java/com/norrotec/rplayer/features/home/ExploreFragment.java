/*
 * Builds the explore screen: it inflates its layout, finds the loading, content and error views,
 * and wires three lists (trending shows, actors and genres) to their adapters. It then gets an
 * ExploreViewModel scoped to this fragment and observes its four LiveData streams. State changes
 * only toggle which of the three views is visible, while list updates are pushed into the matching
 * adapter. The call order in onViewCreated matters: views are found first, then adapters are
 * created, and only then are observers attached, because observer callbacks write straight into
 * those adapters.
 */
package com.norrotec.rplayer.features.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.GenreAdapter;
import com.norrotec.rplayer.features.actor.ActorsAdapter;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;

public class ExploreFragment extends Fragment {

    /**
     * Assigned in onViewCreated just before observers are attached; it is null until then.
     */
    private ExploreViewModel viewModel;

    // Views
    private ProgressBar loadingProgress;
    /**
     * Only applyUiState sets the visibility of this view and the views next to it.
     */
    private View contentView;
    private View errorView;

    // Adapters
    private TrendingAdapter trendingAdapter;
    private GenreAdapter genreAdapter;
    private com.norrotec.rplayer.features.actor.ActorsAdapter actorsAdapter;

    // RecyclerViews
    private RecyclerView recyclerTrending;
    private RecyclerView recyclerGenres;
    private RecyclerView recyclerActors;

    /**
     * A null list is skipped, so the adapter keeps whatever rows it already showed instead of
     * being cleared.
     */
    private void applyTrendingShows(List<TvShow> tvShows) {
        if (tvShows != null) {
            trendingAdapter.updateData(tvShows);
        }
    }

    private void applyTrendingPeople(List<Actor> people){
        if (people != null) {
            actorsAdapter.updateData(people);
        }
    }

    private void applyGenres(List<Genre> genres) {
        if (genres != null) {
            genreAdapter.updateData(genres);
        }
    }

    /**
     * Exactly one of the three views ends up visible; for example, LOADING shows the progress view
     * and sets the content and error views to GONE.
     */
    private void applyUiState(ExploreViewModel.UiState state) {
        if (state == null) return;

        loadingProgress.setVisibility(state == ExploreViewModel.UiState.LOADING ? View.VISIBLE : View.GONE);
        contentView.setVisibility(state == ExploreViewModel.UiState.SUCCESS ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == ExploreViewModel.UiState.ERROR ? View.VISIBLE : View.GONE);
    }

    /**
     * Must run before setupRecyclerViews, which calls setLayoutManager on the RecyclerView fields
     * assigned here.
     */
    private void initializeViews(View mainView) {

        recyclerTrending = mainView.findViewById(R.id.recycler_trending);
        recyclerGenres = mainView.findViewById(R.id.recycler_genres);
        contentView = mainView.findViewById(R.id.content_scroll_view);
        errorView = mainView.findViewById(R.id.layout_error);
        recyclerActors = mainView.findViewById(R.id.recycler_actors);
        loadingProgress = mainView.findViewById(R.id.lottie1);
    }

    /**
     * Using the view lifecycle owner removes these observers when the view is destroyed, so a
     * recreated view does not stack duplicate observers on the same ViewModel.
     */
    private void setupObservers() {
        // Observe UI State
        viewModel.uiState.observe(getViewLifecycleOwner(), state -> applyUiState(state));

        // Observe Trending Shows
        viewModel.trendingShows.observe(getViewLifecycleOwner(), tvShows -> applyTrendingShows(tvShows));

        // Observe Trending People
        viewModel.trendingPeople.observe(getViewLifecycleOwner(), people -> applyTrendingPeople(people));

        // Observe Genres
        viewModel.genres.observe(getViewLifecycleOwner(), genres -> applyGenres(genres));
    }

    private void setupRecyclerViews() {
        // Trending
        Context context = requireContext();
        trendingAdapter = new TrendingAdapter(context);
        // The trending row scrolls sideways; false means items are laid out in normal, not
        // reversed, order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerTrending.setLayoutManager(layoutManager);
        recyclerTrending.setAdapter(trendingAdapter);

        // Actors
        Context onvextContext = requireContext();
        List<Actor> actorList = new ArrayList<>();
        // Starts with an empty list; rows appear only when the trendingPeople observer calls
        // updateData.
        actorsAdapter = new ActorsAdapter(onvextContext, actorList);
        LinearLayoutManager actorsLayoutManager = new LinearLayoutManager(onvextContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerActors.setLayoutManager(actorsLayoutManager);
        recyclerActors.setAdapter(actorsAdapter);

        // Genres
        Context actualContext = requireContext();
        genreAdapter = new GenreAdapter(actualContext);
        // Two columns, so a list of 14 genres fills 7 rows.
        recyclerGenres.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        recyclerGenres.setAdapter(genreAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_explore, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Apply AppBar padding
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FragmentHome) {
            // Posting defers the work until after the pending layout pass, when the parent's app
            // bar has had a chance to be measured.
            view.post(() -> {
                int appBarHeight = ((FragmentHome) parentFragment).getMeasuredAppBarHeight();
                // A height of 0 is treated as not measured yet, and the padding is left unchanged.
                if (appBarHeight > 0) {
                    int currentLeft = view.getPaddingLeft();
                    int currentRight = view.getPaddingRight();
                    int currentBottom = view.getPaddingBottom();
                    // Only the top padding is replaced; for an app bar of 168 px, the content
                    // starts 168 px down, and the other sides keep their values.
                    view.setPadding(currentLeft, appBarHeight, currentRight, currentBottom);
                }
            });
        }

        // Adapters must exist before setupObservers runs, since LiveData can deliver a value as
        // soon as the view lifecycle becomes active.
        initializeViews(view);
        setupRecyclerViews();

        // The provider returns the same instance across configuration changes, so the fetch
        // started in its constructor runs once and recreated views get the stored values.
        viewModel = new ViewModelProvider(this).get(ExploreViewModel.class);
        setupObservers();
    }
}
