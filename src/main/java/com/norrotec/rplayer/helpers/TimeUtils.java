package com.norrotec.rplayer.helpers;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norrotec.rplayer.sports.MatchNotificationWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Times of the sports schedule. A match's start_time is ISO 8601 with its offset, for example
 * "2025-03-01T20:00:00+01:00"; a match counts as live for two hours from its start.
 */
public class TimeUtils {

    private static final String MATCH_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final long MATCH_DURATION_MS = TimeUnit.HOURS.toMillis(2);
    private static final long ALERT_LEAD_MS = TimeUnit.MINUTES.toMillis(15);

    /**
     * Start of the match in epoch milliseconds, or -1 for a missing or malformed time.
     */
    private static long parseMatchTime(String startTime) {
        if (startTime == null || startTime.isEmpty()) return -1;
        try {
            return new SimpleDateFormat(MATCH_TIME_FORMAT, Locale.US).parse(startTime).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * "UPCOMING" before the start, "LIVE" during the two hours after it, "ENDED" after them, and
     * "UNKNOWN" for a time that can't be read.
     */
    public static String getDynamicMatchStatus(String startTime) {
        long start = parseMatchTime(startTime);
        if (start < 0) return "UNKNOWN";
        long now = System.currentTimeMillis();
        if (now < start) return "UPCOMING";
        return now < start + MATCH_DURATION_MS ? "LIVE" : "ENDED";
    }

    /**
     * Schedules MatchNotificationWorker twice: 15 minutes before the start (type "15MIN") and at
     * the start (type "LIVE"). Moments already past are skipped. Each alert is unique work per
     * match and type, so loading the schedule again replaces the alerts instead of adding more.
     */
    public static void scheduleMatchNotification(Context context, String matchId, String matchTitle, String startTime,
                                                 List<String> mappedChannels, String leagueName) {
        long start = parseMatchTime(startTime);
        if (context == null || matchId == null || start < 0) return;

        String[] channels = mappedChannels != null ? mappedChannels.toArray(new String[0]) : new String[0];
        WorkManager workManager = WorkManager.getInstance(context);
        long now = System.currentTimeMillis();

        enqueueAlert(workManager, matchId, matchTitle, channels, leagueName, "15MIN", start - ALERT_LEAD_MS - now);
        enqueueAlert(workManager, matchId, matchTitle, channels, leagueName, "LIVE", start - now);
    }

    private static void enqueueAlert(WorkManager workManager, String matchId, String matchTitle, String[] channels,
                                     String leagueName, String type, long delayMs) {
        if (delayMs <= 0) return;
        Data input = new Data.Builder()
                .putString("matchId", matchId)
                .putString("matchTitle", matchTitle)
                .putString("type", type)
                .putString("leagueName", leagueName)
                .putStringArray("mappedChannels", channels)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MatchNotificationWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(input)
                .build();
        workManager.enqueueUniqueWork("match_alert_" + matchId + "_" + type, ExistingWorkPolicy.REPLACE, request);
    }
}
