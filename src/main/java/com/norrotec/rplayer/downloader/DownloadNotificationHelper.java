package com.norrotec.rplayer.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;

import java.lang.reflect.Field;
import java.util.Locale;

import unnamed.DownloadEntry;
import unnamed.AppNotificationManager;
import unnamed.NotificationBuilder;
import unnamed.PermissionUtil;

/**
 * Builds all download notifications on one channel. Each notification id comes from the download's
 * request id, so progress, completion, failure and cancel all target the same entry.
 */
public class DownloadNotificationHelper {

    private static final String CHANNEL_ID = "ReeznDownloadChannel";

    private final Context context;
    private final AppNotificationManager notificationManager;

    public DownloadNotificationHelper(Context context) {
        this.context = context.getApplicationContext();
        this.notificationManager = new AppNotificationManager(context);
    }

    private NotificationBuilder createBaseNotificationBuilder(String contentTitle) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("fragmentToOpen", "local");
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with UPDATE_CURRENT makes every download notification share one
        // PendingIntent. Android 12 and later require a mutability flag such as IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationBuilder builder = new NotificationBuilder(context, CHANNEL_ID);
        builder.contentTitle = NotificationBuilder.styleText(contentTitle);

        // Set base, non-changing properties of the notification.
        builder.notification.icon = R.mipmap.ic_launcher;
        builder.contentIntent = pendingIntent;
        // ONLY_ALERT_ONCE keeps repeated updates under the same id from sounding or vibrating
        // again.
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);

        return builder;
    }

    public static int generateNotificationId(String requestId) {
        // A given id always maps to the same number, but distinct ids can share a hash and then
        // replace each other's notification. A null id throws NullPointerException.
        return requestId.hashCode();
    }

    public Notification buildProgressNotification(DownloadEntry download) {
        BaseBundle metadata = DownloadTracker.getMediaMetadata(download);
        // Falls back when there is no metadata bundle or it has no title.
        String fileName = (metadata != null) ? metadata.getString("title", "Downloading...") : "Downloading...";

        NotificationBuilder builder = createBaseNotificationBuilder(fileName);
        builder.groupKey = "reezn_downloads";

        int progressInt = 0;
        boolean indeterminate;
        float percent = download.progress.percent;
        // Both -1 and NaN mean the percent is unknown.
        boolean hasPercent = percent != -1f && !Float.isNaN(percent);

        if (!hasPercent) {
            long downloadedBytes = download.progress.bytesDownloaded;
            long estimatedContentLength = -1L; // Default to unknown
            try {
                // The content length is read reflectively.
                Field contentLengthField = DownloadEntry.class.getDeclaredField("e");
                contentLengthField.setAccessible(true);
                // Any failure leaves -1, so the notification stays indeterminate.
                estimatedContentLength = contentLengthField.getLong(download);
            } catch (Throwable t) {
                // Ignore if the field is not found.
            }

            if (estimatedContentLength > 0) {
                // Example: 512 of 2048 bytes gives 25.0.
                percent = downloadedBytes * 100f / (float) estimatedContentLength;
                hasPercent = true;
            }
        }

        String contentText;
        if (hasPercent) {
            indeterminate = false;
            progressInt = Math.round(percent);
            // Clamped after rounding, so 99.6 shows 100 and an overshooting byte count never
            // passes the bar's maximum.
            progressInt = Math.max(0, Math.min(100, progressInt));
            // Locale.ROOT keeps ASCII digits whatever the device locale.
            contentText = String.format(Locale.ROOT, context.getString(R.string.download_status_downloading_with_int_percent), progressInt);
        } else {
            indeterminate = true;
            contentText = context.getString(R.string.download_starting);
        }

        builder.progressMax = 100;
        builder.progress = progressInt;
        builder.progressIndeterminate = indeterminate;
        builder.contentText = NotificationBuilder.styleText(contentText);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        // Ongoing, so it cannot be swiped away while the download runs.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);

        return builder.build();
    }

    public Notification buildSummaryNotification() {
        NotificationBuilder builder = createBaseNotificationBuilder("Downloads");
        // Uses the same group key as the progress notifications, so this summary gathers them.
        builder.groupKey = "reezn_downloads";
        builder.groupSummary = true;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        return builder.build();
    }

    public void cancelNotification(String requestId) {
        int notificationId = generateNotificationId(requestId);
        notificationManager.platformManager.cancel(null, notificationId);
    }

    public void showDownloadCompleteNotification(DownloadEntry download) {
        // Without the notification permission nothing is posted and the call returns silently.
        if (PermissionUtil.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { return; }

        String requestId = download.request.id;
        int notificationId = generateNotificationId(requestId);
        // The progress notification is cancelled first so the completion is a fresh post.
        // Otherwise ONLY_ALERT_ONCE would suppress its alert.
        notificationManager.platformManager.cancel(null, notificationId);

        BaseBundle metadata = DownloadTracker.getMediaMetadata(download);
        String fileName = (metadata != null) ? metadata.getString("title") : "Download Finished";

        NotificationBuilder builder = createBaseNotificationBuilder(fileName);
        builder.contentText = NotificationBuilder.styleText(context.getString(R.string.download_complete));
        builder.progressMax = 0;
        builder.progress = 0;
        builder.progressIndeterminate = false;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, false);
        // Not ongoing and auto-cancelled, so the user can swipe it away or tap to clear it.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);

        notificationManager.notify(notificationId, builder.build());
    }

    public void showDownloadFailedNotification(DownloadEntry download) {
        if (PermissionUtil.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { return; }

        String requestId = download.request.id;
        int notificationId = generateNotificationId(requestId);
        BaseBundle metadata = DownloadTracker.getMediaMetadata(download);
        String fileName = (metadata != null) ? metadata.getString("title") : "Download Issue";

        NotificationBuilder builder = createBaseNotificationBuilder(fileName);
        builder.contentText = NotificationBuilder.styleText(context.getString(R.string.download_failed));
        builder.progressMax = 0;
        builder.progress = 0;
        builder.progressIndeterminate = false;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, false);
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);

        notificationManager.notify(notificationId, builder.build());
    }
}
