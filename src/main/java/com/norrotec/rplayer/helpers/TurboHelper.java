package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.util.Log;

import ets.Ets;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turbo integration via the {@link Ets} JNI wrapper.
 *
 * <p>Flow followed by every call to {@link #resolve(Context, String)}:
 * <ol>
 *   <li>Lazily start the native core ({@code Ets.open} only once).</li>
 *   <li>Hand the original URL to the core: {@code Ets.sendPassword(url, PASSWORD)}.</li>
 *   <li>Build and return the local URL {@code http://127.0.0.1:<port>/live/me_channel?me_url=<enc>}.</li>
 * </ol>
 */
public class TurboHelper {

    private static final String TAG = "TurboHelper";

    // ---- Credentials & naming ----
    private static final String PASSWORD = "YOUR_TURBO_PASSWORD";
    private static final String OPEN_VENDOR = "YOUR_VENDOR_ID";
    private static final String OPEN_ENV = "prod";

    // ---- Local proxy port (incremented once when open returns 4) ----
    private static int port = 63000;

    // ---- Shared state ----
    private static final ExecutorService turboExecutor = Executors.newSingleThreadExecutor();
    /**
     * Only read and written inside synchronized static methods, which all lock the class.
     */
    private static boolean started = false;

    private TurboHelper() {}

    public static int getCurrentPort() { return port; }

    public interface PlaybackStateProvider {
        long getCurrentTimeMs();
        long getBufferTimeMs();
    }

    /** Whether the given original URL came from a turbo channel (scheme {@code turbo://}). */
    public static boolean isTurbo(String url) {
        return url != null && url.startsWith("turbo://");
    }

    /**
     * Resolve a stream URL to the local turbo proxy URL.
     *
     * @return the local turbo proxy URL, the URL itself when it bypasses Turbo, or null on failure.
     */
    public static synchronized String resolve(Context context, String originalUrl) {
        // A null URL gives null, the same result as a failure.
        if (originalUrl == null) return null;
        // Real/local URLs are returned unchanged
        if (shouldBypass(originalUrl)) return originalUrl;
        // If the core cannot start, no local URL is built.
        if (!startEngine(context)) {
            Log.e(TAG, "Turbo engine failed to start");
            return null;
        }
        // Hand the URL to the core.
        sendPassword(originalUrl);
        // Build the local proxy URL.
        String local = null;
        try {
            local = "http://127.0.0.1:" + port + "/live/me_channel?me_url="
                    + URLEncoder.encode(originalUrl, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "URL Encoding failed", e);
        }
        Log.d(TAG, "Resolved turbo to local url: " + local);
        return local;
    }

    private static void sendPassword(String url) {
        if (url == null || shouldBypass(url)) return;
        try {
            // Errors from the core are only logged; resolve still returns the local URL.
            Ets.sendPassword(url, PASSWORD);
        } catch (Throwable e) {
            Log.w(TAG, "sendPassword failed: " + e.getMessage());
        }
    }

    /** URLs that are not routed through Turbo: empty, http(s) and local file paths. */
    private static boolean shouldBypass(String url) {
        if (url == null || url.isEmpty()) return true;
        // Prefix check, so https URLs and any other string starting with "http" also bypass.
        if (url.startsWith("http")) return true;
        // Local file paths bypass Turbo.
        return url.startsWith("/storage") || url.startsWith("/data");
    }

    // ---- Playback hooks (no-op) ----
    public static synchronized void unregisterCurrent(Context context) {
        stopPlaybackUpdates();
    }

    public static synchronized void stopPlaybackUpdates() {
        // No-op.
    }

    public static synchronized void startPlaybackUpdates(Context context, String channelId,
                                                         PlaybackStateProvider provider) {
        // No-op.
    }

    /**
     * started is cleared even if close throws, so the next resolve opens the core again.
     */
    public static synchronized void shutdown() {
        try {
            Ets.close();
        } catch (Throwable e) {
            Log.w(TAG, "Ets.close failed: " + e.getMessage());
        }
        started = false;
    }

    // ---- Internals ----

    private static synchronized boolean startEngine(Context context) {
        // Once open has returned 0, later calls return at once.
        if (started) return true;
        try {
            String workDir = context.getApplicationContext().getCacheDir().getAbsolutePath();
            // Create the debug marker file
            File logFile = new File(workDir, ".me_debug_0b0982f0");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            Ets.touch();
            long rc = Ets.open(OPEN_ENV, OPEN_VENDOR, String.valueOf(port), workDir);
            Log.d(TAG, "Ets.open result=" + rc + " port=" + port);
            if (rc == 0L) { started = true; return true; }
            // Only result 4 gets a retry, and only one per call. The port stays incremented even
            // if the retry fails, so each later attempt that hits 4 moves it up again.
            if (rc == 4L) {
                // Retry once with port++
                port++;
                rc = Ets.open(OPEN_ENV, OPEN_VENDOR, String.valueOf(port), workDir);
                Log.d(TAG, "Ets.open retry result=" + rc + " port=" + port);
                if (rc == 0L) { started = true; return true; }
            }
            return false;
        } catch (Throwable e) {
            Log.e(TAG, "startEngine failed", e);
            return false;
        }
    }
}
