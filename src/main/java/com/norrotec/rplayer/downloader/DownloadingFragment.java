/*
 * Lists every download that is not completed, refreshing progress and speed in the visible list
 * once a second while the fragment is started. The refresh loop is a self-reposting main-thread
 * runnable, started in onStart and removed in onStop.
 */
package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.norrotec.rplayer.R;

import androidx.media3.exoplayer.offline.Download;

public class DownloadingFragment extends BaseDownloadFragment {

    private static final long UPDATE_INTERVAL_MS = 1000;

    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getRecyclerView() != null) {
                getAdapter().updateProgressAndSpeed(getRecyclerView());
            }
            // Reposting itself keeps the loop going until onStop removes it. The loop keeps
            // ticking when no adapter or list exists yet.
            progressHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public DownloadingFragment() {
        fragmentName = "DownloadingFragment";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first refresh runs right away instead of after the interval.
        progressHandler.post(progressUpdater);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the pending callback stops the loop, so no updates run while the fragment is
        // hidden.
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyState(R.drawable.ic_alert, getString(R.string.empty_state_downloading_title), getString(R.string.empty_state_downloading_subtitle));
    }

    @Override
    public boolean shouldIncludeDownload(Download download) {
        // The downloading tab shows anything that is NOT completed.
        return download.state != Download.STATE_COMPLETED;
    }
}
