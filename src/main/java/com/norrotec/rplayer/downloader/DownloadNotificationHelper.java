/*
 * Builds and posts the download notifications, each tapping through to the main screen with the
 * local view requested. Every notification starts from one shared base builder and is keyed by the
 * hash of its download request id, so progress, completion, failure and cancel calls for the same
 * request all address one notification slot. Progress notifications are returned for the caller to
 * post, while the complete and failed ones are posted here, and only when the notification
 * permission is granted. Titles come from the metadata that DownloadTracker unpacks from the
 * request.
 */
package com.norrotec.rplayer.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;

import java.util.Locale;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.exoplayer.offline.Download;

public class DownloadNotificationHelper {

    private static final String CHANNEL_ID = "ReeznDownloadChannel";

    private final Context context;
    private final NotificationManagerCompat notificationManager;

    public DownloadNotificationHelper(Context context) {
        // Only the application context is kept, so the helper never holds on to an activity.
        this.context = context.getApplicationContext();
        this.notificationManager = NotificationManagerCompat.from(context);
    }

    private NotificationCompat.Builder createBaseNotificationBuilder(String contentTitle) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("fragmentToOpen", "local");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent whose extras are refreshed on each build. FLAG_IMMUTABLE is required on
        // Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(contentTitle);

        // Set base, non-changing properties of the notification.
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pendingIntent);
        // Set here for every notification, so updates at an existing id do not sound again.
        builder.setOnlyAlertOnce(true);

        return builder;
    }

    public static int generateNotificationId(String requestId) {
        // The same request id always gives the same number, which is how a later cancel or final
        // notification replaces the progress one.
        return requestId.hashCode();
    }

    public Notification buildProgressNotification(Download download) {
        BaseBundle metadata = DownloadTracker.getMediaMetadata(download);
        // Falls back to a fixed title when the request carries no metadata bundle or the bundle
        // has no "title".
        String fileName = (metadata != null) ? metadata.getString("title", "Downloading...") : "Downloading...";

        NotificationCompat.Builder builder = createBaseNotificationBuilder(fileName);
        builder.setGroup("reezn_downloads");

        int progressInt = 0;
        boolean indeterminate;
        float percent = download.getPercentDownloaded();
        // Both the unset marker and NaN mean the percent is unknown.
        boolean hasPercent = percent != C.PERCENTAGE_UNSET && !Float.isNaN(percent);

        if (!hasPercent) {
            long downloadedBytes = download.getBytesDownloaded();
            // An unknown length (-1) keeps the notification indeterminate.
            long estimatedContentLength = download.contentLength;

            if (estimatedContentLength > 0) {
                // When the manager reports no percent, it is derived from bytes. For example, 250
                // of 1000 bytes gives 25%. Without a positive length the bar stays indeterminate.
                percent = downloadedBytes * 100f / (float) estimatedContentLength;
                hasPercent = true;
            }
        }

        String contentText;
        if (hasPercent) {
            indeterminate = false;
            progressInt = Math.round(percent);
            // Rounding happens first and the result is then clamped to 0..100. For example, 99.6
            // becomes 100, and an estimate past the length still shows 100.
            progressInt = Math.max(0, Math.min(100, progressInt));
            contentText = String.format(Locale.ROOT, context.getString(R.string.download_status_downloading_with_int_percent), progressInt);
        } else {
            indeterminate = true;
            contentText = context.getString(R.string.download_starting);
        }

        // The maximum is fixed at 100, so progressInt is a percent. An indeterminate bar ignores
        // the value.
        builder.setProgress(100, progressInt, indeterminate);
        builder.setContentText(contentText);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);

        return builder.build();
    }

    public Notification buildSummaryNotification() {
        NotificationCompat.Builder builder = createBaseNotificationBuilder("Downloads");
        builder.setGroup("reezn_downloads");
        // Marks this as the group header for the same "reezn_downloads" group that the progress
        // notifications join.
        builder.setGroupSummary(true);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        return builder.build();
    }

    public void cancelNotification(String requestId) {
        int notificationId = generateNotificationId(requestId);
        notificationManager.cancel(null, notificationId);
    }

    public void showDownloadCompleteNotification(Download download) {
        // Without the notification permission the method returns and nothing is shown.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { return; }

        String requestId = download.request.id;
        int notificationId = generateNotificationId(requestId);
        // Cancelling the ongoing progress notification first means the finished one is posted
        // fresh rather than updated in place.
        notificationManager.cancel(null, notificationId);

        BaseBundle metadata = DownloadTracker.getMediaMetadata(download);
        String fileName = (metadata != null) ? metadata.getString("title", "Download Finished") : "Download Finished";

        NotificationCompat.Builder builder = createBaseNotificationBuilder(fileName);
        builder.setContentText(context.getString(R.string.download_complete));
        // A maximum of 0 removes the progress bar from the notification.
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        notificationManager.notify(notificationId, builder.build());
    }

    public void showDownloadFailedNotification(Download download) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { return; }

        String requestId = download.request.id;
        // Unlike the complete path, nothing is cancelled first, so posting at the same id replaces
        // the progress notification in place.
        int notificationId = generateNotificationId(requestId);
        BaseBundle metadata = DownloadTracker.getMediaMetadata(download);
        String fileName = (metadata != null) ? metadata.getString("title", "Download Issue") : "Download Issue";

        NotificationCompat.Builder builder = createBaseNotificationBuilder(fileName);
        builder.setContentText(context.getString(R.string.download_failed));
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        notificationManager.notify(notificationId, builder.build());
    }
}
