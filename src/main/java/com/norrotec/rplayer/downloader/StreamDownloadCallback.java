package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.widget.Toast;

import com.norrotec.rplayer.models.HlsQuality;

import java.io.IOException;
import java.util.List;

import unnamed.Checks;
import unnamed.TrackParams;
import unnamed.DownloadRequestInfo;
import unnamed.TrackSelectorImpl;
import unnamed.ReadOnlyListIterator;
import unnamed.MediaDownloadCallback;
import unnamed.MediaPrepareTask;
import unnamed.ImmutableSeq;
import unnamed.MediaDownloadHelper;
import unnamed.TrackOverride;
import unnamed.PlaybackFailure;
import unnamed.TrackParamsBuilder;

/**
 * For HLS, limits video to the chosen quality's height and selects tracks before the request is
 * built. It then queues the download, queues its subtitles under the same id, starts the service
 * and releases the helper.
 */
class StreamDownloadCallback implements MediaDownloadCallback {
    final DownloadHelper downloadHelper;
    final String mimeType;
    final HlsQuality quality;
    final String stableId;
    final Bundle metadata;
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
    public void onPrepared(MediaDownloadHelper helper) {
        if (mimeType.equals("application/x-mpegURL")) {
            // Names with no height, such as "Direct / Auto", give 0. The cap then stays at
            // Integer.MAX_VALUE.
            int targetHeight = downloadHelper.extractHeightFromName(quality.name);
            TrackParamsBuilder trackSelectionParameters = new TrackParamsBuilder();
            trackSelectionParameters.setMaxVideoHeight(Integer.MAX_VALUE);
            if (targetHeight > 0) {
                // Max and min height are both set to the target, so "720p - HD" limits video to a
                // height of exactly 720.
                trackSelectionParameters.setMaxVideoHeight(targetHeight);
                trackSelectionParameters.minVideoWidth = 0;
                trackSelectionParameters.minVideoHeight = targetHeight;
            }
            if (downloadHelper.selectedAudioTrack != null && downloadHelper.selectedAudioTrack.languageCode != null
                    && !downloadHelper.selectedAudioTrack.languageCode.isEmpty()) {
                String lang = downloadHelper.selectedAudioTrack.languageCode;
                if (lang == null)
                    trackSelectionParameters.clearPreferredAudioLanguages();
                else
                    trackSelectionParameters.setPreferredAudioLanguage(lang);
            }
            TrackParams baseParams = new TrackParams(trackSelectionParameters);

            // For each period, earlier selections are cleared for every renderer. Selection then
            // runs with the base parameters and once more for each override.
            for (int periodIndex = 0; periodIndex < periodCount(helper); periodIndex++) {
                Checks.checkState(helper.preparedWithMedia);

                for (int i = 0; i < helper.rendererCapabilities.size(); i++) {
                    helper.trackSelections[periodIndex][i].clear();
                }

                try {
                    Checks.checkState(helper.preparedWithMedia);
                    TrackSelectorImpl trackSelector = helper.trackSelector;
                    trackSelector.setParameters(baseParams);
                    helper.runTrackSelection(periodIndex);

                    ReadOnlyListIterator<TrackOverride> iterator =
                            ((ImmutableSeq<TrackOverride>) baseParams.overrides.values()).listIterator(0);
                    while (iterator.hasNext()) {
                        TrackOverride trackGroup = iterator.next();
                        TrackParams override = baseParams
                                .buildUpon()
                                .addOverride(trackGroup)
                                .build();
                        trackSelector.setParameters(override);
                        helper.runTrackSelection(periodIndex);
                    }
                } catch (PlaybackFailure e) {
                    // Rethrown unchecked because onPrepared cannot declare the checked failure.
                    throw new IllegalStateException(e);
                }
            }
        }

        // Built after track selection so the request covers only the selected tracks.
        DownloadRequestInfo download = helper.getDownloadRequest(stableId, downloadHelper.bundleToBytes(metadata));
        DownloadUtil.getInstance(downloadHelper.activity).getDownloadManager().addDownload(download, 0);

        if (subtitles != null && !subtitles.isEmpty()) {
            // Subtitles are stored under the video's stable id.
            downloadHelper.subtitleDownloader.downloadSubtitlesForVideo(subtitles, stableId);
        }

        downloadHelper.startService();

        // Release the helper's preparer, track selector and renderer capabilities
        MediaPrepareTask preparer = helper.mediaPreparer;
        if (preparer != null && !preparer.released) {
            preparer.released = true;
            preparer.handler.sendEmptyMessage(4);
        }
        helper.trackSelector.release();
        helper.rendererCapabilities.release();

        downloadHelper.activity.runOnUiThread(this::dismissDialogAndToastStarted);
    }

    @Override
    public void onPrepareError(MediaDownloadHelper helper, IOException e) {
        // Adds the cause's message, for example "timeout | Root: connection reset". A null message
        // shows as "null".
        String errorMessage = e.getMessage();
        Throwable rootCause = e.getCause();
        if (rootCause != null) {
            errorMessage += " | Root: " + rootCause.getMessage();
        }
        final String finalError = errorMessage;
        downloadHelper.activity.runOnUiThread(() -> showErrorToast(finalError));
    }

    // Number of periods of the prepared media
    private static int periodCount(MediaDownloadHelper helper) {
        // Before the media is prepared there are no periods, so track selection is skipped.
        if (helper.mediaSource == null)
            return 0;
        Checks.checkState(helper.preparedWithMedia);
        return helper.trackGroupArrays.length;
    }

    private void showErrorToast(String msg) {
        Toast.makeText(downloadHelper.activity, "Prepare Error: " + msg, Toast.LENGTH_LONG).show();
        // Both a toast and the dialog's error page are shown.
        downloadHelper.showErrorState("Download Failed: " + msg);
    }

    private void dismissDialogAndToastStarted() {
        if (downloadHelper.downloadDialog != null && downloadHelper.downloadDialog.isShowing())
            downloadHelper.downloadDialog.dismiss();
        Toast.makeText(downloadHelper.activity, "Download Started", Toast.LENGTH_SHORT).show();
    }
}
