/*
 * Looks up every view of the player screen once, in the constructor, and exposes them as fields so
 * other code can bind to them directly, while this class drives the shared visual states. Loading,
 * error and offline calls toggle visibility. The stream-type calls pick which controls show for
 * live, audio or on-demand playback. setFullscreen switches the window insets, the player
 * container's size and the requested orientation together. Any lookup returns null when the layout
 * lacks that id, so most views are checked before use. Stream-type updates and offline mode both
 * set the playlist buttons, so whichever runs last decides their visibility.
 */
package com.norrotec.rplayer.features.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.tabs.TabLayout;
import com.norrotec.rplayer.R;

import java.util.Locale;

public class PlayerUiController {

    /**
     * Used for the error toast, the window inset controller and orientation requests.
     */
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

    // Controller buttons and rows
    public final ImageView BtnSubtitleSound;
    public final LinearLayout topControls;
    public final LinearLayout timeContainer;
    public final LinearLayout bottomActionButtons;
    public final TextView mediaDescriptionLand;
    public final TextView loadingStateText;
    public final ImageView btn_lock;
    public final ImageView btn_unlock;
    public final ImageView btn_aspect_ratio;
    public final ImageView btn_forward;
    public final ImageView btn_rewind;
    public final ImageView btn_cast;
    public final ImageView btn_next_channel;
    public final ImageView btn_prev_channel;
    public final LinearLayout btn_playback_speed;
    public final TextView textview_speed;
    public final LinearLayout btn_save;
    public final ImageView btn_save_icon;
    public final ImageView nextEpisodeButton;
    public final ImageView imageview_playlist;
    public final View tutorialOverlay;

    // TV remote buttons
    public final ImageView tvBtnPlayPause;
    public final ImageView tvBtnRewind;
    public final ImageView tvBtnForward;
    public final ImageView tvBtnCc;
    public final ImageView tvBtnSettings;
    public final ImageView tvBtnSave;
    public final ImageView tvBtnPlaylist;
    public final ImageView tvBtnNextEpisode;

    // Live TV: embedded lists and the interstitial
    public final RecyclerView recyclerview_categories;
    public final RecyclerView recyclerview_channels;
    public final LottieAnimationView lottie_playlist_loading;
    public final FrameLayout liveAdOverlay;
    public final WebView liveAdWebView;
    public final TextView liveAdCountdown;

    // VOD info below the player (portrait)
    public final TabLayout tab_layout;
    public final ViewPager2 view_pager;
    public final View vod_info_container;
    public final ImageView imageview_poster;
    public final LinearLayout primaryInfoRow;
    public final TextView sheetYear;
    public final TextView sheetRating;
    public final TextView sheetRuntime;
    public final TextView sheetGenre;
    public final TextView story_title;
    public final TextView textview_story;
    public final LinearLayout cast_section;
    public final RecyclerView recycler_view_actors;
    public final LinearLayout similar_section;
    public final RecyclerView recycler_view_similar;
    public final LinearLayout tv_only_section;
    public final TextView seasons_title;
    public final RecyclerView recycler_view_seasons;
    public final LinearLayout linear_save;
    public final ImageView imageview_save_icon;
    public final TextView textview_save_text;
    public final LinearLayout linear_trailer;
    public final LinearLayout linear_download_option;
    public final ImageView download_button_icon;
    public final TextView download_button_text;
    public final FrameLayout coming_soon_overlay;
    public final ImageView coming_soon_image;

    /**
     * Only setFullscreen writes this, so it reflects the last request made through this class
     * rather than the device's current orientation.
     */
    private boolean isFullscreen = false;

    /**
     * Lookups through playerView search only the player's own view tree, while activity lookups
     * search the whole content view. playerView is dereferenced without a check, so the layout
     * must contain R.id.player_view.
     */
    public PlayerUiController(Activity activity) {
        this.activity = activity;

        // --- Look up all views ---
        this.playerView = activity.findViewById(R.id.player_view);
        this.loadingView = activity.findViewById(R.id.Loading);
        this.errorLayout = activity.findViewById(R.id.Linear_error);
        this.playerContainer = activity.findViewById(R.id.player_container);
        this.mediaTitlePort = activity.findViewById(R.id.textview_mediatitle_port);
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
        // Both indicators reuse the id indicator_text, so each text is looked up inside its own
        // container. A search from the activity would return the first match for both.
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

        // The controller is inflated inside playerView, so the activity finds its views too.
        this.BtnSubtitleSound = this.subtitleButton;
        this.topControls = activity.findViewById(R.id.top_controls);
        this.timeContainer = activity.findViewById(R.id.time_container);
        this.bottomActionButtons = activity.findViewById(R.id.bottom_action_buttons);
        this.mediaDescriptionLand = activity.findViewById(R.id.textview_mediadescription_land);
        this.loadingStateText = activity.findViewById(R.id.textview_loading_state);
        this.btn_lock = activity.findViewById(R.id.btn_lock);
        this.btn_unlock = activity.findViewById(R.id.btn_unlock);
        this.btn_aspect_ratio = activity.findViewById(R.id.btn_aspect_ratio);
        this.btn_forward = activity.findViewById(R.id.btn_forward);
        this.btn_rewind = activity.findViewById(R.id.btn_rewind);
        this.btn_cast = activity.findViewById(R.id.btn_cast);
        this.btn_next_channel = activity.findViewById(R.id.btn_next_channel);
        this.btn_prev_channel = activity.findViewById(R.id.btn_prev_channel);
        this.btn_playback_speed = activity.findViewById(R.id.btn_playback_speed);
        this.textview_speed = activity.findViewById(R.id.textview_speed);
        this.btn_save = activity.findViewById(R.id.btn_save);
        this.btn_save_icon = activity.findViewById(R.id.btn_save_icon);
        this.nextEpisodeButton = activity.findViewById(R.id.imageview_next_episode);
        this.imageview_playlist = activity.findViewById(R.id.imageview_playlist);
        this.tutorialOverlay = activity.findViewById(R.id.tutorial_overlay);

        this.tvBtnPlayPause = activity.findViewById(R.id.tv_btn_playpause);
        this.tvBtnRewind = activity.findViewById(R.id.tv_btn_rewind);
        this.tvBtnForward = activity.findViewById(R.id.tv_btn_forward);
        this.tvBtnCc = activity.findViewById(R.id.tv_btn_cc);
        this.tvBtnSettings = activity.findViewById(R.id.tv_btn_settings);
        this.tvBtnSave = activity.findViewById(R.id.tv_btn_save);
        this.tvBtnPlaylist = activity.findViewById(R.id.tv_btn_playlist);
        this.tvBtnNextEpisode = activity.findViewById(R.id.tv_btn_next_episode);

        this.recyclerview_categories = activity.findViewById(R.id.recyclerview_categories);
        this.recyclerview_channels = activity.findViewById(R.id.recyclerview_channels);
        this.lottie_playlist_loading = activity.findViewById(R.id.lottie_playlist_loading);
        this.liveAdOverlay = activity.findViewById(R.id.live_ad_overlay);
        this.liveAdWebView = activity.findViewById(R.id.live_ad_webview);
        this.liveAdCountdown = activity.findViewById(R.id.live_ad_countdown);

        this.tab_layout = activity.findViewById(R.id.tab_layout);
        this.view_pager = activity.findViewById(R.id.view_pager);
        this.vod_info_container = activity.findViewById(R.id.vod_info_container);
        this.imageview_poster = activity.findViewById(R.id.imageview_poster);
        this.primaryInfoRow = activity.findViewById(R.id.primary_info_row);
        this.sheetYear = activity.findViewById(R.id.sheet_year);
        this.sheetRating = activity.findViewById(R.id.sheet_rating);
        this.sheetRuntime = activity.findViewById(R.id.sheet_runtime);
        this.sheetGenre = activity.findViewById(R.id.sheet_genre);
        this.story_title = activity.findViewById(R.id.story_title);
        this.textview_story = activity.findViewById(R.id.textview_story);
        this.cast_section = activity.findViewById(R.id.cast_section);
        this.recycler_view_actors = activity.findViewById(R.id.recycler_view_actors);
        this.similar_section = activity.findViewById(R.id.similar_section);
        this.recycler_view_similar = activity.findViewById(R.id.recycler_view_similar);
        this.tv_only_section = activity.findViewById(R.id.tv_only_section);
        this.seasons_title = activity.findViewById(R.id.seasons_title);
        this.recycler_view_seasons = activity.findViewById(R.id.recycler_view_seasons);
        this.linear_save = activity.findViewById(R.id.linear_save);
        this.imageview_save_icon = activity.findViewById(R.id.imageview_save_icon);
        this.textview_save_text = activity.findViewById(R.id.textview_save_text);
        this.linear_trailer = activity.findViewById(R.id.linear_trailer);
        this.linear_download_option = activity.findViewById(R.id.linear_download_option);
        this.download_button_icon = activity.findViewById(R.id.download_button_icon);
        this.download_button_text = activity.findViewById(R.id.download_button_text);
        this.coming_soon_overlay = activity.findViewById(R.id.coming_soon_overlay);
        this.coming_soon_image = activity.findViewById(R.id.coming_soon_image);

        setupInitialVisibility();
    }

    private void setupInitialVisibility() {
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);
        // Stops PlayerView from showing its controller by itself when playback starts, ends or
        // fails, so the controls appear only on request.
        if (playerView != null) playerView.setControllerAutoShow(false);
    }

    /**
     * The play button is made INVISIBLE rather than GONE, so it keeps its space and nearby
     * controls do not shift. Starting a load hides any error panel, but finishing one leaves the
     * error state as it is.
     */
    public void showLoading(boolean isLoading) {
        if (loadingView != null) {
            loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (playPauseButton != null) {
            // Hide the play button while loading, show it when done
            playPauseButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        }
        if (isLoading && errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the message as a long toast, stops loading and swaps the player for the error panel.
     * hideError reverses the last two steps but not the loading state.
     */
    public void showError(String message) {
        if(activity == null) return;
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        showLoading(false);
        if (playerView != null) playerView.setVisibility(View.GONE);
        if (errorLayout != null) errorLayout.setVisibility(View.VISIBLE);
    }
    public void hideLoading() {
        showLoading(false);
        // Passing an empty string hides the status line through the empty check in
        // setLoadingStateText.
        setLoadingStateText("");
    }

    /**
     * The status line under the loading animation, e.g. "Loading servers…". Empty text hides it.
     */
    public void setLoadingStateText(String text) {
        if (loadingStateText == null) return;
        loadingStateText.setText(text);
        // Null and empty both count as no text, and GONE makes the line take no space.
        loadingStateText.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A download plays from the cache: there are no servers to pick, no episodes list and nothing
     * to cast.
     */
    public void setOfflineMode(boolean offline) {
        // Both the touch and TV variants of each button are set, so either input mode matches. A
        // later updateUiForStreamType call sets the playlist buttons again and can bring them back
        // after this hid them.
        int visibility = offline ? View.GONE : View.VISIBLE;
        if (serverButton != null) serverButton.setVisibility(visibility);
        if (serverButtonTv != null) serverButtonTv.setVisibility(visibility);
        if (imageview_playlist != null) imageview_playlist.setVisibility(visibility);
        if (tvBtnPlaylist != null) tvBtnPlaylist.setVisibility(visibility);
        if (btn_cast != null) btn_cast.setVisibility(visibility);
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
        // Each label goes through formatTime on its own, so a position under an hour reads as
        // mm:ss while a total over an hour reads as hh:mm:ss.
        if (currentTime != null) currentTime.setText(formatTime(currentMs));
        if (totalTime != null) totalTime.setText(formatTime(totalMs));
    }

    public void setTitles(String title) {
        if (mediaTitlePort != null) mediaTitlePort.setText(title);
        if (mediaTitleLand != null) mediaTitleLand.setText(title);
    }

    public void toggleFullscreen() {
        // Flips the stored flag rather than reading the current orientation.
        setFullscreen(!isFullscreen);
    }

    /**
     * The flag is stored first, so isFullscreen already returns the new state while the window and
     * layout change.
     */
    public void setFullscreen(boolean fullscreen) {
        this.isFullscreen = fullscreen;
        if (fullscreen) {
            // Letting the window draw behind the system bars before hiding them means the video is
            // not inset by bar space. The landscape request comes only after the layout is
            // resized.
            WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
            hideSystemUI();
            updateUiForFullscreen();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), true);
            showSystemUI();
            updateUiForPortrait();
            // UNSPECIFIED hands orientation back to the system rather than forcing portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * For live streams the clock, description and subtitle button are hidden and the live row and
     * icon are shown; otherwise these swap back. The description is hidden only for audio.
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
            if (subtitleButton != null) subtitleButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Episode controls belong to regular shows only, channel zapping to live streams only; movies,
     * ready streams and drama episodes get neither.
     */
    public void updateUiForStreamType(boolean isLive, boolean isMovie, boolean isReadyVod, boolean isLazyDramaVod) {
        // isMediaAudio is passed as false, so this path always shows the description for non-live
        // streams. Example: isLive false with all three VOD flags false counts as episodic, so the
        // next-episode and playlist buttons show and the channel buttons hide. isLive true shows
        // the playlist and channel buttons but hides next-episode.
        updateUiForStreamType(isLive, false);
        boolean hasEpisodes = !isLive && !isMovie && !isReadyVod && !isLazyDramaVod;
        int episodeVisibility = hasEpisodes ? View.VISIBLE : View.GONE;
        int channelVisibility = isLive ? View.VISIBLE : View.GONE;
        if (nextEpisodeButton != null) nextEpisodeButton.setVisibility(episodeVisibility);
        if (tvBtnNextEpisode != null) tvBtnNextEpisode.setVisibility(episodeVisibility);
        // The playlist buttons show for episodic shows and for live streams alike; a movie, ready
        // stream or drama episode hides them.
        if (imageview_playlist != null) imageview_playlist.setVisibility(hasEpisodes || isLive ? View.VISIBLE : View.GONE);
        if (tvBtnPlaylist != null) tvBtnPlaylist.setVisibility(hasEpisodes || isLive ? View.VISIBLE : View.GONE);
        if (btn_next_channel != null) btn_next_channel.setVisibility(channelVisibility);
        if (btn_prev_channel != null) btn_prev_channel.setVisibility(channelVisibility);
    }

    private void updateUiForFullscreen() {
        if (mediaTitleLand != null) mediaTitleLand.setVisibility(View.VISIBLE);
        // playerContainer is not null-checked and its params are cast to
        // ConstraintLayout.LayoutParams. The container must therefore exist and be a direct child
        // of a ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playerContainer.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Setting the params back is what applies the changed size and requests a new layout;
        // changing the fields alone does not.
        playerContainer.setLayoutParams(layoutParams);
        if (mediaDetails != null) mediaDetails.setVisibility(View.GONE);
        if (rotateButton != null) rotateButton.setImageResource(R.drawable.ic_exit_fullscreen);
    }

    private void updateUiForPortrait() {
        if (mediaTitleLand != null) mediaTitleLand.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playerContainer.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // A height of 0 means match constraints in ConstraintLayout, so the 16:9 ratio derives
        // height from width. For example, a container 1080 pixels wide gets about 608 pixels of
        // height.
        layoutParams.height = 0;
        layoutParams.dimensionRatio = "16:9";
        playerContainer.setLayoutParams(layoutParams);
        if (mediaDetails != null) mediaDetails.setVisibility(View.VISIBLE);
        if (rotateButton != null) rotateButton.setImageResource(R.drawable.ic_fullscreen);
    }

    private void hideSystemUI() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // A null controller leaves the bars as they are.
        if (controller == null) return;

        controller.hide(WindowInsetsCompat.Type.systemBars());
        // With this behaviour a swipe from the edge shows the bars briefly over the video, and
        // they hide again without leaving fullscreen.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void showSystemUI() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        if (controller != null) {
            // Only shows the bars; the swipe behaviour set when hiding them is left in place.
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }
    private String formatTime(long millis) {
        // Integer division drops the sub-second part, and the modulos keep minutes and seconds
        // under 60. For example 3,725,000 ms is 3,725 s, or 1 h 2 min 5 s, which gives "01:02:05",
        // while 95,000 ms gives "01:35". Locale.US keeps Western digits whatever the device
        // language.
        long totalSeconds = millis / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return (hours > 0) ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public void updatePlayPauseIcon(boolean isPlaying) {
        if (playPauseButton != null) {
            // While playing, the button shows pause, so the icon names the action a tap would
            // take.
            int iconRes = isPlaying ? R.drawable.player_pause : R.drawable.player_play;
            playPauseButton.setImageResource(iconRes);
        }
    }

    public boolean isFullscreen() {
        return isFullscreen;
    }
}
