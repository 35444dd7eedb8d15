/*
 * Shows adult channels in a three-column grid driven by AdultTvViewModel. onCreateView finds the
 * views, pads the grid below the parent home screen's app bar, registers observers on the view
 * lifecycle, attaches a banner and then starts the first load, so the observers exist before any
 * value is set. The state observer switches the progress, error and grid visibility, and the list
 * observer builds the adapter. The retry button simply repeats the load.
 */
package com.norrotec.rplayer.features.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.models.Channel;

import java.util.ArrayList;
import java.util.List;

public class FragmentAdultTv extends Fragment {

    private AdultTvViewModel adultTvViewModel;

    private LinearLayout bannerContainer;
    private RecyclerView recyclerView;
    private LinearLayout progressLayout, errorLayout;
    private WebView adsterra_banner_1;

    private Button retryButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adult_tv, container, false);
        // Scoped to this fragment, so the view model outlives view recreation and keeps its last
        // state and list.
        adultTvViewModel = new ViewModelProvider(this).get(AdultTvViewModel.class);

        initializeViews(view);
        setupParentPadding(view);
        setupObservers();
        AdsterraHelper.setupBanner(adsterra_banner_1, getViewLifecycleOwner(), bannerContainer);
        adultTvViewModel.loadData();

        return view;
    }

    private void initializeViews(View view) {
        bannerContainer = view.findViewById(R.id.banner_container);
        recyclerView = view.findViewById(R.id.adult_recycler_view);

        progressLayout = view.findViewById(R.id.linear_progress);
        errorLayout = view.findViewById(R.id.linear_error_state);
        adsterra_banner_1 = view.findViewById(R.id.adsterra_banner_1);

        // The retry button is looked up inside the no-connection include; when either view is
        // absent the screen still works but has no retry action.
        View noConnectionLayout = view.findViewById(R.id.no_connection_layout);
        if (noConnectionLayout != null) {
            retryButton = noConnectionLayout.findViewById(R.id.btnRetry);
            if (retryButton != null) {
                retryButton.setOnClickListener(v -> reloadData(v));
            }
        }
    }

    private void setupParentPadding(View currentView) {
        final Fragment parent = getParentFragment();
        if (parent instanceof FragmentHome) {
            final FragmentHome home = (FragmentHome) parent;
            // Posted so it runs after the current layout pass, when the app bar has a measured
            // height to read.
            currentView.post(() -> padRecyclerToAppBar(home));
        }
    }

    private void padRecyclerToAppBar(FragmentHome home) {
        final int toolbarHeight = home.getMeasuredAppBarHeight();
        // A height of zero (not yet measured) leaves the padding alone; for a height of 168 the
        // top padding becomes 184, and the side and bottom padding are kept.
        if (toolbarHeight > 0) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), toolbarHeight + 16, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        }
    }

    private void setupObservers() {
        adultTvViewModel.uiState.observe(getViewLifecycleOwner(), state -> applyUiState(state));
        adultTvViewModel.adultChannels.observe(getViewLifecycleOwner(), list -> showChannels(list));
    }

    private void reloadData(View retryButton) {
        adultTvViewModel.loadData();
    }

    private void applyUiState(AdultTvViewModel.UiState state) {
        progressLayout.setVisibility(state == AdultTvViewModel.UiState.LOADING ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(state == AdultTvViewModel.UiState.ERROR ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == AdultTvViewModel.UiState.SUCCESS ? View.VISIBLE : View.GONE);
    }

    private void showChannels(List<Channel> channels) {
        // A null or empty list clears the grid and shows the error view on top of whatever the
        // state observer set.
        if (channels == null || channels.isEmpty()) {
            recyclerView.setAdapter(null);
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }

        // A new adapter is created on every emission, starting empty and then filled through
        // updateChannelsList with the Adult label passed in both positions the constructor uses
        // it.
        LiveTvAdapter adapter = new LiveTvAdapter(
                getContext(), new ArrayList<>(), "", "Adult", null, false, "CATEGORY", "Adult", null);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);

        adapter.updateChannelsList(channels, "", "Adult", "CATEGORY", "Adult");
    }
}
