/*
 * Completes a stream download once media3 has prepared the stream. For HLS it replaces each
 * period's track selection to match the chosen quality's height and audio language. It then builds
 * the DownloadRequest with the marshalled metadata, queues it, downloads the chosen subtitles
 * under the same id and starts the download service. The media3 helper is released on both the
 * success path and the error path, and UI work is posted back to the activity's thread.
 */
package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.widget.Toast;

import com.norrotec.rplayer.models.HlsQuality;

import java.io.IOException;
import java.util.List;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadHelper.Callback;

class StreamDownloadCallback implements Callback {
    final DownloadHelper downloadHelper;
    final String mimeType;
    final HlsQuality quality;
    final String stableId;
    final Bundle metadata;
    /**
     * The subtitles chosen in the sheet, handed to SubtitleDownloader with the request id.
     */
    final List subtitles;

    public StreamDownloadCallback(DownloadHelper helper, String mimeType, HlsQuality quality, String stableId,
            Bundle bundle, List list) {
        this.downloadHelper = helper;
        this.mimeType = mimeType;
        this.quality = quality;
        this.stableId = stableId;
        this.metadata = bundle;
        this.subtitles = list;
    }

    @Override
    public void onPrepared(androidx.media3.exoplayer.offline.DownloadHelper helper, boolean tracksInfoAvailable) {
        // Progressive MP4 keeps media3's default selection; only the exact HLS MIME string set by
        // startDownloads gets the constraints below.
        if (mimeType.equals("application/x-mpegURL")) {
            int targetHeight = downloadHelper.extractHeightFromName(quality.label);
            TrackSelectionParameters.Builder trackSelectionParameters = new TrackSelectionParameters.Builder();
            trackSelectionParameters.setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
            // Setting both the minimum and the maximum height to the target restricts video to
            // that height; for example, the label 720p - HD gives 720, while Direct / Auto gives 0
            // and leaves video unconstrained.
            if (targetHeight > 0) {
                trackSelectionParameters.setMaxVideoSize(Integer.MAX_VALUE, targetHeight);
                trackSelectionParameters.setMinVideoSize(0, targetHeight);
            }
            // An audio track with an empty language code sets no preference.
            if (downloadHelper.selectedAudioTrack != null && downloadHelper.selectedAudioTrack.languageCode != null
                    && !downloadHelper.selectedAudioTrack.languageCode.isEmpty()) {
                String lang = downloadHelper.selectedAudioTrack.languageCode;
                if (lang == null)
                    trackSelectionParameters.setPreferredAudioLanguages();
                else
                    trackSelectionParameters.setPreferredAudioLanguage(lang);
            }
            TrackSelectionParameters baseParams = trackSelectionParameters.build();

            // Each period's default selections are cleared first, so that only these parameters
            // decide the tracks.
            for (int periodIndex = 0; periodIndex < helper.getPeriodCount(); periodIndex++) {
                helper.clearTrackSelections(periodIndex);
                helper.addTrackSelection(periodIndex, baseParams);
            }
        }

        // Added with stop reason 0, so the manager does not hold the download stopped.
        DownloadRequest download = helper.getDownloadRequest(stableId, downloadHelper.bundleToBytes(metadata));
        DownloadUtil.getInstance(downloadHelper.activity).getDownloadManager().addDownload(download, 0);

        // Subtitle files are keyed by the same stableId as the video.
        if (subtitles != null && !subtitles.isEmpty()) {
            downloadHelper.subtitleDownloader.downloadSubtitlesForVideo(subtitles, stableId);
        }

        downloadHelper.startService();

        // Release the helper's preparer, track selector and renderer capabilities
        helper.release();

        // The sheet is dismissed only if it is still showing.
        downloadHelper.activity.runOnUiThread(this::dismissDialogAndToastStarted);
    }

    @Override
    public void onPrepareError(androidx.media3.exoplayer.offline.DownloadHelper helper, IOException e) {
        // Appends the cause's message, giving text of the form "message | Root: cause message".
        String errorMessage = e.getMessage();
        Throwable rootCause = e.getCause();
        if (rootCause != null) {
            errorMessage += " | Root: " + rootCause.getMessage();
        }
        final String finalError = errorMessage;
        helper.release();
        downloadHelper.activity.runOnUiThread(() -> showErrorToast(finalError));
    }

    /**
     * Shows the error both as a long toast and on the sheet's error child.
     */
    private void showErrorToast(String msg) {
        Toast.makeText(downloadHelper.activity, "Prepare Error: " + msg, Toast.LENGTH_LONG).show();
        downloadHelper.showErrorState("Download Failed: " + msg);
    }

    private void dismissDialogAndToastStarted() {
        if (downloadHelper.downloadDialog != null && downloadHelper.downloadDialog.isShowing())
            downloadHelper.downloadDialog.dismiss();
        Toast.makeText(downloadHelper.activity, "Download Started", Toast.LENGTH_SHORT).show();
    }
}
