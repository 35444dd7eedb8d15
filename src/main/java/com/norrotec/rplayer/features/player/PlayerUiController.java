package com.norrotec.rplayer.features.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.ui.PlayerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norrotec.rplayer.R;

import java.util.Locale;

/**
 * Looks up every view once, so it must be built after the activity's content view is set. Any
 * field may be null if its id is absent from the layout.
 */
public class PlayerUiController {

    private final Activity activity;

    // --- All views are public final for direct access ---
    public final PlayerView playerView;
    public final LottieAnimationView loadingView;
    public final LinearLayout errorLayout;
    public final FrameLayout playerContainer;
    public final TextView mediaTitlePort;
    public final TextView mediaTitleLand;
    public final TextView mediaDescription;
    public final TextView currentTime;
    public final TextView totalTime;
    public final TextView timeSeparator;
    public final ImageView playPauseButton;
    public final ImageView backButton;
    public final ImageView rotateButton;
    public final ImageView serverButton;
    public final ImageView serverButtonTv;
    public final ImageView pipButton;
    public final ImageView subtitleButton;
    public final ImageView menuButton;
    public final ImageView iconPort;
    public final ConstraintLayout playerControls;
    public final ConstraintLayout mediaDetails;
    public final FrameLayout frameIcon;
    public final LinearLayout liveContainer;
    public final LinearLayout brightnessIndicator;
    public final TextView brightnessText;
    public final LinearLayout volumeIndicator;
    public final TextView volumeText;
    public final TextView fastForwardIndicator;
    public final LinearLayout rewindOverlay;
    public final TextView rewindText;
    public final LinearLayout forwardOverlay;
    public final TextView forwardText;
    public final FrameLayout adContainer; // From XML
    public final ImageView adImageView;   // From XML

    private boolean isFullscreen = false;

    public PlayerUiController(Activity activity) {
        this.activity = activity;

        // --- Look up all views ---
        this.playerView = activity.findViewById(R.id.player_view);
        this.loadingView = activity.findViewById(R.id.Loading);
        this.errorLayout = activity.findViewById(R.id.Linear_error);
        this.playerContainer = activity.findViewById(R.id.player_container);
        this.mediaTitlePort = activity.findViewById(R.id.textview_mediatitle_port);
        // These views come from inside playerView's own layout, so player_view must exist or this
        // lookup fails.
        this.mediaTitleLand = playerView.findViewById(R.id.textview_mediatitle_land);
        this.mediaDescription = activity.findViewById(R.id.mediaDescription);
        this.currentTime = playerView.findViewById(R.id.textview2);
        this.totalTime = playerView.findViewById(R.id.textview3);
        this.timeSeparator = playerView.findViewById(R.id.textview_time_seperator);
        this.playPauseButton = playerView.findViewById(R.id.imageview_playpause);
        this.backButton = playerView.findViewById(R.id.imageview12);
        this.rotateButton = playerView.findViewById(R.id.rotate);

        this.serverButton = activity.findViewById(R.id.imageview_servers);

        this.serverButtonTv = playerView.findViewById(R.id.imageview_servers_fortv);
        this.pipButton = playerView.findViewById(R.id.image_minimize_player);
        this.subtitleButton = playerView.findViewById(R.id.imageview_subtitle);
        this.menuButton = playerView.findViewById(R.id.imageview_menu);

        this.iconPort = activity.findViewById(R.id.imageview_icon_port);
        this.playerControls = playerView.findViewById(R.id.player_controls);
        this.mediaDetails = activity.findViewById(R.id.mediaDetails);
        this.frameIcon = activity.findViewById(R.id.frame_icon);
        this.liveContainer = playerView.findViewById(R.id.live_container);

        this.brightnessIndicator = activity.findViewById(R.id.brightness_indicator);
        // Both indicators use the same indicator_text id. Searching inside each container gets its
        // own label instead of whichever one the activity finds first.
        this.brightnessText = brightnessIndicator.findViewById(R.id.indicator_text);
        this.volumeIndicator = activity.findViewById(R.id.volume_indicator);
        this.volumeText = volumeIndicator.findViewById(R.id.indicator_text);
        this.fastForwardIndicator = activity.findViewById(R.id.fast_forward_indicator);
        this.rewindOverlay = activity.findViewById(R.id.rewind_overlay);
        this.rewindText = activity.findViewById(R.id.rewind_text);
        this.forwardOverlay = activity.findViewById(R.id.forward_overlay);
        this.forwardText = activity.findViewById(R.id.forward_text);
        this.adContainer = activity.findViewById(R.id.ad_container);
        this.adImageView = activity.findViewById(R.id.ad_image_view);

        setupInitialVisibility();
    }

    private void setupInitialVisibility() {
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);
        // Controls are not shown automatically on playback start or state changes, only when shown
        // explicitly or by touch.
        if (playerView != null) playerView.setControllerAutoShow(false);
    }

    public void showLoading(boolean isLoading) {
        if (loadingView != null) {
            loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (playPauseButton != null) {
            // Hide the play button while loading, show it when done
            playPauseButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        }
        // Starting a load clears a visible error, but finishing one does not restore anything
        // else.
        if (isLoading && errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the player with the error layout. hideError reverses only the visibility; it shows
     * no toast and changes no loading state.
     */
    public void showError(String message) {
        if(activity == null) return;
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        showLoading(false);
        if (playerView != null) playerView.setVisibility(View.GONE);
        if (errorLayout != null) errorLayout.setVisibility(View.VISIBLE);
    }
    public void hideError() {
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }

        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
    }


    public void setTime(long currentMs, long totalMs) {
        if (currentTime != null) currentTime.setText(formatTime(currentMs));
        if (totalTime != null) totalTime.setText(formatTime(totalMs));
    }

    public void setTitles(String title) {
        if (mediaTitlePort != null) mediaTitlePort.setText(title);
        if (mediaTitleLand != null) mediaTitleLand.setText(title);
    }

    /**
     * Toggles from the stored flag, not from the actual orientation or window state.
     */
    public void toggleFullscreen() {
        setFullscreen(!isFullscreen);
    }

    /**
     * The flag is set before the UI changes. Fullscreen locks to either landscape direction by
     * sensor; leaving it hands orientation back to the default via UNSPECIFIED. playerContainer
     * and activity are used without null checks here.
     */
    public void setFullscreen(boolean fullscreen) {
        this.isFullscreen = fullscreen;
        if (fullscreen) {
            // Content is allowed to draw under the system bars before they are hidden, so the
            // player can fill the freed space.
            WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
            hideSystemUI();
            updateUiForFullscreen();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), true);
            showSystemUI();
            updateUiForPortrait();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Live streams hide all time labels and the subtitle button. Audio hides only the description.
     */
    public void updateUiForStreamType(boolean isLive, boolean isMediaAudio) {
        if (isLive) {
            if (liveContainer != null) liveContainer.setVisibility(View.VISIBLE);
            if (frameIcon != null) frameIcon.setVisibility(View.VISIBLE);
            if (mediaDescription != null) mediaDescription.setVisibility(View.GONE);
            if (currentTime != null) currentTime.setVisibility(View.GONE);
            if (timeSeparator != null) timeSeparator.setVisibility(View.GONE);
            if (totalTime != null) totalTime.setVisibility(View.GONE);

            if (subtitleButton != null) subtitleButton.setVisibility(View.GONE);

        } else {
            if (liveContainer != null) liveContainer.setVisibility(View.GONE);
            if (frameIcon != null) frameIcon.setVisibility(View.GONE);

            if (isMediaAudio) {
                if (mediaDescription != null) mediaDescription.setVisibility(View.GONE);
            } else {
                if (mediaDescription != null) mediaDescription.setVisibility(View.VISIBLE);
            }
            if (currentTime != null) currentTime.setVisibility(View.VISIBLE);
            if (timeSeparator != null) timeSeparator.setVisibility(View.VISIBLE);
            if (totalTime != null) totalTime.setVisibility(View.VISIBLE);
        }
    }

    private void updateUiForFullscreen() {
        if (mediaTitleLand != null) mediaTitleLand.setVisibility(View.VISIBLE);
        // The cast requires playerContainer's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playerContainer.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The 16:9 ratio left from portrait has no effect here, because neither dimension is 0.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playerContainer.setLayoutParams(layoutParams);
        if (mediaDetails != null) mediaDetails.setVisibility(View.GONE);
        if (rotateButton != null) rotateButton.setImageResource(R.drawable.ic_exit_fullscreen);
    }

    private void updateUiForPortrait() {
        if (mediaTitleLand != null) mediaTitleLand.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playerContainer.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // A height of 0 lets the 16:9 ratio derive height from width. Example: 1080 px wide gives
        // about 608 px tall.
        layoutParams.height = 0;
        layoutParams.dimensionRatio = "16:9";
        playerContainer.setLayoutParams(layoutParams);
        if (mediaDetails != null) mediaDetails.setVisibility(View.VISIBLE);
        if (rotateButton != null) rotateButton.setImageResource(R.drawable.ic_fullscreen);
    }

    private void hideSystemUI() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        if (controller == null) return;

        controller.hide(WindowInsetsCompat.Type.systemBars());
        // Hidden bars reappear briefly on a swipe and then hide again without changing the
        // fullscreen flag.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void showSystemUI() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }
    /**
     * Hours are not wrapped. Examples: 3725000 ms gives "01:02:05", 65000 ms gives "01:05", and
     * 100 hours gives "100:00:00". Locale.US keeps the digits ASCII.
     */
    private String formatTime(long millis) {
        long totalSeconds = millis / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return (hours > 0) ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public void updatePlayPauseIcon(boolean isPlaying) {
        if (playPauseButton != null) {
            int iconRes = isPlaying ? R.drawable.player_pause : R.drawable.player_play;
            playPauseButton.setImageResource(iconRes);
        }
    }

    public boolean isFullscreen() {
        return isFullscreen;
    }
}
