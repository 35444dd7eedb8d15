/*
 * Bridges PlaylistManager load results back to PlayerLiveTvFragment. onError and onSuccess both
 * post to the fragment's main-thread handler and then hide the loading view. An error shows a
 * fixed toast and ignores the message; success builds the category and channel lists.
 * onUpdateStarted does nothing.
 */
package com.norrotec.rplayer.features.player;

import android.view.View;
import android.widget.Toast;

import com.norrotec.rplayer.features.channels.PlaylistManager;

// Playlist load callback for fetchLiveChannels(); updates the fragment on the main thread
class LiveChannelsLoadCallback implements PlaylistManager.LoadCallback {
    final PlayerLiveTvFragment fragment;
    public LiveChannelsLoadCallback(PlayerLiveTvFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onError(String msg) {
        fragment.mainHandler.post(() -> reportLoadError());
    }

    @Override
    public void onSuccess() {
        fragment.mainHandler.post(() -> reportLoadSuccess());
    }

    @Override
    public void onUpdateStarted() {
    }

    private void reportLoadError() {
        fragment.loadingView.setVisibility(View.GONE);
        Toast.makeText(fragment.requireContext(), "Error loading channels", Toast.LENGTH_SHORT).show();
    }

    private void reportLoadSuccess() {
        fragment.loadingView.setVisibility(View.GONE);
        fragment.buildLiveTvUI();
    }
}
