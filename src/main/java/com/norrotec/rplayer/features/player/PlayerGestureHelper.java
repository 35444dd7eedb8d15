/*
 * Turns touches on the player view into playback and device changes. A single tap toggles the
 * controller. A double tap in the left or right third seeks back or forward by ten seconds, unless
 * the item is live. A vertical drag on the left half changes window brightness, and on the right
 * half music-stream volume. onDown snapshots the starting volume and brightness and clears the
 * drag mode, so each onScroll derives its value from that snapshot plus the total drag rather than
 * adding steps. Overlays and indicators are hidden by delayed runnables on one main-thread
 * handler, and cleanup() cancels them all.
 */
package com.norrotec.rplayer.features.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import com.norrotec.rplayer.R;

import java.util.Locale;

/**
 * Handles tap, double-tap, and vertical-scroll gestures on the player view.
 */
public class PlayerGestureHelper extends GestureDetector.SimpleOnGestureListener {

    // ─── Fields ────────────────────────────────────────────────────────────────

    private static final long SEEK_TIME_MS = 10_000; // 10 seconds

    private final Activity activity;
    private final PlayerUiController ui;
    private final AudioManager audioManager;
    /**
     * Null until setPlayer is called; onDoubleTap returns false while it is null, so neither seek
     * helper runs without a player.
     */
    private ExoPlayer player;

    // Gesture state
    private boolean isAdjustingBrightness = false;
    /**
     * Once a drag picks brightness or volume, these flags keep that mode for the rest of the
     * gesture; onDown clears them.
     */
    private boolean isAdjustingVolume = false;
    /**
     * Captured in onDown; every scroll applies the whole drag offset to these starting values, not
     * to the value the previous scroll set.
     */
    private int initialVolume;
    private float initialBrightness;
    /**
     * Last brightness written to the window, used to skip writes that differ by less than 0.01.
     */
    private float lastAppliedBrightness = -1f;
    /**
     * System brightness scaled from 0-255 to 0-1 at construction, or 0.5 when the setting cannot
     * be read.
     */
    private float cachedSystemBrightness = -1f;

    // Seek accumulation
    private int rewindCount = 0;
    /**
     * Consecutive double-tap counts per direction; they only set the seconds shown on the overlay
     * and return to 0 when that overlay hides or the other direction is tapped.
     */
    private int forwardCount = 0;

    // Handler for overlays and brightness debounce
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Kept as fields so the same instance can be removed before reposting, which restarts the hide
     * delay on each new gesture.
     */
    private final Runnable hideIndicatorsRunnable;
    private final Runnable hideRewindRunnable;
    private final Runnable hideForwardRunnable;

    // ─── Constructor ───────────────────────────────────────────────────────────

    public PlayerGestureHelper(Activity activity, PlayerUiController ui) {
        // The lambdas capture the ui parameter and this, so they can be built before the fields
        // are assigned.
        hideIndicatorsRunnable = () -> hideIndicatorOverlays(ui);
        hideRewindRunnable = () -> hideRewindOverlay(this, ui);
        hideForwardRunnable = () -> hideForwardOverlay(this, ui);
        this.activity = activity;
        this.ui = ui;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        try {
            // The setting is 0-255, so e.g. 153 / 255f gives 0.6.
            cachedSystemBrightness = Settings.System.getInt(
                    activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS
            ) / 255f;
        } catch (Exception e) {
            cachedSystemBrightness = 0.5f;
        }
    }

    // ─── Player binding ────────────────────────────────────────────────────────

    public void setPlayer(ExoPlayer player) {
        this.player = player;
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────────────

    /** Removes any pending runnables. */
    public void cleanup() {
        // A null token removes every pending callback and message on this handler, including all
        // three hide runnables.
        handler.removeCallbacksAndMessages(null);
    }

    // ─── SimpleOnGestureListener overrides ─────────────────────────────────────

    @Override
    public boolean onDown(MotionEvent e) {
        // Each new touch may pick brightness or volume afresh.
        isAdjustingBrightness = false;
        isAdjustingVolume = false;
        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        initialBrightness = lp.screenBrightness;
        // A negative screenBrightness means the window follows the system setting, so the cached
        // system value is used; e.g. -1 with a cached 0.6 starts the drag at 0.6.
        if (initialBrightness < 0) {
            initialBrightness = (cachedSystemBrightness == -1f) ? 0.5f : cachedSystemBrightness;
        }
        lastAppliedBrightness = initialBrightness;
        // GestureDetector only delivers the scroll, tap and double-tap events that follow when
        // onDown returns true.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // This fires only after the double-tap timeout has passed without a second tap, so a
        // double tap never toggles the controller.
        if (ui.playerView.isControllerFullyVisible()) {
            ui.playerView.hideController();
        } else {
            ui.playerView.showController();
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (player == null) return false;
        // No seeking in a live stream.
        if (player.isCurrentMediaItemLive()) return false;

        float width = ui.playerView.getWidth();
        float x = e.getX();

        // On a 900 px wide view, taps below x=300 rewind and above x=600 go forward; the middle
        // third seeks nothing but still consumes the event.
        if (x < width / 3f) {
            seekRewind();
        } else if (x > 2 * width / 3f) {
            seekForward();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The framework can pass a null start event.
        if (e1 == null || e2 == null) return false;

        // Deltas are measured from the gesture's start point, so dragging upward gives a positive
        // deltaY and raises the value.
        float deltaY = e1.getY() - e2.getY();
        float deltaX = e1.getX() - e2.getX();

        // Only mostly vertical drags are handled; mostly horizontal ones return false.
        if (Math.abs(deltaY) > Math.abs(deltaX)) {
            if (!isAdjustingBrightness && !isAdjustingVolume) {
                // The half is chosen from where the gesture started, and only on its first
                // vertical scroll.
                if (e1.getX() < (ui.playerView.getWidth() / 2)) {
                    isAdjustingBrightness = true;
                } else {
                    isAdjustingVolume = true;
                }
            }

            // Fraction of the view height dragged: 540 px up on a 1080 px view gives 0.5.
            float deltaPercentage = deltaY / ui.playerView.getHeight();
            if (isAdjustingBrightness) {
                updateBrightness(deltaPercentage);
            } else if (isAdjustingVolume) {
                updateVolume(deltaPercentage);
            }
            return true;
        }
        return false;
    }

    // ─── Private seek helpers ──────────────────────────────────────────────────

    private void seekForward() {
        // Tapping the other direction cancels the rewind overlay's timer and restarts its count.
        if (ui.rewindOverlay.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideRewindRunnable);
            ui.rewindOverlay.setVisibility(View.GONE);
            rewindCount = 0;
        }
        forwardCount++;
        // Three quick taps show 30 seconds. Each tap still adds only one SEEK_TIME_MS step to
        // the current position, capped at the duration.
        long total = forwardCount * SEEK_TIME_MS;
        // After three quick taps this shows 30 (3 × 10 000 ms / 1000).
        ui.forwardText.setText(activity.getString(R.string.seek_seconds, total / 1000));
        // The duration is C.TIME_UNSET when unknown, and then the target is not clamped.
        long duration = player.getDuration();
        long pos = player.getCurrentPosition() + SEEK_TIME_MS;
        if (duration != C.TIME_UNSET) pos = Math.min(duration, pos);
        player.seekTo(pos);
        ui.forwardOverlay.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideForwardRunnable);
        // The overlay hides, and the count resets, 800 ms after the last tap in this direction.
        handler.postDelayed(hideForwardRunnable, 800);
    }

    private void seekRewind() {
        if (ui.forwardOverlay.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideForwardRunnable);
            ui.forwardOverlay.setVisibility(View.GONE);
            forwardCount = 0;
        }
        rewindCount++;
        long total = rewindCount * SEEK_TIME_MS;
        ui.rewindText.setText(activity.getString(R.string.seek_seconds, total / 1000));
        // Clamped so a rewind near the start seeks to 0, not to a negative position.
        long pos = Math.max(0, player.getCurrentPosition() - SEEK_TIME_MS);
        player.seekTo(pos);
        ui.rewindOverlay.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideRewindRunnable);
        handler.postDelayed(hideRewindRunnable, 800);
    }

    // ─── Private brightness / volume helpers ───────────────────────────────────

    private void updateBrightness(float deltaPercentage) {
        ui.brightnessIndicator.setVisibility(View.VISIBLE);
        ui.volumeIndicator.setVisibility(View.GONE);
        ImageView ivBrightness = ui.brightnessIndicator.findViewById(R.id.indicator_icon);
        if (ivBrightness != null)
            ivBrightness.setImageResource(R.drawable.ic_brightness);

        // E.g. a start of 0.4 plus a 0.3 drag gives 0.7; 0.9 plus 0.3 clamps to 1.
        float newBrightness = Math.max(0f, Math.min(1f, initialBrightness + deltaPercentage));
        // Only write to the window when brightness changed meaningfully (at least 1%)
        if (Math.abs(newBrightness - lastAppliedBrightness) >= 0.01f) {
            android.view.WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            layoutParams.screenBrightness = newBrightness;
            // Changed LayoutParams only take effect once they are set back on the window.
            activity.getWindow().setAttributes(layoutParams);
            lastAppliedBrightness = newBrightness;
        }
        if (ui.brightnessText != null) {
            // The percentage is truncated: 0.678 shows 67%.
            ui.brightnessText.setText(String.format(Locale.US, "%d%%", (int) (newBrightness * 100)));
        }
        handler.removeCallbacks(hideIndicatorsRunnable);
        // Both indicators hide 1 s after the latest drag movement.
        handler.postDelayed(hideIndicatorsRunnable, 1000);
    }

    private void updateVolume(float deltaPercentage) {
        ui.volumeIndicator.setVisibility(View.VISIBLE);
        ui.brightnessIndicator.setVisibility(View.GONE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A full-height drag spans 1.5 times the range; e.g. max 15 and 0.5 of the height give
        // (int) 11.25 = 11 steps, and the cast truncates toward zero.
        int delta = (int) (deltaPercentage * maxVolume * 1.5);
        int newVolume = Math.max(0, Math.min(maxVolume, initialVolume + delta));
        // Flags 0 change the volume without the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        // E.g. 11 of 15 gives (int) 73.3 = 73%.
        int volPercent = (int) ((newVolume / (float) maxVolume) * 100);
        if (ui.volumeText != null) {
            ui.volumeText.setText(String.format(Locale.US, "%d%%", volPercent));
        }
        ImageView ivVolume = ui.volumeIndicator.findViewById(R.id.indicator_icon);
        if (ivVolume != null)
            ivVolume.setImageResource(R.drawable.ic_volume);
        handler.removeCallbacks(hideIndicatorsRunnable);
        handler.postDelayed(hideIndicatorsRunnable, 1000);
    }

    // ─── Static UI helpers (called from runnables) ─────────────────────────────

    /** Hides brightness and volume indicators. Called from handler runnable. */
    public static void hideIndicatorOverlays(PlayerUiController ui) {
        if (ui.brightnessIndicator != null)
            ui.brightnessIndicator.setVisibility(View.GONE);
        if (ui.volumeIndicator != null)
            ui.volumeIndicator.setVisibility(View.GONE);
    }

    /** Hides rewind overlay and resets seek accumulation counter. */
    public static void hideRewindOverlay(PlayerGestureHelper helper, PlayerUiController ui) {
        // Delegates to instance to access rewindCount
        helper.resetRewindOverlay(ui);
    }

    /**
     * Resetting the count makes the next tap sequence start again at 10 seconds.
     */
    private void resetRewindOverlay(PlayerUiController ui) {
        ui.rewindOverlay.setVisibility(View.GONE);
        rewindCount = 0;
    }

    /** Hides forward overlay and resets seek accumulation counter. */
    public static void hideForwardOverlay(PlayerGestureHelper helper, PlayerUiController ui) {
        helper.resetForwardOverlay(ui);
    }

    private void resetForwardOverlay(PlayerUiController ui) {
        ui.forwardOverlay.setVisibility(View.GONE);
        forwardCount = 0;
    }

}
