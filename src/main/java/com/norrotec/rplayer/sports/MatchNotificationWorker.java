/*
 * Runs as a WorkManager task that posts one high-priority notification for a sports match. doWork
 * reads the match id, title, alert type, league name and a string array of channels from the input
 * data. It fails when the title or the channels are missing, and otherwise builds a header: the
 * live title, with the league added when there is one, or the other title string for any other
 * type. showNotification creates the channel on newer Android versions and adds a tap intent that
 * opens MainActivity with the match id and channels as extras.
 */
package com.norrotec.rplayer.sports;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class MatchNotificationWorker extends Worker {

    private static final String CHANNEL_ID = "sports_match_alerts";

    public MatchNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String matchId = getInputData().getString("matchId");
        String matchTitle = getInputData().getString("matchTitle");
        String type = getInputData().getString("type");
        String leagueName = getInputData().getString("leagueName");
        
        Object channelsObj = getInputData().getKeyValueMap().get("mappedChannels");
        // Read through the raw key-value map; a missing value or anything other than a String[]
        // becomes null and makes the work fail.
        String[] channels = channelsObj instanceof String[] ? (String[]) channelsObj : null;

        if (matchTitle == null || channels == null) {
            return Result.failure();
        }

        Context ctx = getApplicationContext();

        String customHeader;
        if ("LIVE".equals(type)) {
            customHeader = ctx.getString(R.string.match_live_title);
            // The league is added only when it is not blank and is not one of the placeholder
            // names "Other" or "Unknown"; for example a league "Cup" gives the live title followed
            // by " - Cup".
            if (leagueName != null && !leagueName.trim().isEmpty() && !leagueName.equals("Other") && !leagueName.equals("Unknown")) {
                customHeader = customHeader + " - " + leagueName;
            }
        } else {
            customHeader = ctx.getString(R.string.match_15_title);
        }

        showNotification(matchId, customHeader, matchTitle, channels);
        return Result.success();
    }

    private void showNotification(String matchId, String title, String text, String[] channels) {
        Context ctx = getApplicationContext();
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from API 26 on; creating one again with the same id on later runs does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.sports_alerts_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        // 2. إعداد الـ Intent للضغط على الإشعار
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK makes
        // the tap replace any existing task with a fresh MainActivity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("sports_match_id", matchId);
        notificationIntent.putStringArrayListExtra("sports_mapped_channels", new java.util.ArrayList<>(java.util.Arrays.asList(channels)));

        // 3. إعداد الـ PendingIntent
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The current time cast to int is the request code, so each alert gets its own
        // PendingIntent instead of FLAG_UPDATE_CURRENT overwriting the extras of an earlier one.
        // FLAG_IMMUTABLE is required on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                ctx,
                (int) System.currentTimeMillis(),
                notificationIntent,
                pendingIntentFlags
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID);
    
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // Priority controls how prominent the alert is on versions before channels; on newer ones
        // the channel's high importance applies instead.
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        // The time-based id gives each alert its own notification rather than replacing the
        // previous one.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
