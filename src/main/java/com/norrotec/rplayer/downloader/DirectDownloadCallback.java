/*
 * Receives the media3 prepare result for a direct download. On success it builds a DownloadRequest
 * carrying the marshalled metadata, queues it with the shared DownloadManager, starts the download
 * service and shows a toast with the title. On failure it shows a toast with the error. The media3
 * helper is released on both paths, and the toasts are posted to the activity's UI thread.
 */
package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;

import androidx.media3.exoplayer.offline.DownloadHelper.Callback;
import androidx.media3.exoplayer.offline.DownloadRequest;

/**
 * Handle the direct download option
 */
class DirectDownloadCallback implements Callback {
    /**
     * The owning DownloadHelper, which supplies the activity, bundleToBytes and startService.
     */
    final DownloadHelper downloadHelper;
    final String stableId;
    final Bundle metadata;
    final String title;

    public DirectDownloadCallback(DownloadHelper helper, String stableId, Bundle bundle, String title) {
        this.downloadHelper = helper;
        this.stableId = stableId;
        this.metadata = bundle;
        this.title = title;
    }

    @Override
    public void onPrepared(androidx.media3.exoplayer.offline.DownloadHelper helper, boolean tracksInfoAvailable) {
        // The default track selection is kept, so a direct download has no quality or audio
        // limits; the request id is the direct_ timestamp id built in runDirectDownload.
        DownloadRequest download = helper.getDownloadRequest(stableId, downloadHelper.bundleToBytes(metadata));
        DownloadUtil.getInstance(downloadHelper.activity)
                .getDownloadManager()
                .addDownload(download, 0);

        downloadHelper.startService();

        // Release the helper's preparer, track selector and renderer capabilities
        helper.release();

        // The title is captured from the constructor because this callback may run off the UI
        // thread.
        downloadHelper.activity.runOnUiThread(() -> showStartedToast(title));
    }

    @Override
    public void onPrepareError(androidx.media3.exoplayer.offline.DownloadHelper helper, IOException e) {
        helper.release();
        downloadHelper.activity.runOnUiThread(() -> showFailedToast(e));
    }

    private void showStartedToast(String t) {
        Toast.makeText(
                downloadHelper.activity,
                "Download Started: " + t,
                Toast.LENGTH_SHORT
        ).show();
    }

    private void showFailedToast(IOException e) {
        Toast.makeText(
                downloadHelper.activity,
                "Download Failed: " + e.getMessage(),
                Toast.LENGTH_SHORT
        ).show();
    }
}
