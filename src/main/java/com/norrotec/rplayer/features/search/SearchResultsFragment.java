/*
 * Shows one media type's search results in a grid, fed by the activity-scoped SearchViewModel and
 * extended as the user scrolls. newInstance stores mediaType in the arguments and onCreate reads
 * it back. onCreateView then builds the adapter and grid, and onViewCreated subscribes to the
 * matching LiveData. Only "movie" and "tv" are recognised; any other value leaves the grid
 * unsubscribed and scroll paging inactive.
 */
package com.norrotec.rplayer.features.search;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment extends Fragment {

    private static final String ARG_MEDIA_TYPE = "media_type";

    private RecyclerView recyclerView;
    private SearchViewModel viewModel;
    private SearchResultAdapter adapter;
    private String mediaType;
    private GridLayoutManager gridLayoutManager;


    /**
     * Passing mediaType through the arguments lets the fragment recover it when the system
     * recreates it through the no-argument constructor.
     */
    public static SearchResultsFragment newInstance(String mediaType) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEDIA_TYPE, mediaType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, mediaType stays null and matches neither type, so nothing is observed
        // or paged.
        if (getArguments() != null) {
            mediaType = getArguments().getString(ARG_MEDIA_TYPE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_results);
        // setupRecyclerView reads mediaType, so it relies on onCreate having run first, which the
        // fragment lifecycle provides.
        setupRecyclerView();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so every fragment in that activity shares one instance and
        // therefore the same query and paging state.
        viewModel = new ViewModelProvider(requireActivity()).get(SearchViewModel.class);

        if ("movie".equals(mediaType)) {
            viewModel.getMovieResults().observe(getViewLifecycleOwner(), this::handleMovieResults);
        } else if ("tv".equals(mediaType)) {
            viewModel.getTvResults().observe(getViewLifecycleOwner(), this::handleTvResults);
        }
    }

    /**
     * The device counts as a TV when the current UI mode is television or when the leanback
     * feature is present; either check alone is enough.
     */
    private boolean isTvDevice(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private void setupRecyclerView() {
        adapter = new SearchResultAdapter(mediaType);
        // Six columns on TV devices, three otherwise.
        int spanCount = isTvDevice(requireContext()) ? 6 : 3;
        gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    int visibleItemCount = gridLayoutManager.getChildCount();
                    int totalItemCount = gridLayoutManager.getItemCount();
                    int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();

                    // Loads the next page once the end of the visible range is within 6 items of
                    // the end of the list. For example, with 40 items, first visible 28 and 6 on
                    // screen, 34 >= 34 triggers a load.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 6) {
                        // findFirstVisibleItemPosition returns NO_POSITION (-1) when no row is
                        // laid out, and that case is excluded here.
                        if (firstVisibleItemPosition >= 0) {
                            if ("movie".equals(mediaType)) {
                                // No completion callback is needed here. The ViewModel's loading
                                // flag and page total drop repeated calls while a page is in
                                // flight or when no pages remain.
                                viewModel.loadMoreMovies(null);
                            } else if ("tv".equals(mediaType)) {
                                viewModel.loadMoreTvShows(null);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Null emissions are ignored. Copying the list hands ListAdapter a new instance, so it diffs
     * the list against the previous one instead of seeing the same object.
     */
    private void handleMovieResults(List<Movie> results) {
        if (results != null) {
            adapter.submitList(new ArrayList<>(results));
        }
    }

    private void handleTvResults(List<TvShow> results) {
        if (results != null) {
            adapter.submitList(new ArrayList<>(results));
        }
    }
}
