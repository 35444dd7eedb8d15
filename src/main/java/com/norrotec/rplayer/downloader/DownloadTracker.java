/*
 * Keeps an in-memory map of all downloads known to the shared media3 DownloadManager and exposes
 * pause, resume, retry and remove actions on them. The single instance registers as the manager's
 * listener. It fills the map from the download index, then resumes the manager. Each change or
 * removal updates the map and picks the matching notification through DownloadNotificationHelper.
 * It then tells UI listeners on the main thread. Removal also deletes the request's subtitle files
 * through SubtitleDownloader.
 */
package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.scheduler.Requirements;

public class DownloadTracker implements DownloadManager.Listener {

    public interface Listener {
        void onDownloadsChanged();
    }

    /**
     * Any non-zero stop reason makes the manager hold the download in the stopped state. Clearing
     * it to STOP_REASON_NONE lets the download run again.
     */
    public static final int STOP_REASON_USER_PAUSED = 1;
    private static final String TAG = "DownloadTracker";

    private static volatile DownloadTracker instance;

    private final Context context;
    private final DownloadManager downloadManager;
    private final CopyOnWriteArrayList<Listener> listeners;
    /**
     * Keyed by content URI, so two requests with the same URI share one entry and the later one
     * overwrites the earlier.
     */
    private final HashMap<Uri, Download> downloads;
    private final DownloadNotificationHelper notificationHelper;
    private final Handler mainHandler;
    private final SubtitleDownloader subtitleDownloader;

    /**
     * Synchronized, so concurrent first calls build only one tracker and one manager listener. The
     * volatile field publishes the finished instance.
     */
    public static synchronized DownloadTracker getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadTracker(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadTracker(Context context) {
        this.context = context;
        this.downloadManager = DownloadUtil.getInstance(context).getDownloadManager();
        this.listeners = new CopyOnWriteArrayList<>();
        this.downloads = new HashMap<>();
        this.notificationHelper = new DownloadNotificationHelper(context);
        this.mainHandler = new Handler(Looper.getMainLooper());

        // The listener is attached before the index is read and before downloads are resumed, so
        // state changes caused by resuming reach the map.
        downloadManager.addListener(this);
        subtitleDownloader = new SubtitleDownloader(context);

        loadDownloads();
        downloadManager.resumeDownloads();
    }
    
    /**
     * Request data is read as a marshalled Parcel holding a Bundle. Null or empty data returns
     * null, which is why callers all fall back to default titles.
     */
    public static Bundle getMediaMetadata(Download download) {
        byte[] data = download.request.data;
        if (data == null || data.length == 0) return null;

        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // The position must be reset to the start after unmarshalling, or readBundle reads
            // from the end.
            parcel.setDataPosition(0);
            return parcel.readBundle(DownloadTracker.class.getClassLoader());
        } finally {
            // Runs even if reading throws, returning the pooled Parcel.
            parcel.recycle();
        }
    }

    private void loadDownloads() {
        try {
            DownloadIndex index = downloadManager.getDownloadIndex();
            // All states are read.
            try (DownloadCursor downloadCursor = index.getDownloads()) {
                while (downloadCursor.moveToNext()) {
                    Download download = downloadCursor.getDownload();
                    downloads.put(download.request.uri, download);
                }
            }
        } catch (IOException e) {
            // The list stays empty when the index cannot be read.
        }
    }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }
    /**
     * Returns a snapshot copy, so callers cannot change the map and get no particular order.
     */
    public List<Download> getDownloads() { return new ArrayList<>(downloads.values()); }

    @Override
    public void onDownloadChanged(DownloadManager dm, Download download, Exception finalException) {
        // The map is updated before notifications and listeners run, so a listener calling
        // getDownloads sees the new state.
        downloads.put(download.request.uri, download);
        switch (download.state) {
            case Download.STATE_FAILED: notificationHelper.showDownloadFailedNotification(download); break;
            case Download.STATE_COMPLETED: notificationHelper.showDownloadCompleteNotification(download); break;
            case Download.STATE_REMOVING: notificationHelper.cancelNotification(download.request.id); break;
        }
        // Manager callbacks are relayed to the main thread. The copy-on-write list lets a listener
        // remove itself during the loop.
        mainHandler.post(() -> { for (Listener l : listeners) { l.onDownloadsChanged(); } });
    }

    @Override
    public void onDownloadRemoved(DownloadManager dm, Download download) {
        downloads.remove(download.request.uri);
        notificationHelper.cancelNotification(download.request.id);
        mainHandler.post(() -> { for (Listener l : listeners) { l.onDownloadsChanged(); } });
    }

    /**
     * The remaining manager events are ignored.
     */
    @Override public void onInitialized(DownloadManager dm) { }
    @Override public void onDownloadsPausedChanged(DownloadManager dm, boolean b) { }
    @Override public void onIdle(DownloadManager dm) { }
    @Override public void onWaitingForRequirementsChanged(DownloadManager dm, boolean b) { }
    @Override public void onRequirementsStateChanged(DownloadManager dm, Requirements r, int i) { }

    public void removeDownload(Download download) {
        String requestId = download.request.id;
        notificationHelper.cancelNotification(requestId);
        downloadManager.removeDownload(requestId);
        // Subtitle files are deleted on a separate thread so file work does not block the caller,
        // even while the manager is still removing the media.
        new Thread(() -> subtitleDownloader.deleteAllSubtitlesForVideo(requestId)).start();
    }

    public void retryDownload(Download download) {
        if (download.state == Download.STATE_FAILED) {
            // Re-adds the request so the entry is queued again, clears the stop reason, then
            // unpauses the manager as a whole, not only this download.
            downloadManager.addDownload(download.request);
            downloadManager.setStopReason(download.request.id, Download.STOP_REASON_NONE);
            downloadManager.resumeDownloads();
        }
    }

    public void togglePauseResume(Download download) {
        int state = download.state;
        DownloadRequest request = download.request;
        // Only the downloading and stopped states toggle. Queued, failed, completed and removing
        // downloads are left unchanged.
        if (state == Download.STATE_DOWNLOADING) {
            downloadManager.setStopReason(request.id, STOP_REASON_USER_PAUSED);
        } else if (state == Download.STATE_STOPPED) {
            downloadManager.setStopReason(request.id, Download.STOP_REASON_NONE);
            downloadManager.resumeDownloads();
        }
    }
}
