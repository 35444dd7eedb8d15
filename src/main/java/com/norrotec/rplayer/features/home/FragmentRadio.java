/*
 * Lists radio stations in a three-column grid and opens playback for the tapped one. It reuses
 * LiveTvViewModel only for its load state and master URL. Once the state reaches SUCCESS, the
 * station list is read directly from the PlaylistManager singleton and pushed into an adapter that
 * was created empty during view setup. Tapping a station replaces any open playback screen with a
 * new PlaybackFragment layered over the activity content and recorded on the back stack.
 */
package com.norrotec.rplayer.features.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.models.Channel;

import java.util.ArrayList;
import java.util.List;

public class FragmentRadio extends Fragment implements RadioAdapter.OnRadioClickListener {

    private LiveTvViewModel liveTvViewModel;

    private LinearLayout bannerContainer;
    private RecyclerView recyclerView;
    private LinearLayout progressLayout, errorLayout;
    private Button retryButton;
    private RadioAdapter radioAdapter;
    private WebView adsterra_banner_1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio, container, false);
        // Fragment-scoped, so this screen holds its own LiveTvViewModel instance, separate from
        // the live TV screen's.
        liveTvViewModel = new ViewModelProvider(this).get(LiveTvViewModel.class);

        initializeViews(view);
        setupParentPadding(view);
        setupObservers();

        Log.d("PremiumDebug", "FragmentRadio: onCreateView called. Setting up Adsterra banner.");
        AdsterraHelper.setupBanner(adsterra_banner_1, getViewLifecycleOwner(), bannerContainer);
        liveTvViewModel.loadData();

        return view;
    }

    private void initializeViews(View view) {
        bannerContainer = view.findViewById(R.id.banner_container);
        recyclerView = view.findViewById(R.id.radio_recycler_view);

        progressLayout = view.findViewById(R.id.linear_progress);
        errorLayout = view.findViewById(R.id.linear_error_state);
        adsterra_banner_1 = view.findViewById(R.id.adsterra_banner_1);

        View noConnectionLayout = view.findViewById(R.id.no_connection_layout);
        if (noConnectionLayout != null) {
            retryButton = noConnectionLayout.findViewById(R.id.btnRetry);
            if (retryButton != null) {
                retryButton.setOnClickListener(v -> reloadData(v));
            }
        }

        // The adapter is attached empty here, so the grid has an adapter before any data exists;
        // later loads only call updateData on this same instance.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        radioAdapter = new RadioAdapter(getContext(), new ArrayList<>(), this);
        recyclerView.setAdapter(radioAdapter);
    }

    private void setupParentPadding(View currentView) {
        final Fragment parent = getParentFragment();
        if (parent instanceof FragmentHome) {
            final FragmentHome home = (FragmentHome) parent;
            // Posted to run after layout, so the parent's app bar has been measured.
            currentView.post(() -> padRecyclerToAppBar(home));
        }
    }

    private void padRecyclerToAppBar(FragmentHome home) {
        final int toolbarHeight = home.getMeasuredAppBarHeight();
        // Zero means not yet measured and is skipped; a height of 168 gives a top padding of 184,
        // while the other sides keep their padding.
        if (toolbarHeight > 0) {
            recyclerView.setPadding(
                    recyclerView.getPaddingLeft(),
                    toolbarHeight + 16,
                    recyclerView.getPaddingRight(),
                    recyclerView.getPaddingBottom());
        }
    }

    private void setupObservers() {
        // Only the load state is observed; the view model's categories are ignored here because
        // stations come from the playlist singleton.
        liveTvViewModel.uiState.observe(getViewLifecycleOwner(), state -> applyUiState((LiveTvViewModel.UiState) state));
    }

    private void reloadData(View retryButton) {
        liveTvViewModel.loadData();
    }

    private void applyUiState(LiveTvViewModel.UiState state) {
        progressLayout.setVisibility(state == LiveTvViewModel.UiState.LOADING ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(state == LiveTvViewModel.UiState.ERROR ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == LiveTvViewModel.UiState.SUCCESS ? View.VISIBLE : View.GONE);

        // Every SUCCESS delivery, including the one replayed to a newly created view, rereads the
        // station list.
        if (state == LiveTvViewModel.UiState.SUCCESS) {
            loadRadioChannels();
        }
    }

    private void loadRadioChannels() {
        List<Channel> radioChannels = PlaylistManager.getInstance().getRadioChannels();
        // A missing or empty station list overrides the SUCCESS visibility, showing the error view
        // and hiding the grid.
        if (radioChannels == null || radioChannels.isEmpty()) {
            errorLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            radioAdapter.updateData(radioChannels);
        }
    }

    @Override
    public void onRadioClick(Channel channel, String url) {
        // Ignores taps when the fragment is detached from its activity or the station has no
        // stream URL.
        if (getActivity() != null && url != null && !url.isEmpty()) {
            String cid = PlaylistManager.getInstance().decodeStringIfNecessary(channel.getCustomId());

            PlaybackFragment fragment = PlaybackFragment.newInstance(
                    channel.getName(),
                    channel.getGroup(),
                    channel.getLogo(),
                    url,
                    cid,
                    liveTvViewModel.getMasterUrl());

            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Pop any playback screen already on the back stack before adding a new one
            if (fm.findFragmentByTag("PlaybackFragment") != null) {
                // Popping inclusively removes the earlier playback entry and everything above it,
                // so repeated taps do not stack playback screens.
                fm.popBackStack("playback_stack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            // Fade in/out enter and exit animations, no pop animations
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, 0);

            // Added rather than replaced into the activity's root content view, so it draws over
            // the current screen, which stays in place underneath.
            transaction.add(android.R.id.content, fragment, "PlaybackFragment");
            // This back-stack name must match the one popped above, or earlier playback entries
            // would not be found and removed.
            transaction.addToBackStack("playback_stack");
            transaction.commit();
        }
    }
}
