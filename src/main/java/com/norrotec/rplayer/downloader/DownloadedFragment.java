/*
 * Shows only downloads whose state is completed, reusing the base download fragment's behaviour
 * and supplying its own name, filter and empty-state icon and text.
 */
package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.offline.Download;

import com.norrotec.rplayer.R;

public class DownloadedFragment extends BaseDownloadFragment {

    public DownloadedFragment() {
        super();
        // Sets the name the base class holds for this fragment.
        fragmentName = "DownloadedFragment";
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base setup so the downloaded-specific icon and strings are in place once
        // the view exists.
        setEmptyState(R.drawable.ic_alert,
                getString(R.string.empty_state_downloaded_title),
                getString(R.string.empty_state_downloaded_subtitle));
    }

    @Override
    protected boolean shouldIncludeDownload(Download download) {
        // Queued, failed or in-progress downloads are excluded from this list.
        return download.state == Download.STATE_COMPLETED;
    }
}
