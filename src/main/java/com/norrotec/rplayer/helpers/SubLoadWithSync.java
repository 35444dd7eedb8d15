package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.features.player.SubtitleSyncHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto-sync of the subtitle being shown: loads it and the reference subtitles through
 * SubtitleSyncHelper and reports the offset (in ms) that lines it up with the first reference
 * sharing a run of cue timings after the playback position. Callbacks come on the main thread.
 */
public class SubLoadWithSync {

    public interface ToastCallback {
        /** The offset to apply to the subtitle, in ms (never 0). */
        void on(long ms);

        void progress(int percentage);

        /** The job has finished; any progress display can close. */
        void check();

        /** The job ended without an offset to apply; "Sync OK: 0ms" means already in sync. */
        void reasons(String message, boolean isError);

        /** The job was cancelled; no result follows. */
        void is();
    }

    private final ToastCallback callback;

    public SubLoadWithSync(ToastCallback callback) {
        this.callback = callback;
    }

    public void start(List<String> referenceUrls, String targetUrl, long positionMs) {
        List<String> references = new ArrayList<>(referenceUrls);
        references.remove(targetUrl);
        if (targetUrl == null || references.isEmpty()) {
            callback.check();
            callback.reasons("No reference subtitles to sync with", true);
            return;
        }
        callback.progress(0);
        SubtitleSyncHelper.calculateSync(references, targetUrl, positionMs, new SubtitleSyncHelper.SyncCallback() {
            @Override
            public void onSuccess(SubtitleSyncHelper.SyncResult result) {
                callback.progress(100);
                callback.check();
                if (result.offset == 0) {
                    callback.reasons("Sync OK: 0ms", true);
                } else {
                    callback.on(result.offset);
                }
            }

            @Override
            public void onError(Exception error) {
                callback.check();
                callback.reasons(error.getMessage(), true);
            }
        });
    }
}
