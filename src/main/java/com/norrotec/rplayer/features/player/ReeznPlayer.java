/*
 * Runs playback of live channels, on-demand movies and episodes, and downloaded items in one
 * activity, built from a UI controller, two view models for preferences and subtitles, a server
 * helper that resolves sources, and a player controller that drives the ExoPlayer instance.
 * onCreate reads the launch intent to set the live, movie and drama flags and builds the helpers.
 * It then looks up watch history on a worker thread and posts onIntentReady back, which routes to
 * offline, live or server-backed playback and installs listeners and LiveData observers. Menus and
 * playlists are added as fragments into one menu container, and user choices come back through
 * view model values whose observers apply them to the player. Fields such as MediaTitle,
 * currentSeason, currentEpisode and channelId are shared with short-lived worker threads for
 * history, favorites and channel stepping, so the order in which they are written matters.
 */
package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.media3.ui.TimeBar;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ironsource.mediationsdk.IronSource;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.VodInfoViewModel;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.extractors.HDboxExtractor;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.home.LiveTvAdapter;
import com.norrotec.rplayer.features.season.SeasonsViewModel;
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.LanguagesUtil;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.helpers.UniversalImageListener;
import com.norrotec.rplayer.models.AppConfig;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.Episode;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.SubtitleInfo;
import com.norrotec.rplayer.models.TvShow;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;


public class ReeznPlayer extends AppCompatActivity {
    /**
     * Still image of the current episode, set from the season data in updateNextEpisodeButton or
     * from playNewEpisode. saveWatchProgress uses it as the history poster for series episodes and
     * falls back to fetchedPosterUrl when it is null or empty.
     */
    private String fetchedEpisodeStillUrl;
    /**
     * Created in onCreate and again in setupListeners on non-TV devices and null on TV, where no
     * touch listener is installed, so onPlayerTouch only runs while it is set.
     */
    private GestureDetector gestureDetector;

    /**
     * Step for every seek button here, the same as the key increment that bindViews gives the time
     * bar, so keys and buttons move the same distance.
     */
    private static final long SEEK_TIME_MS = 10000;
    /**
     * Main-thread handler through which worker threads in this class post their results; onDestroy
     * clears all of its callbacks so posted work does not run after teardown.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SubtitleInfo> cachedSubtitles = null;
    /**
     * Holds only the pending fast-forward runnable scheduled on ACTION_DOWN; it is cancelled on
     * move, up, cancel and in onDestroy.
     */
    private final Handler longPressHandler = new Handler(Looper.getMainLooper());
    private final RequestListener<Drawable> universalImageListener = new UniversalImageListener();
    /**
     * True between shrinkPlayerView and expandPlayerView. While set, a tap on the player pops the
     * back stack instead of handling gestures, and updateEmbeddedUIState hides the embedded lists.
     */
    public boolean isMiniPlayer = false;
    /**
     * MediaTitle is the key for saved favorites and the name matched when stepping channels; for
     * regular series it takes the form "Title S2E5" set in updateMediaTitlesAndDescription.
     */
    String channelCategory, MediaTitle, masterUrl;
    /**
     * currentMediaUrl is the last URL handed to the player and the one a cast session loads;
     * channelId lets playNewChannel skip a request for the channel already playing.
     */
    private String currentMediaUrl, channelId, channelLogo;
    private String currentMediaTitle;
    /**
     * Owns every view reference; it must exist before setupViewModels and the helpers, which all
     * take it in their constructors.
     */
    PlayerUiController ui;
    private CastContext castContext;
    private CastSession castSession;
    /**
     * Added to the cast session manager in onResume and removed in onPause, so cast events only
     * arrive while the activity is in the foreground.
     */
    private SessionManagerListener<CastSession> sessionManagerListener;

    private PlayerPreferencesViewModel prefsViewModel;
    private PlayerSubtitleViewModel subtitleViewModel;
    private SeasonsViewModel seasonsViewModel;
    private DefaultTimeBar timeBar;
    /**
     * Position of the last history write. Starting at -1 lets the first save through;
     * saveWatchProgress then skips any save within 10 seconds of it.
     */
    private long lastSavedPos = -1;
    /**
     * Captured by enterPiPMode and restored by onPictureInPictureModeChanged when the window
     * leaves picture-in-picture.
     */
    private boolean wasFullscreenBeforePip = false;
    /**
     * Number of live channels that reached the ready state. The player listener shows a live ad
     * when it is a multiple of 7, for example on the 7th and 14th channel.
     */
    private int successfulChannelPlays = 0;
    /**
     * Cleared by playNewChannel so each channel adds to successfulChannelPlays at most once, even
     * if it rebuffers and becomes ready again.
     */
    private boolean hasCountedCurrentChannel = false;
    /**
     * Mirrors the premium LiveData through onPremiumStatusChanged and stays false until that first
     * value arrives.
     */
    private boolean isUserPremium = false;
    /**
     * Font loaded from assets in onCreate; null when loading failed.
     */
    private Typeface customSubtitleTypeface;
    /**
     * Lock set on the main thread by playNextChannel or playPreviousChannel before a worker thread
     * searches the list. playNewChannel releases it, as do the search methods when the current
     * channel is not found, so repeated presses cannot start parallel searches.
     */
    private boolean isSwitchingChannel = false;
    /**
     * Last known saved state of the current channel; updateFavoriteUi pushes it into the
     * preferences view model, whose observer changes the bookmark icons.
     */
    private boolean isChannelSaved = false;

    // Gesture Helper and Controller
    private PlayerController playerController;
    /**
     * Resolves servers and sources from the intent extras and reports back through the
     * ServerCallback built in onCreate.
     */
    private PlayerServerHelper serverHelper;
    /**
     * Only created on non-TV devices; on TV, details load through vodInfoViewModel directly.
     */
    private PlayerVodInfoHelper vodInfoHelper;

    /**
     * Countdown for the live ad overlay; showLiveTvAd cancels any earlier one before starting a
     * new one, and onDestroy cancels it.
     */
    private CountDownTimer adCountDownTimer;

    /**
     * Null on TV devices; PlayerController receives whichever value was set here.
     */
    private PlayerGestureHelper gestureHelper;
    /**
     * Distance in pixels a finger may travel after ACTION_DOWN before the press counts as a drag
     * and the pending fast-forward is cancelled.
     */
    private int touchSlop;
    /**
     * Point of the last ACTION_DOWN, compared with each ACTION_MOVE against touchSlop.
     */
    private float touchDownX, touchDownY;

    private VodInfoViewModel vodInfoViewModel;
    private PlayerAdHelper adHelper;
    /**
     * Set by onMovieLoaded or onTvShowLoaded and carried into the intent on episode changes and
     * into history entries.
     */
    private String fetchedImdbId;
    /**
     * Show or movie title without any SxxEyy suffix; onCreate strips that suffix for series, and
     * updateMediaTitlesAndDescription builds the displayed titles from it.
     */
    private String baseShowTitle;
    private String currentSeason;
    private String currentEpisode;
    /**
     * Set when MediaType is "LazyDramaVod". Such items are handled like movies for titles, history
     * season fields and the next-episode button.
     */
    private boolean isLazyDramaVod = false;
    private String fetchedPosterUrl;
    private boolean isLive = false;
    private boolean isMovie = false;
    /**
     * Runnable posted on each ACTION_DOWN; a new instance replaces the last one, so
     * removeCallbacks always targets the latest press.
     */
    private Runnable fastForwardRunnable;
    private boolean isFastForwarding = false;
    /**
     * Speed in effect before a long press, restored when the press ends; it comes from the view
     * model, so a fast-forward never changes the stored speed.
     */
    private float originalSpeed = 1.0f;

    /**
     * Read from the intent in onIntentReady; when true, content waits until the warning dialog is
     * confirmed.
     */
    private boolean isChannelAdult = false;

    /**
     * Decided once in onCreate by isTvDevice. It gates touch gestures, casting, the tutorial, the
     * tabs, the playlist style and back-button behaviour.
     */
    boolean isTv = false;

    /**
     * Adapters for the embedded live lists on phones; EmbeddedPlaylistCallback creates the
     * category adapter and playNewChannel updates both selections.
     */
    CategoryAdapter embeddedCategoryAdapter;
    LiveTvAdapter embeddedLiveTvAdapter;
    /**
     * True until the first onResume finishes, so the controller is not forced on screen when the
     * player first opens.
     */
    private boolean isInitialResume = true;
    /**
     * At most one observer is registered: showFloatingSyncControls removes the old one before
     * adding a new one and dismissSyncOverlay removes it on close.
     */
    private Observer<Long> syncOffsetObserver;

    /**
     * Builds the UI controller, which every later setup step reads, and gives the time bar a
     * 10-second key step when the layout contains one.
     */
    private void bindViews() {
        ui = new PlayerUiController(this);
        timeBar = ui.playerView.findViewById(R.id.exo_progress);

        if (timeBar != null)
            timeBar.setKeyTimeIncrement(10000);
    }

    /**
     * Shows the overlay until the user taps it once: the seen flag is written only on that tap, so
     * leaving without tapping shows it again next time. It is not shown on TV or when the player
     * is already fullscreen.
     */
    final void checkAndShowTutorial() {
        if (isTv) return; // Skip tutorial on TV

        // Same preferences file that hideTutorialOverlay writes the flag into, passed along so the
        // tap handler writes the same file.
        SharedPreferences prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        boolean hasSeenTutorial = prefs.getBoolean("has_seen_player_tutorial", false);

        if (!hasSeenTutorial && !this.ui.isFullscreen()) {
            if (ui.tutorialOverlay != null) {
                ui.tutorialOverlay.setVisibility(View.VISIBLE);

                // Dismiss on tap
                ui.tutorialOverlay.setOnClickListener(v -> hideTutorialOverlay(prefs, v));
            }
        }
    }

    /**
     * Decides whether the save and report buttons appear: only for live playback with a non-empty
     * channel id and a master URL other than the "readyTV" value. When they appear, the saved
     * state is read from the favorites file on a new thread and posted back through
     * loadFavoriteStatus.
     */
    private void checkFavoriteStatus() {
        if (isLive && channelId != null && !channelId.isEmpty()) {
            // check just if the BTN need to be visible or hidden
            if (!"readyTV".equals(masterUrl)) {
                // The two button flags go through the view model, whose observers change the
                // visibility of the buttons.
                if (prefsViewModel != null) {
                    prefsViewModel.setShowSaveButton(true);
                }
                if (prefsViewModel != null) {
                    prefsViewModel.setShowReportButton(true);
                }
                // Reading the favorites file happens off the main thread; the result is applied
                // later, so the icon can briefly show the default state.
                new Thread(this::loadFavoriteStatus).start();
                return;
            }
        }
        if (prefsViewModel != null) {
            prefsViewModel.setShowSaveButton(false);
        }
        if (prefsViewModel != null) {
            prefsViewModel.setShowReportButton(false);
        }
    }

    /**
     * Chooses the first layout. TV always starts fullscreen; otherwise the StartFullscreen extra
     * wins, and without it the current physical orientation decides, landscape meaning fullscreen.
     */
    private void checkInitialOrientation() {
        if (isTv) {
            this.ui.setFullscreen(true);
            return;
        }
        // Priority 1: Check the explicit "StartFullscreen" flag
        boolean startFullscreenFlag = getIntent().getBooleanExtra("StartFullscreen", false);
        // Launches that ask for fullscreen are also treated specially by onBackPressed and
        // onConfigurationChanged, which leave such launches alone.
        if (startFullscreenFlag) {
            this.ui.setFullscreen(true);
            return;
        }
        // Priority 2: Check physical orientation for context-based launches
        int orientation = getResources().getConfiguration().orientation;
        // Later rotations are followed by onConfigurationChanged, so this only sets the starting
        // state.
        this.ui.setFullscreen(orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Walks the cache depth first and deletes subtitle, JSON, playlist and temp files while
     * keeping processed_fast_cache.json and anything else. Because children are handled before the
     * emptiness check, a folder that held only deletable files is removed in the same pass; a
     * folder that also holds, say, keep.bin stays.
     */
    private void cleanDirectoryRecursively(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a directory or cannot be read, which ends
        // this branch without error.
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                cleanDirectoryRecursively(file);
                // Delete the subdirectory only if it is now completely empty
                File[] subFiles = file.listFiles();
                // A subdirectory is removed only once nothing is left in it, so folders holding
                // other kinds of files are kept.
                if (subFiles != null && subFiles.length == 0) {
                    file.delete();
                }
            } else {
                // Lower-cased with the root locale so "EN.SRT" matches ".srt" whatever the device
                // language is.
                String name = file.getName().toLowerCase(Locale.ROOT);

                // Deletes all known subtitle formats, raw JSON cache data, temp files,
                // and any lingering streaming playlists (.m3u).
                // "processed_fast_cache.json" is kept.
                if (!name.equals("processed_fast_cache.json") &&
                        (name.endsWith(".srt") || name.endsWith(".vtt") ||
                                name.endsWith(".ssa") || name.endsWith(".ass") ||
                                name.endsWith(".json") || name.endsWith(".m3u") ||
                                name.endsWith(".tmp"))) {

                    // The result of delete is not checked; a file that cannot be deleted stays and
                    // is tried again on the next launch.
                    file.delete();
                }
            }
        }
    }

    /**
     * Styles the subtitle view from the current color and size in the subtitle view model and the
     * custom-font preference, which defaults to on. onResume loads color and size from preferences
     * into the view model before calling this, and the color and size observers call it again on
     * each change.
     */
    private void customizeSubtitleView(SubtitleView subtitleView) {
        if (subtitleView == null) return;

        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);

        // 1. Load values (defaulting to standard)
        String colorHex = subtitleViewModel.getSubtitleColor().getValue();
        float sizeFraction = subtitleViewModel.getSubtitleSize().getValue();
        // The custom-font flag is read from preferences directly, not from a view model, so a
        // change made elsewhere only applies on the next call.
        boolean useCustomFont = prefs.getBoolean("custom_subtitle_font", true);

        // 2. Parse Color
        int foregroundColor = Color.WHITE;
        // Any value Color.parseColor rejects, including null, is caught and leaves the text white.
        try {
            foregroundColor = Color.parseColor(colorHex);
        } catch (Exception ignored) {
        }

        // With the custom font off or failed to load, the caption style uses the platform default
        // face. The 2 passed below as edge type is CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, drawn
        // in black, which keeps text readable with both background and window transparent.
        Typeface typefaceToUse = useCustomFont ? customSubtitleTypeface : Typeface.DEFAULT;

        // 3. Apply Changes
        subtitleView.setStyle(new CaptionStyleCompat(
                foregroundColor,
                Color.TRANSPARENT,              // backgroundColor: 0 for no background box
                Color.TRANSPARENT,              // windowColor: None
                2,                              // edgeType
                Color.BLACK,                    // edgeColor: Black
                typefaceToUse
        ));

        // The size is a fraction of the view height; the 0.055 default set in onResume gives text
        // about 5.5% of the player height, for example 33 px in a 600 px tall player.
        subtitleView.setFractionalTextSize(sizeFraction);
        subtitleView.setBottomPaddingFraction(0.08f); // Keeps it safely above the bottom edge
    }

    /**
     * Enters picture-in-picture with a 16:9 window. The fullscreen state is recorded first so it
     * can be restored on return. Devices below API 26 or without the system feature get a toast
     * instead.
     */
    private void enterPiPMode() {
        this.wasFullscreenBeforePip = this.ui.isFullscreen();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                try {
                    Rational ratio = new Rational(16, 9);
                    PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio(ratio).build();
                    // The controller is turned off because its buttons cannot be used in the small
                    // window; onPictureInPictureModeChanged turns it back on.
                    ui.playerView.setUseController(false);
                    if (playerController != null && playerController.getPlayer() != null) {
                        ExoPlayer player = playerController.getPlayer();
                        // Playback is forced on so the video keeps running in the window even if
                        // it was paused.
                        player.setPlayWhenReady(true);
                    }
                    // The system can refuse the request, for example while the activity is not in
                    // a resumed state, which raises the IllegalStateException handled below.
                    enterPictureInPictureMode(params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.pip_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.pip_not_supported), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.pip_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cleans the cache on a new thread so large directories do not block onCreate.
     */
    private void forceDeleteCacheFiles() {
        new Thread(this::deleteCacheFilesInBackground).start();
    }

    /**
     * Converts milliseconds into clock text. Example: 3,930,000 ms gives 1 hour, 5 minutes, 30
     * seconds and "01:05:30"; 330,000 ms has no hours and gives "05:30". Hours are not wrapped, so
     * 100 hours prints "100:00:00".
     */
    private String formatTime(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;
        long hours = millis / (1000 * 60 * 60);

        // Hours are only shown once they are non-zero, so short items keep the two-part form.
        if (hours > 0) {
            // Format: 01:05:30
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            // Format: 05:30
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Builds the menu label for a video track from its height and bitrate. prepareQualityData also
     * uses the label to remove duplicates, so two tracks with the same height and bitrate collapse
     * into one entry.
     */
    String getFriendlyQualityName(Context context, Format format) {
        // The tier is chosen from the track height, not its width.
        int w = format.height;
        String mainResolution;

        // CATEGORIZE HEIGHTS INTO CINEMATIC TIERS
        if (context == null) {
            // Without a context no string resources can be read, so the label is just the height,
            // for example "720p".
            mainResolution = w + "p";
        } else if (w >= 2000) {
            mainResolution = context.getString(R.string.quality_4k_uhd);
        } else if (w == 1080) {
            mainResolution = context.getString(R.string.quality_1080p_fhd);
        } else if (w == 720) {
            mainResolution = context.getString(R.string.quality_720p_hd);
        } else if (w == 480) {
            mainResolution = context.getString(R.string.quality_480p_sd);
        } else if (w == 360) {
            mainResolution = context.getString(R.string.quality_360p_low);
        } else if (w == 240) {
            mainResolution = context.getString(R.string.quality_240p);
        } else {
            // The Fallback Engine (38p, or anything completely un-standard)
            try {
                // The custom label formats the height into the string resource; if that formatting
                // fails, the plain height is used instead.
                mainResolution = context.getString(R.string.quality_custom, w);
            } catch (Exception e) {
                mainResolution = w + "p"; // Safety net so app NEVER crashes here
            }
        }

        // 2. ATTACH BITRATE IF AVAILABLE (e.g., " (5.2 Mbps)")
        if (format.bitrate > 0) {
            // The bitrate is divided by 1,000,000 to get Mbps. For example, 5,200,000 gives
            // "5.2 Mbps" and 12,000,000 gives "12 Mbps". Values of 10 and above drop the decimal.
            float mbps = (float) format.bitrate / 1000000f;
            String formattedBitrate;
            if (mbps < 10) {
                formattedBitrate = String.format(Locale.US, "%.1f Mbps", mbps);
            } else {
                formattedBitrate = String.format(Locale.US, "%.0f Mbps", mbps);
            }
            return mainResolution + " (" + formattedBitrate + ")";
        }

        return mainResolution;
    }

    /**
     * Plays a finished download: finds the completed download whose request id equals the
     * contentId extra, collects subtitle files stored for it, publishes them and an initial
     * language to the subtitle view model, and then starts playback from position 0.
     */
    private void initializeOfflinePlayback(Intent intent) {
        this.ui.setOfflineMode(true);
        ui.hideLoading();
        if (ui.liveContainer != null)
            ui.liveContainer.setVisibility(View.GONE);

        // Without a contentId there is nothing to look up, so the method stops after a toast and
        // the player stays empty.
        String contentId = intent.getStringExtra("contentId");

        if (contentId == null) {
            Toast.makeText(this, "No content ID provided for offline playback.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Find the download using Java Streams
        Download de = DownloadTracker.getInstance(this).getDownloads().stream()
                .filter(d -> matchesDownloadedContent(contentId, d))
                .findFirst()
                .orElse(null);

        // Downloads that exist but are not completed are filtered out by matchesDownloadedContent,
        // so they end up here as well.
        if (de == null) {
            Toast.makeText(this, getString(R.string.error_no_downloaded_video), Toast.LENGTH_SHORT).show();
            return;
        }

        // The request's URI is the media source; currentMediaUrl is set so casting can use it.
        DownloadRequest downloadRequest = de.request;
        currentMediaUrl = downloadRequest.uri.toString();
        currentMediaTitle = this.MediaTitle;
        // The request's mimeType field is read as a JSON subtitle description and passed unchanged
        // to playOffline.
        final String complexSubtitleJson = downloadRequest.mimeType;

        // --- ROBUST SUBTITLE SCANNING ---
        List<SubtitleInfo> finalList = new ArrayList<>();
        // Subtitle files for each item live under the app's external files directory, in
        // Subtitles/<contentId>.
        File baseDir = new File(getExternalFilesDir(null), "Subtitles");
        // The id is URI-encoded so characters such as '/' cannot create extra path levels.
        File mediaRootDir = new File(baseDir, Uri.encode(contentId));

        if (mediaRootDir.exists() && mediaRootDir.isDirectory()) {
            // The filter accepts .srt, .vtt, .ssa and .ass names in any letter case.
            File[] files = mediaRootDir.listFiles(ReeznPlayer::isSubtitleFile);

            if (files != null) {
                for (File f : files) {
                    try {
                        Uri uri = Uri.fromFile(f);
                        String fName = f.getName();
                        // Names are read as "<code> <label>.<ext>": "en.vtt" gives code "en" and
                        // an empty label. Names without a dot are skipped.
                        int dotIndex = fName.lastIndexOf('.');

                        if (dotIndex != -1) {
                            String nameOnly = fName.substring(0, dotIndex);
                            int firstSpace = nameOnly.indexOf(' ');

                            String langCode;
                            String remainingLabel;

                            // Only the first space splits code from label, so everything after it
                            // stays in the label.
                            if (firstSpace != -1) {
                                langCode = nameOnly.substring(0, firstSpace).trim();
                                remainingLabel = nameOnly.substring(firstSpace).trim();
                            } else {
                                langCode = nameOnly.trim();
                                remainingLabel = "";
                            }

                            // Resolve the language name for the code
                            String fullName = LanguagesUtil.getLanguageNameFromCode(getApplicationContext(), langCode);
                            // When the language helper knows no name for the code, the upper-cased
                            // code is shown, for example "XX".
                            if (fullName == null) fullName = langCode.toUpperCase(Locale.ROOT);

                            // Build final display name
                            String displayName = fullName + remainingLabel;
                            // Each local file becomes a subtitle entry with source "Local" and its
                            // file URI as the location.
                            finalList.add(new SubtitleInfo(langCode, displayName, uri.toString(), "Local"));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // The list must be published before selectInitialLanguage, which picks from it, and both
        // happen before playOffline so the choice applies from the first frame.
        subtitleViewModel.setAvailableSubtitles(finalList);

        // --- INITIAL SELECTION (Happens before playback starts) ---
        subtitleViewModel.selectInitialLanguage();

        // --- START PLAYBACK ---
        playerController.playOffline(downloadRequest, complexSubtitleJson, finalList, 0);
    }

    /**
     * Starts the right loading path. Live playback needs a master URL: if the launch carried one
     * it goes straight on, otherwise the app configuration is loaded first and onApiBaseResolved
     * builds the URL. VOD hands the intent to the server helper.
     */
    private void initializePlayerContent(Intent intent) {
        if (this.isLive) {
            String masterUrlString = this.masterUrl;
            // The URL is written back into the intent because openLiveTvPlaylistFragment and the
            // live setup read it from there.
            if (masterUrlString != null && !masterUrlString.isEmpty()) {
                intent.putExtra("MasterUrl", this.masterUrl);
                proceedWithLiveInitialization(intent);
            } else {
                // The callback may run off the main thread; onApiBaseResolved posts the rest back.
                AppConfigManager.getInstance(this).loadConfigurations(() -> {
                    onApiBaseResolved(intent);
                });
            }
        } else {
            // Keep loading UI visible ONLY for VOD (Movies/TV shows)
            String mediaType = intent.getStringExtra("MediaType");
            // Ready-made VOD types hide the spinner at once; other VOD keeps it until the detail
            // callbacks such as onMovieLoaded hide it.
            if ("LazyDramaVod".equals(mediaType) || "ReadyVod".equals(mediaType)) {
                ui.hideLoading();
            }
            // Reads title, season, episode, start position and ids from the intent extras, so
            // those must be set before this call.
            serverHelper.initializeFromIntent(intent);

            // Trigger the tutorial if needed
            checkAndShowTutorial();
        }
    }

    /**
     * Decides TV mode: a "tv" or "phone" override from settings wins; with "auto", a television UI
     * mode or the leanback feature means TV.
     */
    private boolean isTvDevice(Context context) {
        // 1. Check for user override from Settings
        SharedPreferences prefs = context.getSharedPreferences("user_data", MODE_PRIVATE);
        String uiMode = prefs.getString("device_type_override", "auto");

        // Any stored value other than these two behaves like "auto".
        if ("tv".equals(uiMode)) return true;
        if ("phone".equals(uiMode)) return false;

        // 2. "auto" logic
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // The UI mode service can be missing, in which case only the leanback feature decides.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Hides the overlay and records the seen flag with apply, which writes the file in the
     * background.
     */
    private void hideTutorialOverlay(SharedPreferences prefs, View v) {
        ui.tutorialOverlay.setVisibility(View.GONE);
        prefs.edit().putBoolean("has_seen_player_tutorial", true).apply();
    }

    /**
     * Runs on the main thread; the view model value it sets must not be set from a worker thread.
     */
    private void applyChannelSavedState(boolean isSaved) {
        isChannelSaved = isSaved;
        updateFavoriteUi();
    }

    /**
     * Runs on a worker thread. The favorites file is a JSON object keyed by channel name, so the
     * saved state is whether MediaTitle is a key; two channels with the same name share one state.
     */
    private void loadFavoriteStatus() {
        String prefsName = "reezn_favorites.json";
        String defaultJson = "{}";

        // The helper returns the stored text or the "{}" default; a null result leaves the map
        // null and the channel counts as not saved.
        String json = ExternalWatchlistHelper.loadWatchlist(this, prefsName, defaultJson);
        Gson gson = new Gson();

        java.lang.reflect.Type type = new TypeToken<HashMap<String, Map<String, Object>>>() {
        }.getType();
        Map<String, Map<String, Object>> watchlistMap = json != null ? gson.fromJson(json, type) : null;

        // The title is read here, off the main thread, so a channel switch during the read checks
        // the name current at that moment.
        boolean isSaved = watchlistMap != null && watchlistMap.containsKey(this.MediaTitle);

        // Posted back because applyChannelSavedState updates view model values, which must happen
        // on the main thread.
        mainHandler.post(() -> applyChannelSavedState(isSaved));
    }

    /**
     * Runs on the worker thread started by forceDeleteCacheFiles. Any exception during the walk is
     * caught, so a failed cleanup ends quietly and playback startup goes on.
     */
    private void deleteCacheFilesInBackground() {
        try {
            // Clean the app cache directory
            File cacheDir = getCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                cleanDirectoryRecursively(cacheDir);
            }
        } catch (Exception e) {
            String err = e.getMessage();
        }
    }

    /**
     * Both conditions must hold: a download with the right id that is queued, running or failed
     * does not match.
     */
    private static boolean matchesDownloadedContent(String contentId, Download d) {
        return d.request.id.equals(contentId) && d.state == Download.STATE_COMPLETED;
    }

    /**
     * Shaped as a FilenameFilter: f is the directory being listed and only the name is checked, in
     * any letter case.
     */
    private static boolean isSubtitleFile(File f, String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".srt") || n.endsWith(".vtt") || n.endsWith(".ssa") || n.endsWith(".ass");
    }

    /**
     * Main-thread step after the master URL is known; it runs the same live setup as a launch that
     * brought its own URL.
     */
    private void onLiveConfigLoaded(Intent intent) {
        proceedWithLiveInitialization(intent);
    }

    /**
     * Builds the live master URL from the API base. The endpoint name is appended directly, so the
     * base must end with a path separator. The URL is stored on the field and in the intent, then
     * the live setup is posted to the main thread.
     */
    private void onApiBaseResolved(Intent intent) {
        String resolved = DomainHelper.getApiBaseUrlNative() + "get_channels_db.php";

        this.masterUrl = resolved;
        intent.putExtra("MasterUrl", resolved);

        mainHandler.post(() -> onLiveConfigLoaded(intent));
    }

    /**
     * Taps on the channel already playing are ignored, matching names without regard to letter
     * case.
     */
    private void onEmbeddedChannelSelected(Channel channel) {
        if (MediaTitle != null && MediaTitle.equalsIgnoreCase(channel.getName()))
            return;
        playNewChannel(channel);
    }

    /**
     * Continue on the adult warning: closes the dialog and only then starts the content that
     * onIntentReady held back.
     */
    private void onResumeConfirmed(AlertDialog dialog, Intent intent, View v) {
        dialog.dismiss();
        initializePlayerContent(intent);
    }

    /**
     * Exit on the adult warning closes the player without loading anything.
     */
    private void onExitConfirmed(AlertDialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * Observer on the premium LiveData; the value is read when the live ad check runs in the
     * player listener.
     */
    private void onPremiumStatusChanged(Boolean isPremium) {
        isUserPremium = isPremium;
    }

    /**
     * Main-thread continuation after the history lookup, which may have filled in season, episode
     * and start position. It fills channel fields, refreshes titles and the next-episode button,
     * prepares subtitle defaults, starts one of the offline, ready-VOD, adult-gated or normal
     * paths, and only then installs listeners and observers.
     */
    private void onIntentReady(Intent intent, boolean skipWarning, AtomicReference<SharedPreferences> prefsRef) {
        channelId = intent.getStringExtra("ChannelId");
        channelCategory = intent.getStringExtra("CategoryName");
        channelLogo = intent.getStringExtra("Logo");

        // Titles and the next-episode button both read currentSeason and currentEpisode, so they
        // run after the history lookup has resolved them.
        updateMediaTitlesAndDescription();
        updateNextEpisodeButton();

        // For ready VOD the season value is shown as the description text in both orientations.
        if (skipWarning && currentSeason != null) {
            ui.mediaDescription.setText(currentSeason);
            ui.mediaDescription.setVisibility(View.VISIBLE);
            if (ui.mediaDescriptionLand != null) {
                ui.mediaDescriptionLand.setText(currentSeason);
                ui.mediaDescriptionLand.setVisibility(View.VISIBLE);
            }
        }

        // The reference is filled again so callers reading it see the same preferences file.
        SharedPreferences prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        prefsRef.set(prefs);

        // Subtitles stay off until a default language is chosen
        if (prefsRef.get().getString("default_subtitle_lang", null) == null) {
            // Without a saved default language subtitles start switched off, before any path below
            // can start playback.
            subtitleViewModel.setSubtitlesEnabled(false);
        }
        // The language suggested by the launch is handed to the view model first, so
        // selectInitialLanguage can prefer it when subtitles arrive.
        String preferredLangFromApi = intent.getStringExtra("PreferredSubLang");

        // Pass it to the ViewModel
        subtitleViewModel.setDefaultSubtitleLanguagePreference(preferredLangFromApi);

        // Offline playback skips the adult gate and the server helper.
        if ("offline".equals(intent.getStringExtra("MediaType"))) {
            initializeOfflinePlayback(intent);
        } else {
            // Ready VOD skips the adult check; its UI is set to non-live VOD first so it does not
            // stay in the hidden state while content starts.
            if (skipWarning) {
                // Set ui early so it doesn't stay in "Hidden" state
                ui.updateUiForStreamType(false, isMovie, true, isLazyDramaVod);
                initializePlayerContent(intent);
            } else {
                // With the flag set, playback waits for the dialog; it cannot be dismissed by
                // tapping outside or back, only by one of its two buttons.
                this.isChannelAdult = intent.getBooleanExtra("isChannelAdult", false);
                if (this.isChannelAdult) {
                    // Inflated with a null parent because AlertDialog supplies the container.
                    View dialogView = getLayoutInflater().inflate(R.layout.sheet_adult_warning, null);
                    AlertDialog adultWarningDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                            .setView(dialogView)
                            .setCancelable(false).create();

                    LinearLayout btnContinueContainer = dialogView.findViewById(R.id.btn_continue_container);
                    LinearLayout btnExitContainer = dialogView.findViewById(R.id.btn_exit_container);
                    TextView warningText = dialogView.findViewById(R.id.warning_text);
                    warningText.setText(getString(R.string.adult_content_warning_message));

                    // Continue passes the same intent on, so the content loads exactly as it would
                    // without the warning.
                    btnContinueContainer.setOnClickListener(v -> onResumeConfirmed(adultWarningDialog, intent, v));
                    btnExitContainer.setOnClickListener(v -> onExitConfirmed(adultWarningDialog, v));

                    adultWarningDialog.show();
                } else {
                    initializePlayerContent(intent);
                }
                // The stream-type UI is set right away, even while the warning dialog is still
                // open.
                ui.updateUiForStreamType(isLive, isMovie, false, isLazyDramaVod);
            }
        }
        // Listeners are installed after playback has been started; checkFavoriteStatus inside them
        // reads the channelId set at the top of this method.
        setupListeners();
        // Bound to this activity's lifecycle, so the observer is removed when the activity is
        // destroyed.
        PremiumManager.getInstance().getPremiumStatus().observe(this, this::onPremiumStatusChanged);
    }

    /**
     * Runs on a worker thread. For a regular series launched without both season and episode, it
     * looks up the saved entry for the id and takes season, episode and position from it, or falls
     * back to S1E1 at 0. Example: id "123" with a saved entry of season "2", episode "4", position
     * "600000" resumes S2E4 at 10 minutes.
     */
    private void onWatchHistoryLoaded(long startPosition, String id, Intent intent, boolean skipWarning, AtomicReference<SharedPreferences> prefsRef) {
        boolean foundProgress = false;
        long adjustedPosition = startPosition;

        // Movies, live channels, drama items and launches that name an episode keep the intent's
        // values unchanged.
        if (!isMovie && !isLive && !isLazyDramaVod && (currentSeason == null || currentEpisode == null)) {

            SharedPreferences prefs = getSharedPreferences("watched_data", MODE_PRIVATE);
            // History is a JSON array of string maps kept under one key; an absent key reads as an
            // empty array.
            String json = prefs.getString("watched_data", "[]");
            List<Map<String, String>> list = new Gson().fromJson(json, new TypeToken<List<Map<String, String>>>() {
            }.getType());
            // Without an id nothing can match, so the series starts from S1E1.
            if (list != null && id != null) {
                for (Map<String, String> item : list) {
                    if (id.equals(item.get("id"))) {
                        currentSeason = item.get("season");
                        currentEpisode = item.get("episode");
                        try {
                            // A missing or non-numeric position keeps the launch StartPosition,
                            // since Long.parseLong throws NumberFormatException for both.
                            adjustedPosition = Long.parseLong(item.get("position"));
                        } catch (NumberFormatException ignored) {
                        }
                        foundProgress = true;
                        break;
                    }
                }
            }

            // No saved entry: start the series at the first episode from the beginning, ignoring
            // any StartPosition in the intent.
            if (!foundProgress) {
                currentSeason = "1";
                currentEpisode = "1";
                adjustedPosition = 0;
            }
            // Written into the intent because the server helper reads season, episode and start
            // position from its extras.
            intent.putExtra("Season", currentSeason);
            intent.putExtra("Episode", currentEpisode);
            intent.putExtra("StartPosition", adjustedPosition);
        }

        // The rest touches views and view models, so it is posted to the main thread.
        mainHandler.post(() -> onIntentReady(intent, skipWarning, prefsRef));
    }

    /**
     * Main-thread step of playNewEpisode after the resume position is known. It writes the new
     * episode into the launch intent in place and restarts source resolution for it.
     */
    private void onEpisodeChangeRequested(long startPos) {
        // The launch intent itself is changed, so later reads of its extras, such as in
        // saveWatchProgress or onPlaylistClicked, see the new episode.
        Intent newIntent = getIntent();

        newIntent.putExtra("Title", this.baseShowTitle);
        newIntent.putExtra("Season", this.currentSeason);
        newIntent.putExtra("Episode", this.currentEpisode);
        newIntent.putExtra("StartPosition", startPos);

        if (this.fetchedImdbId != null && !this.fetchedImdbId.isEmpty()) {
            newIntent.putExtra("ImdbId", this.fetchedImdbId);
        }

        // Refreshed here because the episode number changed; the new next episode is
        // currentEpisode plus one.
        updateNextEpisodeButton();

        // The old stream is stopped before the server helper resolves the new one, so it does not
        // keep playing during the lookup.
        if (playerController != null)
            playerController.stopForSwitching();
        if (serverHelper != null)
            serverHelper.initializeFromIntent(newIntent);
    }

    /**
     * Runs on a worker thread. History keeps one entry per id, so a position is only found when
     * the latest saved progress is for this exact season and episode. Example: with S1E3 saved at
     * 5 minutes, choosing S1E4 starts at 0 and choosing S1E3 again resumes at 5 minutes.
     */
    private void onEpisodeWatchPositionLoaded(String id) {
        long fetchedPosition = 0;
        SharedPreferences prefs = getSharedPreferences("watched_data", MODE_PRIVATE);
        String json = prefs.getString("watched_data", "[]");
        List<Map<String, String>> list = new Gson().fromJson(json, new TypeToken<List<Map<String, String>>>() {
        }.getType());

        // An entry is only used when id, season and episode all match; anything else starts the
        // episode at 0.
        if (list != null) {
            for (Map<String, String> item : list) {
                if (id != null && id.equals(item.get("id")) &&
                        currentSeason.equals(item.get("season")) &&
                        currentEpisode.equals(item.get("episode"))) {
                    try {
                        fetchedPosition = Long.parseLong(item.get("position"));
                    } catch (NumberFormatException ignored) {
                    }
                    break;
                }
            }
        }

        // Copied into a final local so the lambda can capture it.
        final long startPos = fetchedPosition;
        mainHandler.post(() -> onEpisodeChangeRequested(startPos));
    }

    /**
     * Main-thread step posted by findNextChannel.
     */
    private void onNextChannelReady(Channel nextChannel) {
        playNewChannel(nextChannel);
    }

    /**
     * Runs on a worker thread after playNextChannel set the lock. Searches the current category,
     * or every channel when the category is unknown or empty, for the channel named MediaTitle and
     * posts the following one, wrapping at the end.
     */
    private void findNextChannel() {
        List<Channel> currentList = null;

        // The category is looked up in the combined playlist map by exact key.
        if (channelCategory != null) {
            currentList = PlaylistManager.getInstance().getCombinedPlaylist().get(channelCategory);
        }
        // Falls back to the full channel list so the step still works for channels outside any
        // known category.
        if (currentList == null || currentList.isEmpty()) {
            currentList = PlaylistManager.getInstance().getAllChannels();
        }

        if (currentList != null && !currentList.isEmpty()) {
            int foundIndex = -1;
            // Names are compared trimmed and without letter case; the first match wins when names
            // repeat.
            for (int i = 0; i < currentList.size(); i++) {
                String chName = currentList.get(i).getName();
                if (MediaTitle.trim().equalsIgnoreCase(chName.trim())) {
                    foundIndex = i;
                    break;
                }
            }

            if (foundIndex != -1) {
                // Wraps to the start: with 5 channels, the one at index 4 is followed by index (4
                // + 1) % 5 = 0.
                int nextIndex = (foundIndex + 1) % currentList.size();
                Channel finalNextChannel = currentList.get(nextIndex);
                mainHandler.post(() -> onNextChannelReady(finalNextChannel));
            } else {
                // When a match is found the lock stays set until playNewChannel releases it on the
                // main thread.
                isSwitchingChannel = false; // Release lock if not found
            }
        } else {
            isSwitchingChannel = false; // Release lock if list not found
        }
    }

    /**
     * Main-thread step for the next-episode fallback. Same restart as onEpisodeChangeRequested,
     * but updateNextEpisodeButton is not called, so the button keeps the fallback listener and the
     * next press increments the number again.
     */
    private void onFallbackEpisodeReady(long startPosition) {
        Intent newIntent = getIntent();
        newIntent.putExtra("Title", this.baseShowTitle);
        newIntent.putExtra("Season", this.currentSeason);
        newIntent.putExtra("Episode", this.currentEpisode);
        newIntent.putExtra("StartPosition", startPosition);

        if (this.fetchedImdbId != null && !this.fetchedImdbId.isEmpty()) {
            newIntent.putExtra("ImdbId", this.fetchedImdbId);
        }

        if (playerController != null)
            playerController.stopForSwitching();
        if (serverHelper != null)
            serverHelper.initializeFromIntent(newIntent);
    }

    /**
     * Runs on a worker thread and matches history the same way as onEpisodeWatchPositionLoaded:
     * id, season and episode must all agree, otherwise the episode starts at 0.
     */
    private void loadFallbackResumePosition(String id) {
        long fetchedPosition = 0;
        SharedPreferences prefs = getSharedPreferences("watched_data", MODE_PRIVATE);
        String json = prefs.getString("watched_data", "[]");
        List<Map<String, String>> list = new Gson().fromJson(json, new TypeToken<List<Map<String, String>>>() {
        }.getType());

        if (list != null) {
            for (Map<String, String> item : list) {
                // A null season is skipped here rather than compared, so such entries never match.
                if (id != null && id.equals(item.get("id")) &&
                        currentSeason != null && currentSeason.equals(item.get("season")) &&
                        currentEpisode.equals(item.get("episode"))) {
                    try {
                        fetchedPosition = Long.parseLong(item.get("position"));
                    } catch (NumberFormatException ignored) {
                    }
                    break;
                }
            }
        }

        final long startPosition = fetchedPosition;
        mainHandler.post(() -> onFallbackEpisodeReady(startPosition));
    }

    /**
     * Main-thread step posted by findPreviousChannel.
     */
    private void onPreviousChannelReady(Channel prevChannel) {
        playNewChannel(prevChannel);
    }

    /**
     * Mirror of findNextChannel that steps backwards and wraps from the first channel to the last.
     */
    private void findPreviousChannel() {
        List<Channel> currentList = null;

        if (channelCategory != null) {
            currentList = PlaylistManager.getInstance().getCombinedPlaylist().get(channelCategory);
        }
        if (currentList == null || currentList.isEmpty()) {
            currentList = PlaylistManager.getInstance().getAllChannels();
        }

        if (currentList != null && !currentList.isEmpty()) {
            int foundIndex = -1;
            for (int i = 0; i < currentList.size(); i++) {
                String chName = currentList.get(i).getName();
                if (MediaTitle.trim().equalsIgnoreCase(chName.trim())) {
                    foundIndex = i;
                    break;
                }
            }

            if (foundIndex != -1) {
                // Adding the list size before the modulo keeps the index non-negative: with 5
                // channels, index 0 becomes (0 - 1 + 5) % 5 = 4.
                int prevIndex = (foundIndex - 1 + currentList.size()) % currentList.size();
                Channel finalPrevChannel = currentList.get(prevIndex);
                mainHandler.post(() -> onPreviousChannelReady(finalPrevChannel));
            } else {
                isSwitchingChannel = false;
            }
        } else {
            isSwitchingChannel = false;
        }
    }

    /**
     * The id must not be null, since equals is called on it; saveWatchProgress only passes ids it
     * has checked as non-empty.
     */
    private static boolean isSameWatchedId(String id, Map<String, String> item) {
        return id.equals(item.get("id"));
    }

    /**
     * Runs on a worker thread. Rewrites the history array with one entry per id, newest first,
     * every value stored as a string. Example: saving id "42" at 125000 of 3600000 ms removes any
     * older "42" entry and inserts the new one at index 0.
     */
    private void saveWatchProgressToHistory(String id, String type, String title, String poster,
                                            long position, long duration, String imdbId, String mediaType, String episodeId,
                                            String season, String episode) {
        SharedPreferences prefs = getSharedPreferences("watched_data", MODE_PRIVATE);
        String json = prefs.getString("watched_data", "[]");
        Gson gson = new Gson();

        List<Map<String, String>> list = gson.fromJson(json, new TypeToken<List<Map<String, String>>>() {
        }.getType());

        // A stored value of JSON null parses to null, which is replaced by an empty list.
        if (list == null) list = new ArrayList<>();

        // Drop any previous entry for this id
        list.removeIf(item -> isSameWatchedId(id, item));

        // Build the map for the item being saved
        Map<String, String> newData = new HashMap<>();
        // These six keys are always present; onWatchHistoryLoaded and the episode lookups read id,
        // season, episode and position back.
        newData.put("id", id);
        newData.put("type", type);
        newData.put("title", title);
        newData.put("poster", poster != null ? poster : "");
        newData.put("position", String.valueOf(position));
        newData.put("duration", String.valueOf(duration));

        // Season and episode are only stored for series; a missing value is saved as "1".
        if (!this.isMovie && !this.isLazyDramaVod) {
            newData.put("season", season != null ? season : "1");
            newData.put("episode", episode != null ? episode : "1");
        }

        if (imdbId != null && !imdbId.isEmpty())
            newData.put("imdbId", imdbId);
        if (mediaType != null) newData.put("mediaType", mediaType);
        if (episodeId != null && !episodeId.isEmpty())
            newData.put("episodeId", episodeId);

        // Inserting at the front keeps the most recent item first in the list.
        list.add(0, newData);
        // apply writes the file in the background; readers on other threads see the new value in
        // memory right away.
        prefs.edit().putString("watched_data", new Gson().toJson(list)).apply();
    }

    /**
     * Runs from longPressHandler once the long-press timeout has passed without the finger moving.
     */
    private void startFastForward() {
        ExoPlayer player = playerController.getPlayer();
        // Fast-forward starts only while the player is playing. Otherwise the long press has no effect.
        if (player.isPlaying()) {
            // Set before the speed change so an ACTION_UP arriving right after still restores
            // originalSpeed.
            isFastForwarding = true;
            // The controller's speed is changed directly, not through the view model, so the
            // stored speed and its label stay as they were.
            playerController.setPlaybackSpeed(2.0f);
            if (ui.fastForwardIndicator != null) {
                ui.fastForwardIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Touch handler for the player on non-TV devices. In mini mode a release pops the back stack.
     * When locked it returns false so the unlock button gets the touch. Otherwise every event goes
     * to the gesture detector, and a press held without moving runs at double speed until release.
     */
    private boolean onPlayerTouch(View v, MotionEvent event) {
        // In mini mode a tap pops the back stack instead of handling normal gestures
        if (isMiniPlayer) {
            // Only the release acts, so one tap closes the fragment once rather than on both down
            // and up.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                getSupportFragmentManager().popBackStack();
            }
            return true;
        }

        // Normal Player Logic
        if (Boolean.TRUE.equals(prefsViewModel.getIsLocked().getValue())) {
            // If locked, unlock button is visible, fullscreen is not available.
            return false; // Let the unlock button handle clicks.
        }

        // The detector sees every event, including those that start or end fast-forward.
        gestureDetector.onTouchEvent(event);
        // The action is compared without masking, so secondary-pointer events match none of the
        // branches below and only reach the gesture detector.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
            if (playerController != null && playerController.getPlayer() != null) {
                // Get original speed from ViewModel
                Float currentSpeed = prefsViewModel.getPlaybackSpeed().getValue();
                // The speed from the view model is saved so it can be restored after fast-forward;
                // without a value, 1.0 is used.
                originalSpeed = (currentSpeed != null) ? currentSpeed : 1.0f;

                isFastForwarding = false;
                // A new runnable per press; the previous one has already been removed on the last
                // release.
                fastForwardRunnable = this::startFastForward;
                // Uses the system long-press timeout, so fast-forward starts at the same delay as
                // other long presses.
                longPressHandler.postDelayed(fastForwardRunnable, ViewConfiguration.getLongPressTimeout());
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Movement is measured from the down point separately on each axis; either axis going
            // past touchSlop counts as a drag.
            float deltaX = Math.abs(event.getX() - touchDownX);
            float deltaY = Math.abs(event.getY() - touchDownY);
            if (deltaX > touchSlop || deltaY > touchSlop) {
                longPressHandler.removeCallbacks(fastForwardRunnable);
                if (isFastForwarding) {
                    // Restore original speed only if fast forward was active
                    playerController.setPlaybackSpeed(originalSpeed);
                    isFastForwarding = false;
                    if (ui.fastForwardIndicator != null) {
                        ui.fastForwardIndicator.setVisibility(View.GONE);
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            longPressHandler.removeCallbacks(fastForwardRunnable);
            if (isFastForwarding) {
                // Restore original speed only if fast forward was active
                playerController.setPlaybackSpeed(originalSpeed);
                isFastForwarding = false;
                if (ui.fastForwardIndicator != null) {
                    ui.fastForwardIndicator.setVisibility(View.GONE);
                }
            }
        }
        // Consume the touch event to prevent it from being handled by other views,
        // while the playerView still handles its own touches for simple clicks.
        return true;
    }

    /**
     * Clearing the lock flag lets updateControlVisibility show the controls again and lets
     * onPlayerTouch handle gestures.
     */
    private void unlockControls(View v) {
        prefsViewModel.setIsLocked(false);
    }

    /**
     * Steps the speed through a fixed list and stores it in the view model, whose observers apply
     * it to the player and the label. Example: 1.0 sits at index 2 and moves to 1.25; 2.0 at index
     * 5 wraps to 0.5.
     */
    private void cyclePlaybackSpeed(View v) {
        // Float.equals compares exact values, so only these six speeds are recognised.
        final Float[] speeds = new Float[]{0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
        // A speed not in the list, such as 1.1, gives -1 + 1 = 0 and jumps to 0.5.
        int currentIndex = -1; // An unknown speed moves to the first entry
        Float currentSpeed = prefsViewModel.getPlaybackSpeed().getValue();
        if (currentSpeed == null)
            currentSpeed = 1.0f;
        for (int i = 0; i < speeds.length; i++) {
            if (speeds[i].equals(currentSpeed)) {
                currentIndex = i;
                break;
            }
        }
        // The modulo wraps the last entry back to the first.
        int nextIndex = (currentIndex + 1) % speeds.length;
        Float newSpeed = speeds[nextIndex];
        prefsViewModel.setPlaybackSpeed(newSpeed);
    }

    /**
     * Moves 10 seconds forward and stops at the end when the duration is known; for an unknown
     * duration, such as some live streams, the target is not clamped.
     */
    private void seekForward10(View v) {
        if (playerController != null && playerController.getPlayer() != null) {
            long currentPosition = playerController.getPlayer().getCurrentPosition();
            long duration = playerController.getPlayer().getDuration();
            long newPosition = currentPosition + SEEK_TIME_MS;
            // C.TIME_UNSET means the length is not known yet.
            if (duration != C.TIME_UNSET && newPosition > duration) {
                newPosition = duration;
            }
            playerController.seekTo(newPosition);
        }
    }

    /**
     * Moves 10 seconds back and never goes below 0: at 4 seconds the target is 0.
     */
    private void seekBackward10(View v) {
        if (playerController != null && playerController.getPlayer() != null) {
            long currentPosition = playerController.getPlayer().getCurrentPosition();
            long newPosition = Math.max(0, currentPosition - SEEK_TIME_MS);
            playerController.seekTo(newPosition);
        }
    }

    /**
     * Steps fit, fill, zoom and back to fit, storing the key in the view model; applyAspectRatio
     * applies it when the value changes.
     */
    private void cycleAspectRatio(View v) {
        final String[] modeKeys = {
                "key_aspect_fit", "key_aspect_fill", "key_aspect_zoom"
        };
        // A null or unknown stored key leaves this at 0, so the next mode becomes fit.
        int currentIndex = 0;
        String currentKey = prefsViewModel.getAspectRatio().getValue();
        for (int i = 0; i < modeKeys.length; i++) {
            if (modeKeys[i].equals(currentKey)) {
                // The next index is taken as soon as the current key is found; from
                // "key_aspect_zoom" at index 2 it wraps to (2 + 1) % 3 = 0.
                currentIndex = (i + 1) % modeKeys.length;
                break;
            }
        }
        // Only the view model value changes; the default read in setupViewModels is left as it is.
        prefsViewModel.setAspectRatio(modeKeys[currentIndex]);
    }

    private void lockControls(View v) {
        prefsViewModel.setIsLocked(true);
    }

    private void onFavoriteClicked(View v) {
        toggleFavoriteChannel();
    }

    private void onCastClicked(View v) {
        triggerCastToTv();
    }

    /**
     * Live playback opens the channel list; series open the episode playlist for the current item
     * and season; movies and drama items do nothing.
     */
    private void onPlaylistClicked(View v) {
        if (isLive) {
            openLiveTvPlaylistFragment();
        } else if (!isMovie && !isLazyDramaVod) {
            Intent intent = getIntent();
            // The first argument is 1 when fullscreen and 2 otherwise, the same mode value every
            // side panel here receives.
            PlayerPlaylistFragment fragment = PlayerPlaylistFragment.newInstance(
                    ui.isFullscreen() ? 1 : 2,
                    intent.getStringExtra("ItemId"),
                    intent.getStringExtra("Season")
            );
            // Use the same container ID to show/hide the playlist panel.
            FragmentManager transaction = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = transaction.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            // The fragment is added over the player into the menu container rather than replacing
            // anything, so the player keeps running behind it.
            fragmentTransaction.add(R.id.menu_container, fragment, "playlist_side_menu");
            // On the back stack, so the back button removes the panel before onBackPressed's other
            // rules apply.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * After the controls fade in on TV, focus goes to play/pause so the remote starts from there.
     */
    private void focusTvPlayPause() {
        if (isTv && ui.tvBtnPlayPause != null) {
            ui.tvBtnPlayPause.requestFocus();
        }
    }

    private void hidePlayerControls() {
        ui.playerControls.setVisibility(View.GONE);
    }

    /**
     * Fades the custom controls with the controller: in from alpha 0 so the fade starts from
     * invisible, and out to GONE only at the end of the fade, so the view keeps its space while
     * fading. Both animations last 250 ms.
     */
    private void onControllerVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            // Alpha is reset before the view becomes visible so it does not flash fully opaque for
            // one frame.
            ui.playerControls.setAlpha(0f);
            ui.playerControls.setVisibility(View.VISIBLE);
            ui.playerControls.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .withEndAction(this::focusTvPlayPause)
                    .start();
        } else {
            // A fade-out that starts during a fade-in replaces that animation, and its end action
            // hides the controls.
            ui.playerControls.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction(this::hidePlayerControls)
                    .start();
        }
    }

    private void onPlayPauseClicked(View v) {
        playerController.togglePlayPause();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void toggleFullscreenClicked(View v) {
        ui.toggleFullscreen();
    }

    /**
     * All side panels are popped first so none of them appears inside the picture-in-picture
     * window.
     */
    private void onPipClicked(View v) {
        FragmentManager transaction = getSupportFragmentManager();

        // A null name with the inclusive flag pops every entry on the back stack.
        transaction.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        enterPiPMode();
    }

    /**
     * TV forward button: steps to the next channel on live playback, otherwise seeks exactly like
     * seekForward10.
     */
    private void onNextClicked(View v) {
        if (isLive) {
            playNextChannel();
        } else if (playerController != null && playerController.getPlayer() != null) {
            long currentPosition = playerController.getPlayer().getCurrentPosition();
            long duration = playerController.getPlayer().getDuration();
            long newPosition = currentPosition + SEEK_TIME_MS;

            // Same end clamp as seekForward10; an unknown duration is not clamped.
            if (duration != C.TIME_UNSET && newPosition > duration) {
                newPosition = duration;
            }
            playerController.seekTo(newPosition);
        }
    }

    /**
     * TV rewind button: previous channel on live playback, otherwise a 10-second step back that
     * never goes below 0.
     */
    private void onPreviousClicked(View v) {
        if (isLive) {
            playPreviousChannel();
        } else if (playerController != null && playerController.getPlayer() != null) {
            long currentPosition = playerController.getPlayer().getCurrentPosition();
            long newPosition = Math.max(0, currentPosition - SEEK_TIME_MS);
            playerController.seekTo(newPosition);
        }
    }

    private void onNextChannelClicked(View v) {
        playNextChannel();
    }

    private void onPreviousChannelClicked(View v) {
        playPreviousChannel();
    }

    /**
     * Opens the settings panel. The quality list is rebuilt first from the current source, the box
     * list or the player's video tracks, so the panel sees the current choices.
     */
    private void onPreferencesClicked(View v) {
        // Preparer les slots pour les deux cas scnnaire LAN ou BOX
        prepareQualityData();

        // Same 1-or-2 mode value as the other side panels.
        PlayerPreferencesFragment fragment = PlayerPreferencesFragment.newInstance(ui.isFullscreen() ? 1 : 2);

        FragmentManager transaction = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = transaction.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        // The tag lets showQualitySelectionDialog and triggerCastToTv find and close this panel.
        fragmentTransaction.add(R.id.menu_container, fragment, "pref_side_menu");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Rebuilds the audio track list before opening the subtitle panel so it shows the tracks of
     * the current source.
     */
    private void onSubtitlesClicked(View v) {
        prepareAudioAndSubtitleData();

        PlayerSubtitleFragment fragment = PlayerSubtitleFragment.newInstance(ui.isFullscreen() ? 1 : 2);

        FragmentManager transaction = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = transaction.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        fragmentTransaction.add(R.id.menu_container, fragment, "sub_side_menu");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void onPlayPauseButtonClicked(View v) {
        playerController.togglePlayPause();
    }

    /**
     * TV variant of onSubtitlesClicked with the same steps and the same "sub_side_menu" tag.
     */
    private void onSubtitlesButtonClicked(View v) {
        prepareAudioAndSubtitleData();
        FragmentManager transaction = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = transaction.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        fragmentTransaction.add(R.id.menu_container, PlayerSubtitleFragment.newInstance(ui.isFullscreen() ? 1 : 2), "sub_side_menu");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * TV settings button; same steps as onPreferencesClicked.
     */
    private void onQualityButtonClicked(View v) {
        prepareQualityData();
        PlayerPreferencesFragment fragment = PlayerPreferencesFragment.newInstance(ui.isFullscreen() ? 1 : 2);
        FragmentManager transaction = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = transaction.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        fragmentTransaction.add(R.id.menu_container, fragment, "pref_side_menu");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void onFavoriteButtonClicked(View v) {
        toggleFavoriteChannel();
    }

    /**
     * TV playlist button; same routing as onPlaylistClicked, with the episode list built from the
     * current ItemId and Season extras.
     */
    private void onPlaylistButtonClicked(View v) {
        if (isLive) {
            openLiveTvPlaylistFragment();
            return;
        }
        if (!isMovie && !isLazyDramaVod) {
            FragmentManager transaction = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = transaction.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.add(R.id.menu_container, PlayerPlaylistFragment.newInstance(
                    ui.isFullscreen() ? 1 : 2,
                    getIntent().getStringExtra("ItemId"),
                    getIntent().getStringExtra("Season")
            ), "playlist_side_menu");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Forwards to the main next-episode button, so it runs whichever listener
     * updateNextEpisodeButton installed and does nothing while that button is disabled.
     */
    private void onNextEpisodeClicked(View v) {
        if (ui.nextEpisodeButton != null && ui.nextEpisodeButton.isEnabled()) {
            ui.nextEpisodeButton.performClick();
        }
    }

    /**
     * Names the tabs. The isTv parameter here is whether the item is a series (ItemType "tv"),
     * passed by setupTabsAndViewPager, not the device flag: series get a seasons tab and a similar
     * tab, everything else only the similar tab.
     */
    private void configureTabTitle(boolean isTv, TabLayout.Tab tab, int position) {
        if (isTv) {
            switch (position) {
                case 0:
                    tab.setText(getString(R.string.seasons));
                    break;
                case 1:
                    tab.setText(getString(R.string.similar_title));
                    break;
            }
        } else {
            if (position == 0) {
                tab.setText(getString(R.string.similar_title));
            }
        }
    }

    /**
     * Observer for quality and subtitle switching. Whichever value changed, it reads quality,
     * subtitles-enabled and language together, so the controller always receives the full state;
     * the argument is not used.
     */
    private void applyTrackSelectionFromState(Object ignored) {
        if (playerController != null) {
            String quality = prefsViewModel.getQuality().getValue();
            boolean subtitlesEnabled = Boolean.TRUE.equals(subtitleViewModel.getSubtitlesEnabled().getValue());
            String langCode = subtitleViewModel.getSelectedLanguage().getValue();
            // A null quality or language is passed through unchanged to the controller.
            this.playerController.applyTrackSelection(quality, subtitlesEnabled, langCode);
        }
    }

    /**
     * Applies the lock state. Locked hides every control except the unlock button. Unlocked shows
     * top controls, time, play/pause and time bar, plus the bottom action row only in fullscreen
     * and the rotate button only outside fullscreen.
     */
    private void updateControlVisibility(Boolean isLocked) {
        // HIDE unlocked state + leftside state (Star check and settings) if locked.
        // Show them otherwise.
        int visibility = isLocked ? View.GONE : View.VISIBLE;
        if (ui.topControls != null) ui.topControls.setVisibility(visibility);
        if (ui.timeContainer != null)
            ui.timeContainer.setVisibility(visibility);
        if (ui.playPauseButton != null) ui.playPauseButton.setVisibility(visibility);
        if (timeBar != null) timeBar.setVisibility(visibility);
        boolean isFullscreen = ui.isFullscreen();
        // The bottom row shows only when unlocked and fullscreen.
        if (ui.bottomActionButtons != null)
            ui.bottomActionButtons.setVisibility(isLocked ? View.GONE : (isFullscreen ? View.VISIBLE : View.GONE));

        // The rotate button is the reverse: shown only when unlocked and not fullscreen.
        if (ui.rotateButton != null)
            ui.rotateButton.setVisibility(isLocked ? View.GONE : (isFullscreen ? View.GONE : View.VISIBLE));
        if (ui.btn_unlock != null)
            ui.btn_unlock.setVisibility(isLocked ? View.VISIBLE : View.GONE);
    }

    /**
     * Observer for the speed value: applies it to the player and shows the normal label at exactly
     * 1.0 or the number with "x", for example "1.5x". applyPlaybackSpeedChanged also observes the
     * same value and sets the player speed as well.
     */
    private void applyPlaybackSpeed(Float speed) {
        if (speed != null) {
            if (playerController != null)
                playerController.setPlaybackSpeed(speed);
            if (ui.textview_speed != null) {
                // The exact comparison with 1.0f matches the value set by cyclePlaybackSpeed.
                String text = (speed == 1.0f) ? getString(R.string.speed_normal) : speed + "x";
                ui.textview_speed.setText(text);
            }
        }
    }

    /**
     * Observer for subtitle toast messages. A code with the "not_found_" prefix reports that the
     * language has no subtitles; any other code reports it as switched on. Null or empty values
     * show nothing.
     */
    private void showSubtitleActivatedToast(String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) return;

        String message;
        // Example: "not_found_es" strips the 10-character prefix, leaving "es", and shows the
        // not-found message with that language's name.
        if (languageCode.startsWith("not_found_")) {
            // The offset 10 equals the length of "not_found_", so only the code remains.
            String cleanCode = languageCode.substring(10);
            String langName = LanguagesUtil.getLanguageNameFromCode(this, cleanCode);
            if (langName == null) langName = cleanCode.toUpperCase();
            message = getString(R.string.subtitle_not_found, langName);
        } else {
            String langName = LanguagesUtil.getLanguageNameFromCode(this, languageCode);
            if (langName == null) langName = languageCode.toUpperCase();
            message = getString(R.string.subtitle_activated, langName);
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Observer for the selected language: gathers every subtitle whose originalDisplayName equals
     * the selected value and loads them together into the player. With no match the player is left
     * as it was.
     */
    private void loadManualSubtitlesForLanguage(String languageCode) {
        if (playerController == null || languageCode == null) return;

        java.util.List<SubtitleInfo> matchingVariants = new java.util.ArrayList<>();
        List<SubtitleInfo> availableSubs = subtitleViewModel.getAvailableSubtitles().getValue();
        if (availableSubs != null) {
            for (SubtitleInfo info : availableSubs) {
                // Compare against the preserved original language tag
                if (languageCode.equals(info.originalDisplayName)) {
                    matchingVariants.add(info);
                }
            }
        }
        // Several variants for one language are loaded at once, so switching between them does not
        // need another download step.
        if (!matchingVariants.isEmpty()) {
            playerController.loadManualSubtitles(matchingVariants);
        }
    }

    /**
     * Observer for the audio menu index. It stores the track name and, except on the box server,
     * applies the track to the player. The early returns cover a null index, an index outside the
     * list and a name already stored; that last check makes a call after onAudioTrackSelected,
     * which stores the name first, return here without applying again.
     */
    private void onAudioTrackIndexChanged(Integer index) {
        if (index == null) return;
        List<String> tracks = subtitleViewModel.getAvailableAudioTracks().getValue();
        // The index is checked against the published list so a stale value from an older list
        // cannot go out of range.
        if (tracks == null || tracks.isEmpty() || index >= tracks.size()) return;

        String selectedTrackName = tracks.get(index);
        String currentValue = prefsViewModel.getAudioTrack().getValue();
        // Stops a repeat when the same name is stored again, which also stops the observer loop.
        if (selectedTrackName.equals(currentValue)) return;

        prefsViewModel.setAudioTrack(selectedTrackName);
        // The box server handles audio through dubs in onAudioTrackSelected, so only the name is
        // stored here.
        if (serverHelper != null && serverHelper.isCurrentServerMovieBox()) {
            return;
        }
        if (playerController != null && playerController.getPlayer() != null) {
            // Clearing every audio override returns the choice to ExoPlayer's own selection.
            if (index == 0) {
                // Index 0 equals Auto. Clear overrides to let ExoPlayer choose the track.
                ExoPlayer player = this.playerController.getPlayer();
                TrackSelectionParameters.Builder parametersBuilder = player.getTrackSelectionParameters().buildUpon();
                parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
                player.setTrackSelectionParameters(parametersBuilder.build());

            } else {
                // Update track to Sepfic Language without altering Saved constraints object.
                int currentTrackIndex = 1;
                // Numbering starts at 1 because 0 is the Auto entry. It counts every track of
                // every audio group in group order, the same order prepareAudioAndSubtitleData
                // uses to build the menu. If either loop changes, the menu index points at a
                // different track.
                for (Tracks.Group trackGroup : this.playerController.getPlayer().getCurrentTracks().getGroups()) {

                    if (trackGroup.getType() == C.TRACK_TYPE_AUDIO) {
                        for (int i = 0; i < trackGroup.length; i++) {
                            // Example: groups ordered [audio with 1 track, video, audio with 2
                            // tracks] give menu index 1 for the first audio track and 2 and 3 for
                            // the two tracks of the second audio group; the video group is skipped
                            // without counting.
                            if (currentTrackIndex == index) {
                                TrackSelectionOverride override = new TrackSelectionOverride(trackGroup.getMediaTrackGroup(), i);

                                ExoPlayer player = this.playerController.getPlayer();
                                TrackSelectionParameters.Builder parametersBuilder = player.getTrackSelectionParameters().buildUpon();
                                parametersBuilder.setOverrideForType(override);
                                player.setTrackSelectionParameters(parametersBuilder.build());
                                return;
                            }
                            currentTrackIndex++;
                        }
                    }
                }
            }
        }

    }

    /**
     * Observer for the subtitle offset in milliseconds; without a controller the value stays only
     * in the view model.
     */
    private void applySubtitleOffsetChanged(Long offsetMs) {
        if (playerController != null) {
            // This applies the offset to the active subtitle renderer
            playerController.applySubtitleOffset(offsetMs);
        }
    }

    /**
     * Observer for the quality menu index. It maps the index to the published name and stores it
     * as the quality, which in turn fires applyTrackSelectionFromState through the quality
     * observer.
     */
    private void onQualityIndexChanged(Integer index) {
        if (index == null) return;
        List<String> qualities = prefsViewModel.getAvailableQualities().getValue();
        if (qualities == null || qualities.isEmpty() || index >= qualities.size()) return;

        String selectedQualityName = qualities.get(index);
        String currentValue = prefsViewModel.getQuality().getValue();
        // Storing the same name again is skipped, which stops the loop when prepareQualityData
        // republishes an index.
        if (selectedQualityName.equals(currentValue)) return;

        // For box sources the quality change itself is done by onQualitySelected, which restarts
        // the server.
        prefsViewModel.setQuality(selectedQualityName);
        if (serverHelper != null)
            if (serverHelper.isCurrentServerMovieBox()) {
                return;
            }
    }

    /**
     * Second observer on the speed value; it only sets the player speed, without the label.
     */
    private void applyPlaybackSpeedChanged(Float speed) {
        if (speed != null) {
            if (playerController != null)
                playerController.setPlaybackSpeed(speed);

        }
    }

    /**
     * Observer for the saved state: a null value is treated as not saved and shows the add icon on
     * both the phone and TV buttons.
     */
    private void updateBookmarkIcons(Boolean isBookmarked) {
        if ((ui.btn_save != null)) {
            if (isBookmarked != null && isBookmarked)
                ui.btn_save_icon.setImageResource(R.drawable.ic_remove_bookmark);
            else
                ui.btn_save_icon.setImageResource(R.drawable.ic_add_bookmark);
        }
        if (ui.tvBtnSave != null) {
            if (isBookmarked != null && isBookmarked)
                ui.tvBtnSave.setImageResource(R.drawable.ic_remove_bookmark);
            else
                ui.tvBtnSave.setImageResource(R.drawable.ic_add_bookmark);
        }
    }

    /**
     * Maps the stored key to a PlayerView resize mode; a null key or a missing player view does
     * nothing, and an unknown key gets fit through the default branch.
     */
    private void applyAspectRatio(String mode) {
        if (mode == null || ui.playerView == null)
            return;

        switch (mode) {
            case "key_aspect_fill":
                ui.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;
            case "key_aspect_zoom":
                ui.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                break;
            case "key_aspect_fit":
            default:
                ui.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
        }
    }

    /**
     * Observer for movie details. It stores title, backdrop image and IMDb id, takes the year from
     * the release date, hands all of them to the server helper and only then signals that the info
     * is ready, so source lookups use them. It ends the VOD loading state.
     */
    private void onMovieLoaded(Movie movie) {
        if (movie != null && movie.getTitle() != null) {
            baseShowTitle = movie.getTitle();
            // Movies use the backdrop rather than the poster. The base comes from the
            // tmdb.image.url system property or the built-in default, with size w500; a missing
            // path gives an empty string.
            fetchedPosterUrl = movie.getBackdropPath() != null ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + movie.getBackdropPath() : "";
            fetchedImdbId = movie.getImdbId();

            // The year is the first four characters of the date, for example "2019-05-03" gives
            // "2019"; a null or shorter date gives null and leaves any Year extra unchanged.
            String year = (movie.getReleaseDate() != null && movie.getReleaseDate().length() >= 4) ? movie.getReleaseDate().substring(0, 4) : null;
            if (year != null) {
                getIntent().putExtra("Year", year);
            }
            // Year, title and IMDb id must reach the helper before notifyVodInfoLoaded.
            serverHelper.updateYear(year);
            serverHelper.updateTitle(baseShowTitle);
            serverHelper.updateImdbId(fetchedImdbId);
            serverHelper.notifyVodInfoLoaded();

            updateMediaTitlesAndDescription();
            ui.hideLoading();
        }
    }

    /**
     * Observer for series details: same steps as onMovieLoaded but uses the poster and the first
     * air date.
     */
    private void onTvShowLoaded(TvShow tvShow) {
        if (tvShow != null && tvShow.getName() != null) {
            baseShowTitle = tvShow.getName();
            fetchedPosterUrl = tvShow.getPosterPath() != null ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + tvShow.getPosterPath() : "";
            // Without external ids, fetchedImdbId keeps any earlier value.
            if (tvShow.getExternalIds() != null) {
                fetchedImdbId = tvShow.getExternalIds().imdbId;
            }
            String year = (tvShow.getFirstAirDate() != null && tvShow.getFirstAirDate().length() >= 4) ? tvShow.getFirstAirDate().substring(0, 4) : null;
            if (year != null) {
                getIntent().putExtra("Year", year);
            }
            serverHelper.updateYear(year);
            serverHelper.updateTitle(baseShowTitle);
            serverHelper.updateImdbId(fetchedImdbId);
            serverHelper.notifyVodInfoLoaded();
            updateMediaTitlesAndDescription();
            ui.hideLoading();
        }
    }

    /**
     * Season data decides which next episode exists, so the button is rebuilt whenever it arrives
     * or changes.
     */
    private void onSeasonDetailsChanged(SeasonDetails seasonDetails) {
        updateNextEpisodeButton();
    }

    /**
     * Long press adjusts by half a second, a click by a full second. Returning true consumes the
     * press so the click handler does not also run.
     */
    private boolean onSyncMinusLongClick(View v) {
        subtitleViewModel.adjustOffset(-500L);
        return true;
    }

    /**
     * Long-press counterpart of onSyncPlusClicked with half the step.
     */
    private boolean onSyncPlusLongClick(View v) {
        subtitleViewModel.adjustOffset(500L);
        return true;
    }

    /**
     * Automatic sync for the selected subtitle. It looks up the URL of the first subtitle whose
     * tag matches the selected value, shows a non-cancelable progress dialog and lets the view
     * model match it against the current position. Nothing happens when no subtitle matches.
     */
    private void onSyncFixClicked(View v) {
        String currentLang = subtitleViewModel.getSelectedLanguage().getValue();
        String subUrl = null;

        List<SubtitleInfo> allSubs = subtitleViewModel.getAvailableSubtitles().getValue();
        // Matching uses the same originalDisplayName tag as loadManualSubtitlesForLanguage.
        if (allSubs != null && currentLang != null) {
            for (SubtitleInfo info : allSubs) {
                if (currentLang.equals(info.originalDisplayName)) {
                    subUrl = info.url;
                    break;
                }
            }
        }

        // The current playback position is passed as the reference point for the match.
        if (subUrl != null) {
            long currentPos = getCurrentPosition();

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
            builder.setTitle(R.string.fixing);
            builder.setMessage(getString(R.string.fixing));
            // Because the dialog cannot be cancelled, only the callback's methods close it.
            builder.setCancelable(false);
            androidx.appcompat.app.AlertDialog loadingDialog = builder.show();  // Shows loading dialog

            // The callback posts its UI work through this main-thread handler.
            Handler handler = new Handler(Looper.getMainLooper());

            // Delegate the heavy lifting to ViewModel
            subtitleViewModel.fixCurrentSubtitle(ReeznPlayer.this, subUrl, currentPos,
                    new ReeznPlayer.SubtitleSyncCallback(ReeznPlayer.this, handler, loadingDialog));
        }
    }

    /**
     * Writes the offset to both labels with sign and one decimal: -1500 gives "-1.5 s", 2000 gives
     * "+2.0 s". A zero offset shows the synced text in the result label while the offset label
     * shows "+0.0 s"; null is treated as 0.
     */
    private void updateSyncLabels(TextView tvOffset, TextView tvFixResult, Long offset) {
        if (offset == null) offset = 0L;
        // Dividing by 1000.0 makes it a double, so half seconds survive formatting.
        String offsetText = String.format(Locale.US, "%+.1f s", offset / 1000.0);

        if (tvOffset != null) {
            tvOffset.setText(offsetText);
        }

        if (tvFixResult != null) {
            // The boxed value is unboxed for this comparison, so 0L matches any zero offset.
            if (offset == 0L) {
                tvFixResult.setText(getString(R.string.synced));
            } else {
                tvFixResult.setText(offsetText);
            }
        }
    }

    /**
     * Closes the sync overlay. The observer is removed so the inflated labels stop receiving
     * updates and a reopened overlay does not add a second one; focus goes back to the player so
     * remote keys work again.
     */
    private void dismissSyncOverlay(FrameLayout container, View v) {
        container.setVisibility(View.GONE);
        container.removeAllViews();
        // The field is cleared so showFloatingSyncControls does not remove it a second time.
        if (syncOffsetObserver != null) {
            subtitleViewModel.getSubtitleOffset().removeObserver(syncOffsetObserver);
            syncOffsetObserver = null;
        }
        if (ui != null && ui.playerView != null) {
            ui.playerView.requestFocus();
        }
    }

    /**
     * Click steps are one second; the long-press handlers use half a second.
     */
    private void onSyncMinusClicked(View v) {
        subtitleViewModel.adjustOffset(-1000L);
    }

    /**
     * One-second step forward; the view model adds it to the current offset.
     */
    private void onSyncPlusClicked(View v) {
        subtitleViewModel.adjustOffset(1000L);
    }

    /**
     * Resetting clears the offset in the view model; the overlay labels update through the offset
     * observer.
     */
    private void onSyncResetClicked(View v) {
        subtitleViewModel.resetSync();
        Toast.makeText(this, R.string.sync_reset, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tapping the mini player pops the back stack, closing the fragment shown over it.
     */
    private void onMiniPlayerCloseClicked(View v) {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Main-thread step after the favorites file was written: updates the local flag, shows the
     * added or removed message and pushes the state to the view model.
     */
    private void onFavoriteToggled(boolean isNowSaved, int toastMessageRes) {
        isChannelSaved = isNowSaved;
        Toast.makeText(ReeznPlayer.this, toastMessageRes, Toast.LENGTH_SHORT).show();
        updateFavoriteUi();
    }

    /**
     * Runs on a worker thread. Reads the favorites object, removes MediaTitle if present or adds
     * an entry with name, logo, id, category and master URL, writes the file and posts the result.
     */
    private void toggleFavoriteInWatchlist() {
        String prefsName = "reezn_favorites.json";
        String defaultJson = "{}";
        String coverKey = "channelLogo";
        String nameKey = "channelName";

        // A missing file yields the "{}" default, which parses to an empty map.
        String json = ExternalWatchlistHelper.loadWatchlist(this, prefsName, defaultJson);
        Gson gson = new Gson();

        java.lang.reflect.Type type = new TypeToken<HashMap<String, Map<String, Object>>>() {
        }.getType();

        Map<String, Map<String, Object>> watchlistMap = json != null ? gson.fromJson(json, type) : null;
        // A null parse result starts a new map, so the first save still works.
        if (watchlistMap == null)
            watchlistMap = new HashMap<>();

        boolean isNowSaved;
        int toastMessageRes;

        // The title is the key, so a channel whose name changed is treated as a different
        // favorite.
        if (watchlistMap.containsKey(MediaTitle)) {
            watchlistMap.remove(MediaTitle);
            isNowSaved = false;
            toastMessageRes = R.string.toast_removed_from_favorites;
        } else {
            // Null logo, category and URL are stored as empty strings; the channel id is stored as
            // it is.
            Map<String, Object> item = new HashMap<>();
            item.put(nameKey, MediaTitle);
            item.put(coverKey, channelLogo != null ? channelLogo : "");
            item.put("channelId", channelId);
            item.put("categoryName", channelCategory != null ? channelCategory : "");
            item.put("masterUrl", masterUrl != null ? masterUrl : "");
            watchlistMap.put(MediaTitle, item);
            isNowSaved = true;
            toastMessageRes = R.string.toast_saved_to_favorites;
        }

        // The whole map is written back, so concurrent edits by other writers of the same file are
        // overwritten by this copy.
        json = gson.toJson(watchlistMap);
        ExternalWatchlistHelper.saveWatchlist(this, "reezn_favorites.json", json);

        boolean finalResult = isNowSaved;
        int finalMessage = toastMessageRes;

        // The message and state are passed as final copies into the posted lambda.
        mainHandler.post(() -> onFavoriteToggled(finalResult, finalMessage));
    }

    /**
     * Listener installed by updateNextEpisodeButton when the season data contains the next
     * episode.
     */
    private void onNextEpisodeSelected(Episode nextEp, View v) {
        playNewEpisode(nextEp);
    }

    /**
     * Listener installed when no season data is available; it increments the episode number
     * instead.
     */
    private void onNextEpisodeFallbackClicked(View v) {
        playNextEpisodeFallback();
    }

    /**
     * Attaches an empty channel adapter first, so the list exists while loading, then starts the
     * playlist load; EmbeddedPlaylistCallback fills both lists on success.
     */
    private void loadEmbeddedPlaylistData(String targetCategory) {
        if (ui.lottie_playlist_loading != null)
            ui.lottie_playlist_loading.setVisibility(View.VISIBLE);
        String currentCategory = channelCategory;
        // The current category is passed in two argument positions, and tapping a channel routes
        // to onEmbeddedChannelSelected.
        embeddedLiveTvAdapter = new LiveTvAdapter(this, new ArrayList<>(), masterUrl, currentCategory, MediaTitle, true, targetCategory, currentCategory, this::onEmbeddedChannelSelected);
        ui.recyclerview_channels.setAdapter(embeddedLiveTvAdapter);

        // The callback keeps the grouping mode so category taps refill the channel list in the
        // same mode.
        PlaylistManager.getInstance().loadData(this, new EmbeddedPlaylistCallback(this, targetCategory));
    }

    /**
     * Hands the current item to the cast receiver. It needs a session and a known URL, pauses
     * local playback and starts the remote one at the same position. Example: with the local
     * player at 95,000 ms, the receiver starts at 95,000 ms.
     */
    private void loadRemoteMedia() {
        if (castSession == null || currentMediaUrl == null)
            return;
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        String title = MediaTitle != null ? MediaTitle : "";
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        if (channelLogo != null && !channelLogo.isEmpty()) {
            movieMetadata.addImage(new WebImage(Uri.parse(channelLogo)));
        }
        // Live items are sent as an HLS playlist and everything else as MP4, matched with the live
        // or buffered stream type.
        String mediaType = isLive ? "application/x-mpegURL" : "video/mp4";
        MediaInfo mediaInfo = new MediaInfo.Builder(currentMediaUrl)
                .setStreamType(isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mediaType)
                .setMetadata(movieMetadata)
                .build();
        // Read before pausing, so the remote start matches what was on screen.
        long startPos = getCurrentPosition();
        if (playerController != null && playerController.getPlayer() != null) {
            playerController.getPlayer().pause();
        }
        // Autoplay starts the receiver without a further tap.
        MediaLoadRequestData loadRequest = new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
                .setCurrentTime(startPos)
                .build();
        remoteMediaClient.load(loadRequest);
    }

    /**
     * Opens the live channel panel unless one is already shown, using category, master URL and
     * filter tag from the intent. Used on TV and by the live playlist buttons.
     */
    final void openLiveTvPlaylistFragment() {
        Intent intent = getIntent();
        String targetCategory = intent.getStringExtra("CategoryName");
        String masterUrlString = intent.getStringExtra("MasterUrl");
        String targetTag = intent.getStringExtra("FilterTag");
        // Without a filter tag the category is used as the filter.
        if (targetTag == null)
            targetTag = targetCategory;
        String containerId = "livetv_side_menu";
        // The tag check means repeated calls, such as from onBackPressed on TV, never stack a
        // second panel.
        if (getSupportFragmentManager().findFragmentByTag(containerId) == null) {
            PlayerLiveTvFragment fragment = PlayerLiveTvFragment.newInstance(
                    ui.isFullscreen() ? 1 : 2,
                    masterUrlString,
                    targetCategory,
                    targetTag
            );
            FragmentManager transaction = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = transaction.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.add(R.id.menu_container, fragment, containerId);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Next episode when no season data exists: increments the number, for example "7" to "8",
     * refreshes titles and looks up a saved position on a worker thread. A non-numeric episode
     * makes parseInt throw, and the press does nothing.
     */
    private void playNextEpisodeFallback() {
        try {
            // The number is parsed before anything is saved, so a non-numeric episode leaves the
            // history and state unchanged.
            int newEpisode = Integer.parseInt(currentEpisode) + 1;
            // Saved before the number changes, so the entry records the episode that was playing.
            saveWatchProgress();
            currentEpisode = String.valueOf(newEpisode);
            fetchedEpisodeStillUrl = "";
            updateMediaTitlesAndDescription();
            String actualShowId = getIntent().getStringExtra("ItemId");
            // The id is read on the main thread and passed in, so the worker thread does not read
            // the intent.
            Thread thread = new Thread(() -> loadFallbackResumePosition(actualShowId));
            thread.start();
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Builds the audio menu and its selected index. For the box server with dubs the list is the
     * dub names with a dubbed or subtitled suffix; otherwise it is Auto followed by every audio
     * track of the player in group order. The index is matched by comparing names with the stored
     * track name.
     */
    private void prepareAudioAndSubtitleData() {
        List<String> titles = new ArrayList<>();
        String currentAudio = prefsViewModel.getAudioTrack().getValue();
        // With no stored track the Auto label is used, so Auto is selected by default.
        if (currentAudio == null) {
            currentAudio = getString(R.string.quality_auto);
        }
        int activeIndex = 0;

        // MovieBox: list the available dubs; otherwise scan the player's audio tracks
        if (serverHelper != null && serverHelper.isCurrentServerMovieBox() && !HDboxExtractor.availableDubs.isEmpty()) {
            // Here menu indexes equal dub positions with no Auto entry, which onAudioTrackSelected
            // relies on.
            List<HDboxExtractor.DubInfo> dubs = HDboxExtractor.availableDubs;
            for (int i = 0; i < dubs.size(); i++) {
                String name = dubs.get(i).name;
                String lowerName = name.toLowerCase(Locale.ROOT);
                // The suffix is chosen from a case-insensitive look at the dub name; names with
                // neither word are listed as they are.
                if (lowerName.contains("dub")) {
                    name += " (" + getString(R.string.dubbed_content) + ")";
                } else if (lowerName.contains("sub")) {
                    name += " (" + getString(R.string.subtitled_content) + ")";
                }
                titles.add(name);
                // The comparison uses the name after the suffix was added, which is also the name
                // stored when a dub is chosen.
                if (name.equals(currentAudio)) activeIndex = i;
            }
        } else if (playerController != null && playerController.getPlayer() != null) {
            // Auto takes index 0, so the first track is 1; onAudioTrackIndexChanged and
            // onAudioTrackSelected count the same way.
            titles.add(getString(R.string.quality_auto));
            int index = 1;

            for (Tracks.Group trackGroup : playerController.getPlayer().getCurrentTracks().getGroups()) {
                if (trackGroup.getType() == C.TRACK_TYPE_AUDIO) {
                    for (int i = 0; i < trackGroup.length; i++) {
                        Format format = trackGroup.getTrackFormat(i);
                        String languageName;
                        if (format.language != null) {
                            languageName = LanguagesUtil.getLanguageNameFromCode(this, format.language);
                            if (languageName == null) languageName = format.language.toUpperCase(Locale.ROOT);
                        } else {
                            // A track without language is named after its menu slot, for example
                            // "Track 1" for the first track, since titles then holds only Auto.
                            languageName = "Track " + titles.size();
                        }

                        // A non-null label replaces the language name outright. A positive channel
                        // count is then added, for example "English (6ch)".
                        if (format.label != null) {
                            languageName = format.label;
                        }
                        if (format.channelCount > 0) {
                            languageName += " (" + format.channelCount + "ch)";
                        }
                        titles.add(languageName);
                        // Names are not deduplicated here, unlike quality, so each track keeps its
                        // own slot; duplicate names select the last one that matches.
                        if (languageName.equals(currentAudio)) {
                            activeIndex = index;
                        }
                        index++;
                    }
                }
            }
        }

        // Publish the list, with at least the Auto entry
        if (titles.isEmpty()) {
            titles.add(getString(R.string.quality_auto));
        }

        subtitleViewModel.setAvailableAudioTracks(titles);
        // The index is only published when it differs, so the observer does not run for an
        // unchanged value.
        if (subtitleViewModel.getSelectedAudioTrackIndex().getValue() == null ||
                subtitleViewModel.getSelectedAudioTrackIndex().getValue() != activeIndex) {
            subtitleViewModel.setSelectedAudioTrackIndex(activeIndex);
        }
    }

    /**
     * Builds the quality menu and its selected index. On the box server the list is the
     * resolutions the extractor found; otherwise it is Auto followed by one label per distinct
     * video track label. Example: tracks 1080/5.2 Mbps, 1080/5.2 Mbps and 720/2.5 Mbps give Auto
     * at 0, the 1080 label at 1 and the 720 label at 2.
     */
    private void prepareQualityData() {
        List<String> titles = new ArrayList<>();
        String currentQuality = prefsViewModel.getQuality().getValue();

        // Fall back to "Auto" when nothing is selected
        if (currentQuality == null) {
            currentQuality = getString(R.string.quality_auto);
        }

        int activeIndex = 0;

        // Box mode has no Auto entry of its own; the selection is whatever resolution name matches
        // the stored quality.
        if (serverHelper != null && serverHelper.isCurrentServerMovieBox() && !HDboxExtractor.availableQualities.isEmpty()) {
            // 1. MOVIE-BOX MODE: Read the qualities directly from HDboxExtractor
            List<HDboxExtractor.StreamQuality> boxQualities = HDboxExtractor.availableQualities;
            for (int i = 0; i < boxQualities.size(); i++) {
                titles.add(boxQualities.get(i).resolution);

                // Compare with what the user had selected, including the "Auto" selection
                if (boxQualities.get(i).resolution.equals(currentQuality)) {
                    activeIndex = i;
                }
            }
        } else if (playerController != null && playerController.getPlayer() != null) {
            // 2. LAN MODE: Scan ExoPlayer tracks
            titles.add(getString(R.string.quality_auto));
            int index = 1;

            for (Tracks.Group trackGroup : playerController.getPlayer().getCurrentTracks().getGroups()) {
                if (trackGroup.getType() == C.TRACK_TYPE_VIDEO) {
                    for (int i = 0; i < trackGroup.length; i++) {
                        Format format = trackGroup.getTrackFormat(i);
                        String qualityName = getFriendlyQualityName(this, format);
                        // Duplicate labels are skipped and index only advances for new ones, so it
                        // stays equal to the position in titles.
                        if (!titles.contains(qualityName)) {
                            titles.add(qualityName);
                            if (qualityName.equals(currentQuality)) {
                                activeIndex = index;
                            }
                            index++;
                        }
                    }
                }
            }
        }

        // Guarantee at least the Auto entry
        if (titles.isEmpty()) {
            titles.add(getString(R.string.quality_auto));
        }

        prefsViewModel.setAvailableQualities(titles);
        // Published only when different, so onQualityIndexChanged does not run for an unchanged
        // value.
        if (prefsViewModel.getSelectedQualityIndex().getValue() == null ||
                prefsViewModel.getSelectedQualityIndex().getValue() != activeIndex) {
            prefsViewModel.setSelectedQualityIndex(activeIndex);
        }
    }

    /**
     * Live setup once the master URL is known. It remembers this channel as the last one, shows
     * the logo, and either loads the playlist to pick a channel, when FetchFirstChannel is set, or
     * builds a channel from the intent extras and plays it. It then shows the embedded lists on
     * phones or the channel panel on TV.
     */
    private void proceedWithLiveInitialization(Intent intent) {
        // Save Last Live Channel
        if (this.channelId != null && this.channelCategory != null) {
            // FirstChannelCallback reads these values back to reopen the same channel next time.
            getSharedPreferences("last_live_channel", MODE_PRIVATE).edit()
                    .putString("channelId", this.channelId)
                    .putString("categoryName", this.channelCategory)
                    .apply();
        }

        // Load live poster
        String logo = intent.getStringExtra("Logo");
        if (logo != null && !logo.isEmpty()) {
            if (!isTv)
                Glide.with(this).load(logo).listener(new UniversalImageListener()).into(ui.iconPort);
        }

        // Check if we need to dynamically fetch the first available channel (For TV)
        if (intent.getBooleanExtra("FetchFirstChannel", false)) {
            // The flag is cleared before loading so a later pass through this method does not load
            // the playlist again.
            intent.putExtra("FetchFirstChannel", false); // Prevent loop
            PlaylistManager.getInstance().loadData(this, new FirstChannelCallback(this));
        } else {
            // Build Channel Object and Play Normally
            com.norrotec.rplayer.models.Channel firstChannel = new com.norrotec.rplayer.models.Channel();
            firstChannel.setName(intent.getStringExtra("Title"));
            firstChannel.setLogo(intent.getStringExtra("Logo"));
            firstChannel.setReferer(intent.getStringExtra("Referer"));
            firstChannel.setUserAgent(intent.getStringExtra("UserAgent"));
            firstChannel.setCategory(intent.getStringExtra("CategoryName"));
            firstChannel.setCustomId(intent.getStringExtra("ChannelId"));
            firstChannel.setClearKeyId(intent.getStringExtra("ClearKeyId"));
            firstChannel.setClearKeyVal(intent.getStringExtra("ClearKeyVal"));

            // URLs and labels are parallel lists; a missing or shorter label list gives "Source
            // 1", "Source 2" and so on.
            java.util.ArrayList<String> mediaUrls = intent.getStringArrayListExtra("MediaUrls");
            java.util.ArrayList<String> mediaLabels = intent.getStringArrayListExtra("MediaLabels");

            if (mediaUrls != null && !mediaUrls.isEmpty()) {
                java.util.ArrayList<com.norrotec.rplayer.models.Channel.Source> sources = new java.util.ArrayList<>();
                for (int i = 0; i < mediaUrls.size(); i++) {
                    com.norrotec.rplayer.models.Channel.Source source = new com.norrotec.rplayer.models.Channel.Source();
                    source.setUrl(mediaUrls.get(i));
                    // The label index i matches the URL index, and the generated name counts from
                    // 1.
                    source.setLabel(mediaLabels != null && i < mediaLabels.size() ? mediaLabels.get(i) : "Source " + (i + 1));
                    sources.add(source);
                }
                firstChannel.setSources(sources);
            }

            // onIntentReady already set channelId from the same launch; without clearing it,
            // playNewChannel would see the same id and return without playing.
            this.channelId = null;
            playNewChannel(firstChannel);
            // Phones get the embedded lists under the player; TV opens the channel panel instead.
            if (!isTv)
                setupEmbeddedLiveTvPlaylist();
            else
                openLiveTvPlaylistFragment();

            ui.hideLoading();
            checkAndShowTutorial();
        }
    }

    /**
     * Writes the current position to history on a worker thread. It is skipped for live, ready
     * VOD, items without an id, an unknown duration, or a position within 10 seconds of the last
     * write. Every value is copied into locals first, so the thread sees the state at call time.
     */
    private void saveWatchProgress() {
        if (playerController == null || playerController.getPlayer() == null || isLive)
            return;
        Intent intent = getIntent();
        String mediaType = intent.getStringExtra("MediaType");
        if ("ReadyVod".equals(mediaType))
            return;
        // Older launches pass the id under "id"; onCreate copies it into ItemId too.
        String id = intent.getStringExtra("ItemId");
        if (id == null)
            id = intent.getStringExtra("id");
        if (id == null || id.isEmpty())
            return;

        // Duration and position are read together on the main thread, where the player must be
        // called.
        long total = playerController.getPlayer().getDuration();
        long pos = playerController.getPlayer().getCurrentPosition();
        // A zero, negative or unset duration means the length is not known yet, so no history
        // entry is written.
        if (total <= 0 || total == C.TIME_UNSET)
            return;

        // Only save if position moved significantly (10 seconds)
        // to avoid spamming syncs and disk writes for tiny pauses.
        if (Math.abs(pos - lastSavedPos) < 10000) {
            return;
        }
        // Updated before the thread runs, so a second call right after does not write again.
        lastSavedPos = pos;

        // Movies and drama items use the plain title; episodes use MediaTitle with its season and
        // episode suffix.
        String displayTitle = (isMovie || isLazyDramaVod) ? baseShowTitle : MediaTitle;
        if (displayTitle == null || displayTitle.isEmpty())
            displayTitle = "Untitled";
        // Poster choice: the backdrop extra for drama, the movie backdrop for movies, the episode
        // still or else the show poster for series; any empty result falls back to the channel
        // logo.
        String poster = isLazyDramaVod ? intent.getStringExtra("MediaBackdrop") :
                (isMovie ? fetchedPosterUrl : (fetchedEpisodeStillUrl != null && !fetchedEpisodeStillUrl.isEmpty() ? fetchedEpisodeStillUrl : fetchedPosterUrl));
        if (poster == null || poster.isEmpty())
            poster = channelLogo;
        String imdbId = this.fetchedImdbId;
        String finalId = id;
        String finalDisplayTitle = displayTitle;
        String finalPoster = poster;
        long finalPos = pos;
        long finalTotal = total;
        String finalEpisodeId = intent.getStringExtra("EpisodeId");
        // Anything that is not a movie, drama items included, is typed as "tv".
        String type = isMovie ? "movie" : "tv";
        // The episode is read now: playNewEpisode changes it right after this call.
        String season = currentSeason, episode = currentEpisode;
        new Thread(() -> {
            saveWatchProgressToHistory(finalId, type, finalDisplayTitle, finalPoster, finalPos, finalTotal, imdbId, mediaType, finalEpisodeId, season, episode);
        }).start();
    }

    /**
     * Prepares casting on non-TV devices: gets the shared cast context and builds a listener that
     * loads the current media whenever a session starts or resumes. The listener is registered in
     * onResume and removed in onPause.
     */
    private void setupCast() {
        if (isTv) return;

        // getSharedInstance throws when cast services are unavailable; castContext then stays null
        // and onResume and onPause skip registration.
        try {
            castContext = CastContext.getSharedInstance(this);
        } catch (Exception ignored) {
        }
        // Only started, resumed and ended change state; the other callbacks are left empty.
        sessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionStarting(@NonNull CastSession session) {
            }

            @Override
            public void onSessionStarted(@NonNull CastSession session, @NonNull String sessionId) {
                // Loading right after the session starts sends whatever is currently playing to
                // the receiver.
                castSession = session;
                loadRemoteMedia();
            }

            @Override
            public void onSessionStartFailed(@NonNull CastSession session, int error) {
            }

            @Override
            public void onSessionEnding(@NonNull CastSession session) {
            }

            @Override
            public void onSessionEnded(@NonNull CastSession session, int error) {
                // Clearing the session stops later loadRemoteMedia calls from using an ended
                // session.
                castSession = null;
            }

            @Override
            public void onSessionResuming(@NonNull CastSession session, @NonNull String sessionId) {
            }

            @Override
            public void onSessionResumed(@NonNull CastSession session, boolean wasSuspended) {
                castSession = session;
                loadRemoteMedia();
            }

            @Override
            public void onSessionResumeFailed(@NonNull CastSession session, int error) {
            }

            @Override
            public void onSessionSuspended(@NonNull CastSession session, int reason) {
            }
        };
    }

    /**
     * Sets up the two embedded lists for phones and loads the combined playlist. Nothing happens
     * without both list views or without a master URL.
     */
    final void setupEmbeddedLiveTvPlaylist() {
        RecyclerView categoriesRv = ui.recyclerview_categories;
        RecyclerView channelsRv = ui.recyclerview_channels;

        // The master URL is needed to build the channel adapter.
        if (categoriesRv == null || channelsRv == null || masterUrl == null)
            return;

        categoriesRv.setLayoutManager(new LinearLayoutManager(this));
        categoriesRv.setHasFixedSize(true);

        channelsRv.setLayoutManager(new LinearLayoutManager(this));
        channelsRv.setHasFixedSize(true);

        // "COMBINED" is the grouping mode handed to the adapters and the load callback.
        loadEmbeddedPlaylistData("COMBINED");
    }

    /**
     * Wires every button, the time bar, controller visibility and a player listener for
     * end-of-media and ready events, then the view model observers. Buttons missing from the
     * current layout are skipped one by one.
     */
    private void setupListeners() {

        // Setup Attractive Gesture Listener
        if (!isTv) {
            // Replaces the detector built in onCreate, so the touch listener uses this one.
            gestureDetector = new GestureDetector(this, gestureHelper);

            ui.playerView.setOnTouchListener((v, event) -> onPlayerTouch(v, event));
        }
        if (ui.btn_unlock != null) {
            ui.btn_unlock.setOnClickListener(v -> unlockControls(v));
        }
        if (ui.btn_playback_speed != null) {
            ui.btn_playback_speed.setOnClickListener(v -> cyclePlaybackSpeed(v));
        }
        if (ui.btn_forward != null) {
            ui.btn_forward.setOnClickListener(v -> seekForward10(v));
        }
        if (ui.btn_rewind != null) {
            ui.btn_rewind.setOnClickListener(v -> seekBackward10(v));
        }
        if (ui.btn_aspect_ratio != null) {
            ui.btn_aspect_ratio.setOnClickListener(v -> cycleAspectRatio(v));
        }
        if (ui.btn_lock != null) {
            ui.btn_lock.setOnClickListener(v -> lockControls(v));
        }
        if (ui.btn_save != null) {
            ui.btn_save.setOnClickListener(v -> onFavoriteClicked(v));
        }
        if (ui.btn_cast != null)
            ui.btn_cast.setOnClickListener(v -> onCastClicked(v));
        if (ui.serverButton != null)
            ui.serverButton.setOnClickListener(v -> serverHelper.showServerSelectionDialog());
        if (ui.serverButtonTv != null)
            ui.serverButtonTv.setOnClickListener(v -> serverHelper.showServerSelectionDialog());
        if (ui.imageview_playlist != null) {
            if (ui.imageview_playlist != null)
                ui.imageview_playlist.setOnClickListener(v -> onPlaylistClicked(v));
        }
        // Moving the thumb seeks continuously, so the picture follows the drag; stopping seeks
        // once more to the final point unless the scrub was cancelled.
        timeBar.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(@NonNull TimeBar timeBar, long position) {
                if (ui.currentTime != null) {
                    ui.currentTime.setText(formatTime(position));
                }
            }

            @Override
            public void onScrubMove(@NonNull TimeBar timeBar, long position) {
                if (ui.currentTime != null) {
                    ui.currentTime.setText(formatTime(position));
                }
                // Each move event issues a seek, so a long drag sends many seeks.
                if (playerController != null) {
                    playerController.seekTo(position);
                }
            }

            @Override
            public void onScrubStop(@NonNull TimeBar timeBar, long position, boolean canceled) {
                // A cancelled scrub skips this final seek, but the seeks sent during the move have
                // already happened.
                if (!canceled && playerController != null) {
                    playerController.seekTo(position);
                }
            }
        });
        // The custom control fade in onControllerVisibilityChanged follows the built-in
        // controller's visibility.
        ui.playerView.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) visibility -> onControllerVisibilityChanged(visibility));
        ui.playPauseButton.setOnClickListener(v -> onPlayPauseClicked(v));
        ui.backButton.setOnClickListener(v -> onBackClicked(v));

        ui.rotateButton.setOnClickListener(v -> {
            toggleFullscreenClicked(v);
        });
        // Placed after the button wiring so the save and report flags it sets apply to buttons
        // already wired.
        checkFavoriteStatus();
        ui.pipButton.setOnClickListener(v -> onPipClicked(v));
        if (ui.tvBtnForward != null) {
            ui.tvBtnForward.setOnClickListener(v -> onNextClicked(v));
        }
        if (ui.tvBtnRewind != null) {
            ui.tvBtnRewind.setOnClickListener(v -> onPreviousClicked(v));
        }

        if (ui.btn_next_channel != null) {
            ui.btn_next_channel.setOnClickListener(v -> onNextChannelClicked(v));
        }
        if (ui.btn_prev_channel != null) {
            ui.btn_prev_channel.setOnClickListener(v -> onPreviousChannelClicked(v));
        }

        ui.menuButton.setOnClickListener(v -> onPreferencesClicked(v));

        ui.BtnSubtitleSound.setOnClickListener(v -> onSubtitlesClicked(v));
        // The listener is only added when a player already exists at this point.
        if (playerController != null && playerController.getPlayer() != null) {
            ExoPlayer player = playerController.getPlayer();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // Autoplay defaults to on and works by clicking the next-episode button, so
                    // it follows whatever listener updateNextEpisodeButton installed.
                    if (playbackState == Player.STATE_ENDED) {
                        // Read at the moment playback ends, so a change in settings applies to the
                        // next episode end.
                        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
                        boolean autoplayEnabled = prefs.getBoolean("autoplay", true);

                        // Auto-trigger the "Next Episode" button exactly as if the user clicked it
                        if (autoplayEnabled && !isMovie && !isLive && ui.nextEpisodeButton != null && ui.nextEpisodeButton.isEnabled()) {
                            ui.nextEpisodeButton.performClick();
                        }
                    } else if (playbackState == 3) {
                        // The ready state is Player.STATE_READY, whose value is 3. Each live
                        // channel counts once, and every 7th ready channel shows an ad to
                        // non-premium users.
                        if (isLive && !hasCountedCurrentChannel) {
                            hasCountedCurrentChannel = true;
                            successfulChannelPlays++;

                            // Every 7 channels (and if user is not premium), play a Live TV ad
                            if (successfulChannelPlays % 7 == 0 && !isUserPremium) {
                                showLiveTvAd();
                            }
                        }
                    }
                }
            });
        }
        if (ui.tvBtnPlayPause != null) {
            ui.tvBtnPlayPause.setOnClickListener(v -> onPlayPauseButtonClicked(v));
        }
        if (ui.tvBtnCc != null) {
            ui.tvBtnCc.setOnClickListener(v -> onSubtitlesButtonClicked(v));
        }
        if (ui.tvBtnSettings != null) {
            ui.tvBtnSettings.setOnClickListener(v -> onQualityButtonClicked(v));
        }
        if (ui.tvBtnSave != null) {
            ui.tvBtnSave.setOnClickListener(v -> onFavoriteButtonClicked(v));
        }

        if (ui.tvBtnPlaylist != null) {
            ui.tvBtnPlaylist.setOnClickListener(v -> onPlaylistButtonClicked(v));
        }
        if (ui.tvBtnNextEpisode != null) {
            ui.tvBtnNextEpisode.setOnClickListener(v -> onNextEpisodeClicked(v));
        }

        // Observers are registered last, once the views they update have been wired.
        setupViewModelObservers();
    }

    /**
     * Builds the tabs under the player; offline playback has none.
     */
    private void setupTabsAndViewPager() {
        String mediaType = getIntent().getStringExtra("MediaType");
        if ("offline".equals(mediaType)) {
            return;
        }
        boolean isTv = "tv".equals(getIntent().getStringExtra("ItemType"));
        PlayerPagerAdapter adapter = new PlayerPagerAdapter(this, isTv);
        ui.view_pager.setAdapter(adapter);
        // Swipes are disabled, so pages only change by tapping a tab.
        ui.view_pager.setUserInputEnabled(false);
        new TabLayoutMediator(ui.tab_layout, ui.view_pager, (tab, position) -> {
            configureTabTitle(isTv, tab, position);
        }).attach();
    }

    /**
     * Connects each view model value to the code that applies it: lock to control visibility,
     * speed to player and label, quality and subtitle switching to track selection, language to
     * manual subtitles, audio index, offset, size and color, quality index, saved state, aspect
     * ratio, and the movie, series and season details.
     */
    private void setupViewModelObservers() {
        prefsViewModel.getIsLocked().observe(this, this::updateControlVisibility);
        prefsViewModel.getPlaybackSpeed().observe(this, this::applyPlaybackSpeed);

        // Observe Subtitle Toasts
        subtitleViewModel.getToastMessage().observe(this, this::showSubtitleActivatedToast);

        // Observe Preferences
        prefsViewModel.getQuality().observe(this, v -> applyTrackSelectionFromState(v));

        // Shares the handler with the quality observer because both feed the same track selection
        // call.
        subtitleViewModel.getSubtitlesEnabled().observe(this, v -> applyTrackSelectionFromState(v));
        subtitleViewModel.getSelectedLanguage().observe(this, v -> loadManualSubtitlesForLanguage(v));

        subtitleViewModel.getSelectedAudioTrackIndex().observe(this, this::onAudioTrackIndexChanged);
        subtitleViewModel.getSubtitleOffset().observe(this, this::applySubtitleOffsetChanged);
        // Size and color changes both restyle the whole subtitle view.
        subtitleViewModel.getSubtitleSize().observe(this, v -> customizeSubtitleView(ui.playerView.getSubtitleView()));
        subtitleViewModel.getSubtitleColor().observe(this, v -> customizeSubtitleView(ui.playerView.getSubtitleView()));

        // Index observers map menu positions to names; the name observers then apply them.
        prefsViewModel.getSelectedQualityIndex().observe(this, this::onQualityIndexChanged);
        prefsViewModel.getPlaybackSpeed().observe(this, this::applyPlaybackSpeedChanged);

        // Observe isChannelSaved from ViewModel to update buttons UI
        prefsViewModel.getIsChannelSaved().observe(this, this::updateBookmarkIcons);

        // Setup Aspect Ratio setting observer
        prefsViewModel.getAspectRatio().observe(this, this::applyAspectRatio);

        // Movie and series details may arrive long after launch, and the handlers end the loading
        // state.
        if (vodInfoViewModel != null) {
            vodInfoViewModel.movieDetails.observe(this, this::onMovieLoaded);
            vodInfoViewModel.tvShowDetails.observe(this, this::onTvShowLoaded);

        }
        if (seasonsViewModel != null) {
            // This observes when the season data is loaded
            seasonsViewModel.seasonDetails.observe(this, this::onSeasonDetailsChanged);
        }
    }

    /**
     * Gets the view models scoped to this activity, so they keep their values across configuration
     * changes. Details are loaded through the helper on phones and straight into vodInfoViewModel
     * on TV. The aspect ratio starts from the saved default.
     */
    private void setupViewModels() {
        prefsViewModel = new ViewModelProvider(this).get(PlayerPreferencesViewModel.class);
        subtitleViewModel = new ViewModelProvider(this).get(PlayerSubtitleViewModel.class);
        seasonsViewModel = new ViewModelProvider(this).get(SeasonsViewModel.class);
        vodInfoViewModel = new ViewModelProvider(this).get(VodInfoViewModel.class);

        Intent intent = getIntent();
        // On TV, details only load when both id and type are present.
        if (!isTv) {
            vodInfoHelper = new PlayerVodInfoHelper(this, ui);
            vodInfoHelper.loadInfo(intent.getStringExtra("ItemId"), intent.getStringExtra("ItemType"));
        } else {
            if (intent.getStringExtra("ItemId") != null && intent.getStringExtra("ItemType") != null)
                vodInfoViewModel.loadDetails(intent.getStringExtra("ItemId"), intent.getStringExtra("ItemType"));
        }

        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        // Fit is used when no default has been saved.
        String defaultAspect = prefs.getString("default_aspect_ratio", "key_aspect_fit");
        prefsViewModel.setAspectRatio(defaultAspect);

    }

    /**
     * Shows a 5-second ad overlay on live playback. The network comes from the app configuration,
     * with the built-in default when missing, and "none" turns the overlay off. Nothing happens if
     * any of the three overlay views is missing.
     */
    private void showLiveTvAd() {
        if (ui.liveAdOverlay == null || ui.liveAdWebView == null || ui.liveAdCountdown == null) return;

        // The configuration may not be loaded yet, in which case the default network applies.
        AppConfig appConfig = AppConfigManager.getInstance(this).getAppConfig();
        String currentNetwork = (appConfig != null && appConfig.appDetails != null && appConfig.appDetails.activeAdNetwork != null)
                ? appConfig.appDetails.activeAdNetwork.toLowerCase() : "adsterra";

        // The value is lower-cased first, so "None" also turns ads off.
        if ("none".equals(currentNetwork)) {
            ui.liveAdOverlay.setVisibility(View.GONE);
            return;
        }

        ui.liveAdOverlay.setVisibility(View.VISIBLE);

        // Load Adsterra in WebView
        AdsterraHelper.loadMerc(ui.liveAdWebView);

        // Start 5 second countdown
        if (adCountDownTimer != null) adCountDownTimer.cancel();

        // 5 seconds with a tick every second; a timer still running from an earlier ad has been
        // cancelled just above.
        adCountDownTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Adding 1 turns the remaining time into a count from 5: 4,990 ms gives 4 + 1 = 5
                // and 995 ms gives 1.
                int secondsLeft = (int) (millisUntilFinished / 1000) + 1;
                String text = ReeznPlayer.this.getString(R.string.skipping_ad) + " " + secondsLeft + " s";
                ui.liveAdCountdown.setText(text);
            }

            public void onFinish() {
                ui.liveAdOverlay.setVisibility(View.GONE);
                // Loading a blank page stops any media still playing in the web view.
                ui.liveAdWebView.loadUrl("about:blank"); // Stop loading media in the web view
            }
        }.start();
    }

    /**
     * The view model's saved value drives the bookmark icons through updateBookmarkIcons.
     */
    private void updateFavoriteUi() {
        // Delegate all UI state updates for save/star buttons to the ViewModel
        if (prefsViewModel != null)
            prefsViewModel.setIsChannelSaved(isChannelSaved);
    }

    /**
     * Sets MediaTitle, the toolbar title and the description labels. Movies, live and drama items
     * show only the title; regular series show the show title with season and episode in the
     * description, while MediaTitle gets the "Title S2E5" form used for favorites and history.
     */
    private void updateMediaTitlesAndDescription() {
        String showTitle = baseShowTitle != null ? baseShowTitle : "";

        // Keeps the server helper's search title in step with the show title.
        if (serverHelper != null && // Keep the helper's title in sync
                baseShowTitle != null) {
            serverHelper.updateTitle(baseShowTitle);
        }

        // Movies clear and hide both description labels.
        if (isMovie) {
            MediaTitle = showTitle;
            ui.setTitles(showTitle);
            if (ui.mediaDescription != null) {
                ui.mediaDescription.setText("");
                ui.mediaDescription.setVisibility(View.GONE);
            }
            if (ui.mediaDescriptionLand != null) {
                ui.mediaDescriptionLand.setText("");
                ui.mediaDescriptionLand.setVisibility(View.GONE);
            }
        } else {
            // Live and drama items hide the labels without clearing their text.
            if (isLive || isLazyDramaVod) {
                MediaTitle = showTitle;
                ui.setTitles(showTitle); // Shows the top-right toolbar title

                // Explicitly hide the season/episode labels so they don't overlap
                if (ui.mediaDescription != null) {
                    ui.mediaDescription.setVisibility(View.GONE);
                }
                if (ui.mediaDescriptionLand != null) {
                    ui.mediaDescriptionLand.setVisibility(View.GONE);
                }
            } else {
                // ==========================================
                // THIS IS THE REGULAR TV SHOW SECTION
                // ==========================================
                if (baseShowTitle == null) {
                    MediaTitle = "";
                    ui.setTitles("");
                } else {
                    // Example: "Dark", season "2", episode "5" gives MediaTitle "Dark S2E5" while
                    // the toolbar shows "Dark".
                    MediaTitle = String.format(Locale.US, "%s S%sE%s", baseShowTitle, currentSeason, currentEpisode);
                    ui.setTitles(baseShowTitle);
                }

                if (ui.mediaDescription != null) {
                    // The resource is a format string that takes season and episode in that order.
                    String seasonEpisode = String.format(Locale.US, getString(R.string.show_details), currentSeason, currentEpisode);
                    ui.mediaDescription.setText(seasonEpisode);
                    ui.mediaDescription.setVisibility(View.VISIBLE);
                    if (ui.mediaDescriptionLand != null) {
                        ui.mediaDescriptionLand.setText(seasonEpisode);
                        ui.mediaDescriptionLand.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Sets the next-episode button to one of three states. With season data holding episode N+1 it
     * is enabled and plays that episode. With no season episodes at all on a regular series it is
     * enabled and increments the number. Otherwise, including the last episode of a loaded season,
     * it is disabled.
     */
    private void updateNextEpisodeButton() {
        if (ui.nextEpisodeButton == null) return;
        Episode nextEpisode = null;
        boolean hasSeasonEpisodes = false;

        // The same loop also refreshes the current episode's still image.
        if (seasonsViewModel != null && seasonsViewModel.seasonDetails.getValue() != null) {
            List<Episode> episodes = seasonsViewModel.seasonDetails.getValue().getEpisodes();
            if (episodes != null && !episodes.isEmpty()) {
                hasSeasonEpisodes = true;
                // A non-numeric episode number is caught, leaves nextEpisode null and, with season
                // data present, disables the button.
                if (currentEpisode != null) {
                    try {
                        int currentEpNum = Integer.parseInt(currentEpisode);
                        for (Episode ep : episodes) {
                            if (ep.getEpisodeNumber() == currentEpNum) {
                                // A missing still path stores an empty string, which
                                // saveWatchProgress treats as no image.
                                fetchedEpisodeStillUrl = ep.getStillPath() != null ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + ep.getStillPath() : "";
                            }
                            if (ep.getEpisodeNumber() == currentEpNum + 1) {
                                nextEpisode = ep;

                            }
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }


        // Example: a season with episodes 1 to 8 and current "7" finds episode 8; current "8"
        // finds none and, because season data exists, the button is disabled.
        if (nextEpisode != null) {
            // Episode exists in TMDB
            ui.nextEpisodeButton.setAlpha(1.0f);
            ui.nextEpisodeButton.setEnabled(true);
            Episode finalNextEp = nextEpisode;
            ui.nextEpisodeButton.setOnClickListener(vClicked -> onNextEpisodeSelected(finalNextEp, vClicked));

        } else if (!hasSeasonEpisodes && currentEpisode != null && !isMovie && !isLive && !isLazyDramaVod) {
            // No season data loaded: fall back to incrementing the episode number
            ui.nextEpisodeButton.setAlpha(1.0f);
            ui.nextEpisodeButton.setEnabled(true);
            ui.nextEpisodeButton.setOnClickListener(this::onNextEpisodeFallbackClicked);
        } else {

            // Episode does not exist (e.g., tried to go past E8 into a season with only 8 episodes)
            ui.nextEpisodeButton.setAlpha(0.5f);
            ui.nextEpisodeButton.setEnabled(false);
            ui.nextEpisodeButton.setOnClickListener(null);
        }
    }

    /**
     * Puts the player back to full size after shrinkPlayerView: clears mini mode, animates over
     * 250 ms, pins the container to the parent and turns the controller back on. In these
     * parameters 0 is the parent id, -1 means unset for anchors and match-parent for sizes, and a
     * height of 0 lets the ratio decide it.
     */
    public void expandPlayerView() {
        if (ui == null || ui.playerContainer == null) return;
        isMiniPlayer = false;
        ViewGroup root = (ViewGroup) ui.playerContainer.getParent();
        Transition transition = new AutoTransition();
        transition.setDuration(250);
        TransitionManager.beginDelayedTransition(root, transition);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ui.playerContainer.getLayoutParams();

        // Reset anchors
        params.startToStart = 0;
        // Start, end and top are pinned to the parent in both cases; only the bottom anchor
        // differs.
        params.endToEnd = 0;
        params.topToTop = 0;
        // Fullscreen fills the parent; portrait is full width with height set by the ratio, for
        // example 1080 px wide gives 607 px high.
        if (ui.isFullscreen()) {
            params.width = -1;
            params.height = -1;
            params.dimensionRatio = null;
            params.bottomToBottom = 0;
        } else {
            // Standard Portrait Mode
            params.width = -1;
            // A height of 0 is match-constraint, which "H,16:9" turns into a height derived from
            // the width.
            params.height = 0;
            params.dimensionRatio = "H,16:9";
            params.bottomToBottom = -1;
        }

        params.setMarginEnd(0);
        params.setMarginStart(0);
        params.topMargin = 0;
        params.bottomMargin = 0;

        ui.playerContainer.setLayoutParams(params);
        ui.playerContainer.setElevation(0);
        ui.playerContainer.setFocusable(false);
        ui.playerContainer.setClickable(false);
        ui.playerContainer.setOnClickListener(null);
        ui.playerContainer.requestLayout();

        if (ui.playerView != null) {
            ui.playerView.setUseController(true);
        }
    }


    // -----------------------------------------------------------------------
    // --- Public APIs ---
    public long getCurrentPosition() {
        // Returns 0 when there is no player, so callers such as casting and subtitle sync start
        // from the beginning in that case.
        if (playerController != null && playerController.getPlayer() != null) {
            return playerController.getPlayer().getCurrentPosition();
        }
        return 0;
    }

    /**
     * Exposed so fragments can drive server selection.
     */
    public PlayerServerHelper getServerHelper() {
        return serverHelper;
    }

    /**
     * Called by the audio menu. It stores the name and index first; the index observer then sees
     * the same name and returns, so this method applies the choice itself. On the box server with
     * dubs it restarts with the chosen dub at the current position; otherwise it sets an audio
     * override by menu index.
     */
    public void onAudioTrackSelected(int index, String trackName) {
        prefsViewModel.setAudioTrack(trackName);
        subtitleViewModel.setSelectedAudioTrackIndex(index);


        // Menu indexes equal dub positions in this mode, as built by prepareAudioAndSubtitleData.
        if (serverHelper != null && serverHelper.isCurrentServerMovieBox() && !HDboxExtractor.availableDubs.isEmpty()) {
            List<HDboxExtractor.DubInfo> dubs = HDboxExtractor.availableDubs;
            if (index < dubs.size()) {
                HDboxExtractor.DubInfo targetDub = dubs.get(index);

                // BUILD PROTECTED KEYWORD
                String protectedDubTag = "DUB||" + targetDub.subjectId + "||" + targetDub.detailPath;

                // Anti-Loop Breaker
                if (protectedDubTag.equals(getIntent().getStringExtra("Title"))) return;

                // The position is taken before stopping so the new dub resumes at the same point.
                long currentPos = getCurrentPosition();

                // 1. Reset the cached qualities
                HDboxExtractor.availableQualities.clear();

                // Update intent for the restart
                getIntent().putExtra("StartPosition", currentPos);
                // The tag travels in the Title extra; the check above compares with it so choosing
                // the dub already playing does nothing.
                getIntent().putExtra("Title", protectedDubTag);

                if (playerController != null)
                    playerController.stopForSwitching();

                // The qualities cleared just above are rebuilt from the new dub's source.
                serverHelper.playMovieBoxDub(protectedDubTag);
            }
            return;
        }
        if (playerController != null && playerController.getPlayer() != null) {
            // Index 0 is Auto and clears overrides; higher indexes count audio tracks in group
            // order, as in onAudioTrackIndexChanged.
            if (index == 0) {
                // Index 0 equals Auto. Clear overrides to let ExoPlayer choose the language.
                ExoPlayer player = this.playerController.getPlayer();
                TrackSelectionParameters.Builder parametersBuilder = player.getTrackSelectionParameters().buildUpon();
                parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
                player.setTrackSelectionParameters(parametersBuilder.build());

            } else {
                // Update track to Sepfic Language without altering Saved quality constraints.
                int currentTrackIndex = 1;
                // Same numbering as onAudioTrackIndexChanged: Auto is 0, then one slot per track
                // of each audio group in group order. It must stay in step with the list built by
                // prepareAudioAndSubtitleData.
                for (Tracks.Group trackGroup : this.playerController.getPlayer().getCurrentTracks().getGroups()) {

                    if (trackGroup.getType() == C.TRACK_TYPE_AUDIO) {
                        for (int i = 0; i < trackGroup.length; i++) {
                            if (currentTrackIndex == index) {
                                TrackSelectionOverride override = new TrackSelectionOverride(trackGroup.getMediaTrackGroup(), i);

                                ExoPlayer player = this.playerController.getPlayer();
                                TrackSelectionParameters.Builder parametersBuilder = player.getTrackSelectionParameters().buildUpon();
                                parametersBuilder.setOverrideForType(override);
                                player.setTrackSelectionParameters(parametersBuilder.build());
                                return;
                            }
                            currentTrackIndex++;
                        }
                    }
                }
            }
        }

    }

    /**
     * Back handling in order: fullscreen-launch requests close at once; on TV with live playback
     * the first press opens the channel panel and a press while it is shown closes the player;
     * other TV content closes; a phone in fullscreen drops to portrait and frees rotation;
     * anything else uses the default behaviour, which pops side panels first.
     */
    @Override
    public void onBackPressed() {
        // Checked first, so such launches never use the fullscreen or TV rules below.
        if (getIntent().getBooleanExtra("StartFullscreen", false)) {
            super.onBackPressed();
            return;
        }
        // Once the panel is open, the next back press reaches this check with the panel present
        // and closes the activity.
        if (isTv && isLive) {
            if (getSupportFragmentManager().findFragmentByTag("livetv_side_menu") == null) {
                openLiveTvPlaylistFragment();
            } else {
                finish(); // Force fully close the Activity
            }

        } else if (isTv) {
            finish();
        } else if (ui.isFullscreen()) {
            // Rotation is unlocked so the device orientation can take over again.
            ui.setFullscreen(false);
            // RESTORE FLEXIBLE ROTATION
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * On phones the layout follows physical rotation: landscape goes fullscreen and portrait
     * leaves it. TV, fullscreen launches and picture-in-picture keep their layout. The embedded
     * lists are then shown or hidden to match.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isTv) return;
        // Fullscreen launches keep fullscreen whatever the rotation.
        if (getIntent().getBooleanExtra("StartFullscreen", false)) return;
        if (isInPictureInPictureMode()) return;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!ui.isFullscreen()) {
                ui.setFullscreen(true);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (ui.isFullscreen()) {
                ui.setFullscreen(false);
            }
        }
        // Runs even when no change was needed, so list visibility always matches the current mode.
        updateEmbeddedUIState();
    }

    /**
     * Setup order matters: content view, TV detection and legacy extras come before the UI
     * controller; then view models, window flags and orientation; then cast, ads, gestures, the
     * server helper and, last among helpers, the player controller that takes the server helper.
     * The intent flags are read before the history lookup thread starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reezn_player);
        // Decided once; later code reads the field.
        this.isTv = isTvDevice(this);
        Intent intent = getIntent();

        // Older launches use "id" and "type"; copying them into ItemId and ItemType lets
        // everything below read one name.
        if (intent.getStringExtra("ItemId") == null && intent.getStringExtra("id") != null) {
            intent.putExtra("ItemId", intent.getStringExtra("id"));
        }
        if (intent.getStringExtra("ItemType") == null && intent.getStringExtra("type") != null) {
            intent.putExtra("ItemType", intent.getStringExtra("type"));
        }
        // The UI controller must exist before setupViewModels, which passes it to the detail
        // helper.
        bindViews();

        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // The view models must exist before anything below reads them, such as
        // customizeSubtitleView.
        setupViewModels();
        if (!isTv)
            setupTabsAndViewPager();
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Lets the video extend into the display cutout along the short edges on API 28 and
            // above.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Respect flexible/fullscreen orientation on mobile only
        checkInitialOrientation();

        // Runs on every launch on its own thread, so leftover subtitle and temporary files do not
        // build up.
        forceDeleteCacheFiles();

        try {
            // If the asset cannot be loaded, the field stays null.
            customSubtitleTypeface = Typeface.createFromAsset(getAssets(), "fonts/plex_sans_regular.ttf");
        } catch (Exception e) {
            customSubtitleTypeface = null;
        }

        // Cast setup returns at once on TV, so castContext stays null there.
        setupCast();
        adHelper = new PlayerAdHelper(this, ui);

        // The TV check is made again through the same settings override, so it agrees with the
        // isTv field.
        if (!isTvDevice(this)) {
            gestureHelper = new PlayerGestureHelper(this, ui);
            gestureDetector = new GestureDetector(this, gestureHelper);
        } else {
            gestureHelper = null;
            gestureDetector = null;
        }

        if (isTv) {
            if (prefsViewModel != null) prefsViewModel.setShowCastButton(false);
        } else {
            if (prefsViewModel != null) prefsViewModel.setShowCastButton(false);
        }

        // The server helper reports through this callback: the chosen source, updated subtitle
        // lists, switching, errors and the server name.
        serverHelper = new PlayerServerHelper(this, ui, new PlayerServerHelper.ServerCallback() {
            @Override
            public void onPlaySource(String url, String title, String poster, List<SubtitleInfo> subtitles) {
                currentMediaUrl = url;
                // The stored start position is used once: it is reset to 0 after play, so later
                // source changes start at 0 unless something sets StartPosition again, as
                // onQualitySelected and onAudioTrackSelected do.
                long start = getIntent().getLongExtra("StartPosition", 0);
                String cId = getIntent().getStringExtra("ClearKeyId");
                String cVal = getIntent().getStringExtra("ClearKeyVal");

                if (subtitleViewModel != null)
                    subtitleViewModel.setAvailableSubtitles(subtitles);

                if (playerController != null) {
                    playerController.play(url, title, poster, subtitles, isLive, start, cId, cVal);
                    // Reset only after play has received the value.
                    getIntent().putExtra("StartPosition", 0L);

                    // Safe apply of existing manual subs without resetting color
                    if (subtitleViewModel != null) {
                        // Subtitles already selected are loaded again from the new source's list,
                        // matched by the same display tag.
                        String lang = subtitleViewModel.getSelectedLanguage().getValue();
                        if (lang != null && subtitles != null) {
                            List<SubtitleInfo> matches = new ArrayList<>();
                            for (SubtitleInfo si : subtitles) {
                                if (lang.equals(si.originalDisplayName)) matches.add(si);
                            }
                            if (!matches.isEmpty()) playerController.loadManualSubtitles(matches);
                        }
                    }
                }
            }

            @Override
            public void onSubtitlesUpdated(List<SubtitleInfo> subtitles) {
                // The view model chooses the initial language from the new list.
                if (subtitleViewModel == null) return;
                subtitleViewModel.setAvailableSubtitles(subtitles);
                // Called once per title's fetch, so a server switch or the user's own choice is kept.
                subtitleViewModel.selectInitialLanguage();
            }

            @Override
            public void onServerSwitching() {
                // The current stream stops before the helper resolves the next server.
                if (playerController != null) playerController.stopForSwitching();
            }

            @Override
            public void onError(String error) {
                ui.showError(error);
            }

            @Override
            public void onServerNameChanged(String name) {
                if (prefsViewModel != null) prefsViewModel.setServerName(name);
            }
        });

        // Built after the server helper and gesture helper, which it receives.
        playerController = new PlayerController(this, ui, serverHelper, gestureHelper);

        // Create and populate prefsRef early
        AtomicReference<SharedPreferences> prefsRef = new AtomicReference<>(getSharedPreferences("user_data", MODE_PRIVATE));

        // The controller does not appear on its own at start or after buffering; onResume shows it
        // on later resumes.
        ui.playerView.setControllerAutoShow(false);
        customizeSubtitleView(ui.playerView.getSubtitleView());
        ui.hideError();
        ui.showLoading(true);

        String itemType = intent.getStringExtra("ItemType");
        // Live, movie, ready and drama modes all come from intent extras; movie mode is also set
        // by the "One" value of StaticHlsType.
        this.isLive = "LiveHls".equals(intent.getStringExtra("MediaType"));
        this.isMovie = "movie".equalsIgnoreCase(itemType) || "One".equals(intent.getStringExtra("StaticHlsType"));
        boolean skipWarning = "ReadyVod".equals(intent.getStringExtra("MediaType"));
        this.isLazyDramaVod = "LazyDramaVod".equals(intent.getStringExtra("MediaType"));
        masterUrl = intent.getStringExtra("MasterUrl");
        String showId = intent.getStringExtra("Title");

        // Strip the SxxEyy suffix from the title
        if (showId != null && !this.isMovie && !this.isLive && !this.isLazyDramaVod) {
            // Removes a trailing episode marker in any letter case: "Dark - S01E03 Secrets" and
            // "Dark S1E3" both become "Dark". Only regular series are cleaned.
            String cleaned = showId.replaceAll("(?i)\\s*(?:-|\\s)*S\\d+E\\d+.*$", "").trim();
            showId = cleaned;

            intent.putExtra("Title", showId);
        }
        baseShowTitle = showId;
        // Null season or episode here is resolved by onWatchHistoryLoaded on the worker thread.
        currentSeason = intent.getStringExtra("Season");
        currentEpisode = intent.getStringExtra("Episode");
        String id = intent.getStringExtra("ItemId");
        long startPosition = intent.getLongExtra("StartPosition", 0);

        // Drama items show their backdrop at once on phones; TV skips the image.
        if (this.isLazyDramaVod) {
            String backdropUrl = intent.getStringExtra("MediaBackdrop");
            if (backdropUrl != null && !backdropUrl.isEmpty() && ui.imageview_poster != null) {
                if (!isTv)
                    Glide.with(this).load(backdropUrl).into(ui.imageview_poster);
            }
        }

        // Watch history lookup in background
        new Thread(() -> onWatchHistoryLoaded(startPosition, id, intent, skipWarning, prefsRef)).start();
    }

    /**
     * Stops the ad timer and clears both handlers before releasing the helpers, so no queued
     * runnable runs against released objects.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adCountDownTimer != null) {
            adCountDownTimer.cancel();
        }

        // Clean up all message queues to prevent leaks
        longPressHandler.removeCallbacksAndMessages(null);
        // A null token removes every callback and message.
        mainHandler.removeCallbacksAndMessages(null);
        if (gestureHelper != null)
            gestureHelper.cleanup();
        if (serverHelper != null)
            serverHelper.cleanup();
        if (playerController != null)
            playerController.release();
        if (adHelper != null)
            adHelper.cleanup();
    }

    /**
     * A new launch while this activity is open replaces it with a fresh instance instead of
     * reusing the current state.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish(); // Properly closes and lets Android destroy the old instance cleanly
        startActivity(intent); // Opens the absolutely brand new one
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); // Smooth fade
    }

    /**
     * Removes the cast listener and saves progress unless in picture-in-picture; when finishing or
     * changing configuration the player is also paused. In picture-in-picture nothing is saved
     * here and playback continues.
     */
    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(this);
        // Cast events are only wanted while the activity is in the foreground.
        if (castContext != null && sessionManagerListener != null) {
            castContext.getSessionManager().removeSessionManagerListener(sessionManagerListener, CastSession.class);
        }
        // In picture-in-picture the activity is paused but still on screen, so both the save and
        // the pause are skipped.
        if (!isInPictureInPictureMode()) {
            if (!isFinishing() && !isChangingConfigurations()) {
                saveWatchProgress();
            } else if (playerController != null) {
                saveWatchProgress();
                playerController.onPause();
            }
        }

        // The detail helper pauses together with the activity.
        if (vodInfoHelper != null)
            vodInfoHelper.onPause();
    }

    /**
     * Entering picture-in-picture hides the custom controls. Leaving it while the lifecycle is
     * only CREATED means the activity was stopped rather than brought back, so it finishes;
     * otherwise the controls come back and the earlier fullscreen state is restored.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            ui.playerControls.setVisibility(View.GONE);
        } else {
            // CREATED here means the activity is stopped at this point.
            if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                finish();
            } else {

                ui.playerControls.setVisibility(View.VISIBLE);
                ui.playerView.setUseController(true);
                ui.setFullscreen(wasFullscreenBeforePip);
            }
        }
    }

    /**
     * Lists the qualities that prepareQualityData published (the HDbox list or the player's video
     * tracks, with Auto first). A pick closes the settings panel, stores the index, whose observer
     * applies the track selection, and hands the choice to onQualitySelected.
     */
    public void showQualitySelectionDialog() {
        List<String> qualities = prefsViewModel.getAvailableQualities().getValue();
        if (qualities == null || qualities.isEmpty()) return;

        com.norrotec.rplayer.helpers.DialogUtils.showCustomSelectionDialog(
                this,
                getString(R.string.dialog_title_choose_video_quality),
                qualities,
                prefsViewModel.getQuality().getValue(),
                (which, quality) -> {
                    // The settings panel is closed before the choice is applied, so the dialog
                    // result does not land on an open panel.
                    Fragment side = getSupportFragmentManager().findFragmentByTag("pref_side_menu");
                    if (side instanceof PlayerPreferencesFragment) {
                        ((PlayerPreferencesFragment) side).dismissFragment();
                    }
                    prefsViewModel.setSelectedQualityIndex(which);
                    onQualitySelected(which, quality);
                }
        );
    }

    /**
     * Applies a chosen quality. The choice is always remembered as the preferred box quality; on
     * the box server the current server restarts at the current position with the current subtitle
     * language kept as the default.
     */
    public void onQualitySelected(int index, String quality) {

        String oldQuality = prefsViewModel.getQuality().getValue();

        // Remember the preferred MovieBox quality
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        // Written even when the current server is not the box server.
        prefs.edit().putString("preferred_moviebox_quality", quality).apply();

        // Only box sources restart here; other sources change quality through track selection.
        if (serverHelper != null && serverHelper.isCurrentServerMovieBox()) {
            long currentPos = getCurrentPosition();
            getIntent().putExtra("StartPosition", currentPos);
            // Keeps the current language as the default, so selectInitialLanguage picks it again
            // after the restart.
            if (subtitleViewModel != null && subtitleViewModel.getCurrentLanguageCode() != null) {
                subtitleViewModel.setDefaultSubtitleLanguagePreference(subtitleViewModel.getCurrentLanguageCode());
            }
            if (playerController != null)
                playerController.stopForSwitching();
            serverHelper.switchServer(serverHelper.getCurrentServerName());
        }
    }

    /**
     * Registers the cast listener, reloads subtitle color and size from preferences into the view
     * model and restyles the view. On every resume after the first the controller is turned on and
     * shown. Then resumes the player and the detail helper.
     */
    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(this);
        if (castContext != null && sessionManagerListener != null) {
            castContext.getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);
        }

        // Preferences are read again on each resume, so changes made in the settings screen apply
        // on return.
        if (ui != null && ui.playerView != null) {
            SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
            subtitleViewModel.setSubtitleColor(prefs.getString("subtitle_color", "#FFFFFF"));
            subtitleViewModel.setSubtitleSize(prefs.getFloat("subtitle_size", 0.055f));
            customizeSubtitleView(ui.playerView.getSubtitleView());
            // Skipped on the first resume so the player opens without the controls on screen.
            if (!isInitialResume) {
                ui.playerView.setUseController(true);
                ui.playerView.showController();
            }
        }

        if (isInitialResume) {
            isInitialResume = false;
        }
        if (playerController != null)
            playerController.onResume();
        if (vodInfoHelper != null)
            vodInfoHelper.onResume();

    }

    /**
     * No work beyond the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Saves progress and pauses the player, except during a configuration change outside
     * picture-in-picture, such as a rotation, where playback goes on.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playerController != null) {
            saveWatchProgress();
            // Being stopped while in picture-in-picture means the window is no longer shown, so
            // playback pauses.
            if (isInPictureInPictureMode()) {
                playerController.onPause();
            } else if (!isChangingConfigurations()) {
                playerController.onPause();
            }
        }
    }

    /**
     * Triggered when the user leaves with the home button or similar.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // TV check
        if (!isTv && playerController != null && playerController.getPlayer() != null) {
            // Picture-in-picture starts automatically only on non-TV devices and only while
            // playing.
            if (playerController.getPlayer().isPlaying()) {
                enterPiPMode();
            }
        }
    }

    // --- Public APIs ---
    public void playNewChannel(Channel channel) {
        // A request for the channel already playing releases the lock and returns without
        // restarting playback.
        if (this.channelId != null && this.channelId.equals(channel.getCustomId())) {
            isSwitchingChannel = false;
            return; // Already playing requested channel, skip
        }
        // Cleared so the ready event of the new channel is counted toward the live ad.
        hasCountedCurrentChannel = false; // Reset counter for the new live channel
        Intent intent = getIntent();

        // 1. Get the arrays directly from the new Channel object's methods
        List<String> newUrls = new ArrayList<>();
        List<String> newLabels = new ArrayList<>();

        // Sources with labels are preferred; a plain URL list gets labels from the channel name,
        // for example "News 1" and "News 2".
        if (channel.getSources() != null && !channel.getSources().isEmpty()) {
            for (Channel.Source source : channel.getSources()) {
                newUrls.add(source.getUrl());
                newLabels.add(source.getLabel());
            }
        } else if (channel.getUrls() != null && !channel.getUrls().isEmpty()) {
            for (String url : channel.getUrls()) {
                newUrls.add(url);
            }
            // One label per URL, numbered from 1 in the same order.
            for (int i = 0; i < channel.getUrls().size(); i++) {
                newLabels.add(channel.getName() + " " + (i + 1));
            }
        }

        // 2. Get the other metadata directly from the new Channel object's methods
        String newTitle = channel.getName();
        String newLogo = channel.getLogo();
        String newReferer = channel.getReferer();
        String newUserAgent = channel.getUserAgent();
        String newCategory = channel.getCategory();
        String newId = channel.getCustomId();
        String newClearKeyId = channel.getClearKeyId();
        String newClearKeyVal = channel.getClearKeyVal();

        // Package this data into the Intent
        intent.putStringArrayListExtra("MediaUrls", (ArrayList<String>) newUrls);
        // The two lists were created as ArrayList, the type the extras API requires.
        intent.putStringArrayListExtra("MediaLabels", (ArrayList<String>) newLabels);
        intent.putExtra("Title", newTitle);
        intent.putExtra("Logo", newLogo);
        intent.putExtra("Referer", newReferer);
        intent.putExtra("UserAgent", newUserAgent);
        intent.putExtra("CategoryName", newCategory);
        intent.putExtra("ClearKeyId", newClearKeyId);
        intent.putExtra("ClearKeyVal", newClearKeyVal);

        // Sync Internal Player State IMMEDIATELY so long-press doesn't use old names
        this.MediaTitle = newTitle;
        this.baseShowTitle = newTitle;
        this.channelLogo = newLogo;
        this.channelId = newId;
        this.channelCategory = newCategory;

        // The same last-channel entry that proceedWithLiveInitialization writes;
        // FirstChannelCallback reads it.
        if (this.channelId != null && this.channelCategory != null) {
            getSharedPreferences("last_live_channel", MODE_PRIVATE).edit()

                    .putString("channelId", this.channelId)
                    .putString("categoryName", this.channelCategory)

                    .apply();
        }

        // Update Text UI Immediately
        ui.setTitles(this.MediaTitle);

        // Instantly set the new 2nd logo
        if (newLogo != null && !newLogo.isEmpty()) {
            if (!isTv)
                Glide.with(this).load(newLogo).listener(new UniversalImageListener()).into(ui.iconPort);
        } else
            ui.iconPort.setImageDrawable(null);
        // Re-reads the favorite state for the new channel id and title.
        checkFavoriteStatus();
        if (embeddedCategoryAdapter != null && channelCategory != null)
            embeddedCategoryAdapter.setSelectedCategory(channelCategory);
        // The list only scrolls to the new channel while it is visible and the channel is in the
        // current list.
        if (embeddedLiveTvAdapter != null) {
            embeddedLiveTvAdapter.setCurrentChannelName(newTitle);
            int newPos = embeddedLiveTvAdapter.getChannelPosition(newTitle);
            if (newPos != -1 && ui.recyclerview_channels != null && ui.recyclerview_channels.getVisibility() == View.VISIBLE)
                ui.recyclerview_channels.scrollToPosition(newPos);
        }

        // The old stream is stopped before the server helper reads the updated extras.
        if (playerController != null)
            playerController.stopForSwitching();
        if (serverHelper != null)
            serverHelper.initializeFromIntent(intent);

        // Released last, so another channel step can start only after this switch was handed to
        // the server helper.
        isSwitchingChannel = false;
    }

    /**
     * Switches to another episode. Progress of the playing episode is saved before season and
     * episode change, then titles refresh and the saved position for the new episode is looked up
     * on a worker thread, which continues in onEpisodeChangeRequested.
     */
    public void playNewEpisode(Episode episode) {
        // saveWatchProgress copies season and episode before starting its thread, so the old
        // episode is recorded.
        saveWatchProgress();
        currentSeason = String.valueOf(episode.getSeasonNumber());
        currentEpisode = String.valueOf(episode.getEpisodeNumber());
        fetchedEpisodeStillUrl = episode.getStillPath() != null ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + episode.getStillPath() : "";
        updateMediaTitlesAndDescription();
        String actualShowId = getIntent().getStringExtra("ItemId");
        // The id is read here and passed in, so the worker thread does not read the intent.
        Thread thread = new Thread(() -> onEpisodeWatchPositionLoaded(actualShowId));
        thread.start();
    }

    /**
     * The lock is checked and set on the main thread before the worker starts, so a second press
     * while searching is ignored.
     */
    public void playNextChannel() {
        if (isLive && MediaTitle != null && !isSwitchingChannel) {
            isSwitchingChannel = true; // Lock immediately
            Thread thread = new Thread(this::findNextChannel);
            thread.start();
        }
    }

    /**
     * Same locking as playNextChannel, searching backwards.
     */
    public void playPreviousChannel() {
        if (isLive && MediaTitle != null && !isSwitchingChannel) {
            isSwitchingChannel = true; // Lock immediately
            Thread thread = new Thread(this::findPreviousChannel);
            thread.start();
        }
    }

    /**
     * Builds the floating sync overlay. It clears any earlier content, places the overlay near the
     * top, inflates the layout, wires minus, plus and reset (1 second per click, half a second per
     * long press) plus the automatic fix, and registers one offset observer that updates the
     * labels.
     */
    public void showFloatingSyncControls() {
        FrameLayout container = findViewById(R.id.player_sync_overlay_container);
        if (container == null || subtitleViewModel == null) return;

        // Cleared first so repeated calls do not stack layouts.
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams baseParams = container.getLayoutParams();
        if (baseParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) baseParams;
            // Anchored to the parent top with the bottom unset; 32 dp at density 2.75 is 88 px.
            params.topToTop = 0;
            params.bottomToBottom = -1;
            params.topMargin = (int) (32 * getResources().getDisplayMetrics().density); // 32dp gap for breathing space
            container.setLayoutParams(params);
        } else if (baseParams instanceof FrameLayout.LayoutParams) {
            // Failsafe if the container ever resets back to FrameLayout
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) baseParams;
            params.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP;
            params.topMargin = (int) (32 * getResources().getDisplayMetrics().density);
            container.setLayoutParams(params);
        }
        // Attaches to the container directly, so the returned view is the container.
        View view = getLayoutInflater().inflate(R.layout.dialoge_subtitle_sync, container, true);
        TextView tvFixResult = view.findViewById(R.id.dialog_textview_fix_result);
        TextView tvOffset = view.findViewById(R.id.dialog_textview_manual_offset);
        View btnMinus = view.findViewById(R.id.dialog_btn_sync_minus);
        View btnPlus = view.findViewById(R.id.dialog_btn_sync_plus);
        View btnReset = view.findViewById(R.id.dialog_btn_sync_reset);
        View btnelement = view.findViewById(R.id.dialog_linear_subtitlesync);
        TextView btnClose = view.findViewById(R.id.btn_close_sync_dialog);

        btnMinus.setOnClickListener(v -> onSyncMinusClicked(v));

        btnPlus.setOnClickListener(v -> onSyncPlusClicked(v));

        btnReset.setOnClickListener(v -> onSyncResetClicked(v));

        // The long-press handlers return true, so a long press does not also count as a click.
        btnMinus.setOnLongClickListener(v -> onSyncMinusLongClick(v));

        btnPlus.setOnLongClickListener(v -> onSyncPlusLongClick(v));

        btnelement.setOnClickListener(v -> onSyncFixClicked(v));

        // The previous observer is removed first so only one set of labels receives updates.
        if (syncOffsetObserver != null) {
            subtitleViewModel.getSubtitleOffset().removeObserver(syncOffsetObserver);
        }
        syncOffsetObserver = offset -> {
            updateSyncLabels(tvOffset, tvFixResult, offset);
        };
        subtitleViewModel.getSubtitleOffset().observe(this, syncOffsetObserver);

        // Focus starts on the close button so a remote can close the overlay straight away.
        btnClose.setOnClickListener(v -> dismissSyncOverlay(container, v));
        btnClose.requestFocus();
    }

    /**
     * Turns the player into a mini window at the top end of the screen: 320 by 180 dp with 24 dp
     * margins, raised above other content. It animates over 250 ms, disables the controller, and a
     * tap pops the back stack.
     */
    public void shrinkPlayerView() {
        if (ui == null || ui.playerContainer == null) return;
        isMiniPlayer = true;
        ViewGroup root = (ViewGroup) ui.playerContainer.getParent();
        Transition transition = new AutoTransition();
        transition.setDuration(250);
        TransitionManager.beginDelayedTransition(root, transition);

        // Example: at density 3 the window is 960 by 540 px with 72 px margins.
        float density = getResources().getDisplayMetrics().density;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ui.playerContainer.getLayoutParams();

        params.width = (int) (320 * density);   // 320dp
        params.height = (int) (180 * density);  // 180dp
        params.dimensionRatio = "16:9"; // Simplified

        // Clear the expanded-mode anchors and pin to the parent
        params.startToEnd = -1;
        // Every anchor is reset to -1 (unset) except end and top, which are pinned to the parent
        // with 0.
        params.endToStart = -1;
        params.topToBottom = -1;
        params.bottomToTop = -1;
        params.startToStart = -1;
        params.bottomToBottom = -1;
        params.endToEnd = 0;
        params.topToTop = 0;

        params.setMarginEnd((int) (24 * density));

        params.setMarginStart(0);
        params.topMargin = (int) (24 * density);
        params.bottomMargin = 0;

        ui.playerContainer.setLayoutParams(params);
        // A large elevation keeps the mini window drawn over panels added to the menu container.
        ui.playerContainer.setElevation(105 * density);
        ui.playerContainer.setFocusable(true);
        ui.playerContainer.setClickable(true);
        // With the container clickable, a tap pops the back stack just like the touch path in
        // onPlayerTouch.
        ui.playerContainer.setOnClickListener(v -> onMiniPlayerCloseClicked(v));
        ui.playerContainer.requestFocus();
        ui.playerContainer.requestLayout();

        if (ui.playerView != null) {
            ui.playerView.hideController();  // Instantly hides without animation
            ui.playerView.setUseController(false);
        }
    }

    /**
     * Stops and clears the media items; the player itself stays usable for a later load.
     */
    public void stopPlayer() {
        if (playerController != null && playerController.getPlayer() != null) {
            playerController.getPlayer().stop();
            playerController.getPlayer().clearMediaItems();

        }
    }

    /**
     * The title is the favorites key, so nothing is saved without one; the file work runs on a new
     * thread.
     */
    public void toggleFavoriteChannel() {
        if (TextUtils.isEmpty(MediaTitle))
            return;
        new Thread(this::toggleFavoriteInWatchlist).start();
    }

    /**
     * Opens the cast device picker. An open settings panel is closed first. The picker only lists
     * receivers matching the selector's cast application id, and any failure shows a short toast.
     */
    public void triggerCastToTv() {
        // Close the side menu first if a user taps cast directly from within settings
        Fragment side = getSupportFragmentManager().findFragmentByTag("pref_side_menu");
        if (side instanceof PlayerPreferencesFragment) {
            ((PlayerPreferencesFragment) side).dismissFragment();
        }

        try {
            // Build the route chooser dialog
            MediaRouteChooserDialog mediaRouterDialog = new MediaRouteChooserDialog(this);

            // Filter for receivers that support the Default Media Receiver Application ID
            MediaRouteSelector routeSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
                    .build();
            // Once a device is picked, the session listener from setupCast loads the current
            // media.
            mediaRouterDialog.setRouteSelector(routeSelector);

            // Show the cast picker
            mediaRouterDialog.show();

        } catch (Exception e) {
            Toast.makeText(this, "Failed to open Cast menu", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the lists matching the mode: nothing in mini or fullscreen mode, category and channel
     * lists for live playback in portrait, and the tabs with their pager for everything else.
     */
    public void updateEmbeddedUIState() {
        if (ui == null) return;

        if (isMiniPlayer || ui.isFullscreen()) {
            // Hide playlist containers explicitly when in mini or fullscreen
            if (ui.recyclerview_categories != null)
                ui.recyclerview_categories.setVisibility(View.GONE);
            if (ui.recyclerview_channels != null)
                ui.recyclerview_channels.setVisibility(View.GONE);
            if (ui.view_pager != null)
                ui.view_pager.setVisibility(View.GONE);
            if (ui.tab_layout != null)
                ui.tab_layout.setVisibility(View.GONE);
        } else {
            // In portrait mode, show embedded items instead of creating a new side dialog.
            if (isLive) {
                // Receiving contents inside the unified player frame explicitly for Live TV
                if (ui.recyclerview_categories != null)
                    ui.recyclerview_categories.setVisibility(View.VISIBLE);
                if (ui.recyclerview_channels != null)
                    ui.recyclerview_channels.setVisibility(View.VISIBLE);
                if (ui.view_pager != null)
                    ui.view_pager.setVisibility(View.GONE);
                if (ui.tab_layout != null)
                    ui.tab_layout.setVisibility(View.GONE);
            } else {
                // Recover abandoned views (Strict VOD context so it DOES NOT bleed into Live TV)
                if (ui.view_pager != null)
                    ui.view_pager.setVisibility(View.VISIBLE);
                if (ui.tab_layout != null)
                    ui.tab_layout.setVisibility(View.VISIBLE);
                if (ui.recyclerview_categories != null)
                    ui.recyclerview_categories.setVisibility(View.GONE);
                if (ui.recyclerview_channels != null)
                    ui.recyclerview_channels.setVisibility(View.GONE);
            }
        }
    }

    // --- Inner Classes ---
    static class SubtitleSyncCallback implements com.norrotec.rplayer.helpers.SubLoadWithSync.ToastCallback {
        /**
         * Held weakly so a pending sync does not keep a finished activity alive; every method
         * checks for it first, and UI work is posted to the main-thread handler.
         */
        private final WeakReference<ReeznPlayer> activityRef;
        private final Handler handler;
        private final androidx.appcompat.app.AlertDialog progressDialog;
        /**
         * Stored as reported; nothing here reads it for display.
         */
        private int progress = 0;
        /**
         * Set by is(); a result arriving after cancellation is ignored.
         */
        private boolean canceled = false;

        SubtitleSyncCallback(ReeznPlayer activity, Handler handler, androidx.appcompat.app.AlertDialog dialog) {
            this.activityRef = new WeakReference<>(activity);
            this.handler = handler;
            this.progressDialog = dialog;
        }

        /**
         * Success with the offset in milliseconds: the offset goes to the view model and to
         * preferences, the dialog closes, a success message shows and focus returns to the player.
         */
        @Override
        public void on(long ms) {
            ReeznPlayer activity = activityRef.get();
            // No result is applied after cancellation or once the activity is gone.
            if (activity == null || canceled) return;

            // Marked complete before the posted UI work runs.
            progress = 100;
            handler.post(() -> {
                // 1. Tell the ViewModel to safely apply the offset to the exact subtitle track
                if (activity.subtitleViewModel != null) {
                    activity.subtitleViewModel.updateSlideManually(ms);
                }
                // 2. Save it so it remembers for the next time
                activity.getSharedPreferences("user_data", MODE_PRIVATE).edit()
                        .putLong("external_subtitle_offset", ms).apply();
                // 3. Dismiss the loading spinner
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
                // 4. Show success message!
                Toast.makeText(activity, R.string.subtitle_sync_success, Toast.LENGTH_SHORT).show();
                // 5. Snap focus back to the player so remote controls work again
                if (activity.ui != null && activity.ui.playerView != null) activity.ui.playerView.requestFocus();
            });
        }

        /**
         * Only stores the percentage.
         */
        @Override
        public void progress(int percentage) {
            progress = percentage;
        }

        /**
         * Closes the progress dialog directly, without posting through the handler.
         */
        @Override
        public void check() {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();
        }

        /**
         * Reports why no sync was applied. An error whose message contains both "0ms" and "sync
         * ok", in any letter case for the latter, means the subtitle is already in sync and shows
         * that message; any other message shows the unavailable message.
         */
        @Override
        public void reasons(String message, boolean isError) {
            ReeznPlayer activity = activityRef.get();
            if (activity == null) return;

            handler.post(() -> {
                // Ensure the spinning dialog is dismissed
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
                if (activity.ui != null && activity.ui.playerView != null) activity.ui.playerView.requestFocus();

                // Special Case: The Smart Sync found a file, but it's already in sync!
                if (isError && message != null && message.contains("0ms") && message.toLowerCase().contains("sync ok")) {
                    // A long toast for the in-sync result, a short one for failures.
                    Toast.makeText(activity, R.string.subtitle_sync_ok, Toast.LENGTH_LONG).show();
                    return;
                }

                // Normal Failures: No file found, user cancelled, etc.
                Toast.makeText(activity, R.string.subtitle_sync_unavailable, Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * User cancellation: marks the callback cancelled, closes the dialog, returns focus and
         * shows the cancelled message.
         */
        @Override
        public void is() {
            canceled = true;
            ReeznPlayer activity = activityRef.get();
            if (activity == null) return;

            handler.post(() -> {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
                if (activity.ui != null && activity.ui.playerView != null) activity.ui.playerView.requestFocus();
                Toast.makeText(activity, R.string.subtitle_sync_cancelled, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Fills the embedded live-TV lists (phone portrait) once the playlist is loaded.
     */
    static class EmbeddedPlaylistCallback implements PlaylistManager.LoadCallback {
        /**
         * Passed unchanged to the adapters and to later category taps.
         */
        final String groupingMode;
        final ReeznPlayer activity;

        EmbeddedPlaylistCallback(ReeznPlayer activity, String groupingMode) {
            this.activity = activity;
            this.groupingMode = groupingMode;
        }

        /**
         * Every callback posts its UI work to the main thread through the activity handler.
         */
        @Override
        public void onUpdateStarted() {
            activity.mainHandler.post(this::showUpdatingState);
        }

        @Override
        public void onSuccess() {
            activity.mainHandler.post(() -> populateCategories(groupingMode));
        }

        @Override
        public void onError(String errorMessage) {
            activity.mainHandler.post(this::clearLoadingState);
        }

        private void showUpdatingState() {
            activity.ui.showLoading(true);
            activity.ui.setLoadingStateText(activity.getString(R.string.updating_playlist));
        }

        private void clearLoadingState() {
            activity.ui.setLoadingStateText("");
            if (activity.ui.lottie_playlist_loading != null) {
                activity.ui.lottie_playlist_loading.setVisibility(View.GONE);
            }
        }

        /**
         * Builds the category map with favorites first, then every playlist group in order,
         * attaches the category adapter, chooses the starting category and scrolls both lists to
         * the current channel.
         */
        private void populateCategories(final String groupingMode) {
            clearLoadingState();

            // 1. Prepare Combined Playlist (Favorites + Categories)
            final Map<String, List<Channel>> fullCategoriesMap = new java.util.LinkedHashMap<>();

            // 1A. Fetch Favorites
            final List<Channel> favoriteChannels = new ArrayList<>();
            // The favorites file is the same one toggleFavoriteInWatchlist writes; only its keys
            // are used here.
            String json = ExternalWatchlistHelper.loadWatchlist(activity, "reezn_favorites.json", "{}");

            java.lang.reflect.Type mapType = new TypeToken<Map<String, Object>>() {
            }.getType();
            // Parsed as a generic map because only the keys, which are channel names, matter.
            Map<String, Object> favoritesMap = new Gson().fromJson(json, mapType);

            if (favoritesMap != null && !favoritesMap.isEmpty()) {
                // Favorites are matched by channel name against the full channel list.
                for (Channel c : PlaylistManager.getInstance().getAllChannels()) {
                    if (favoritesMap.containsKey(c.getName())) {
                        favoriteChannels.add(c);
                    }
                }
            }

            String favoritesName = activity.getString(R.string.mylist_tab);
            // A LinkedHashMap keeps favorites first; a playlist group with the same name would
            // replace its list but keep that first position.
            fullCategoriesMap.put(favoritesName != null ? favoritesName : "Favorites", favoriteChannels);

            // 1B. Add playlist groups
            Map<String, List<Channel>> vodGroups = PlaylistManager.getInstance().getCombinedPlaylist();
            if (vodGroups != null) {
                // The rest keep the order of the combined playlist.
                fullCategoriesMap.putAll(vodGroups);
            }
            if (fullCategoriesMap.isEmpty()) return;

            // 2. Populate categories list from map keys
            ArrayList<String> categoriesList = new ArrayList<>(fullCategoriesMap.keySet());

            // 3. Determine Initial Selection
            String parentSelectedCategory = activity.channelCategory;
            int selectedCategoryIndex = 0;
            boolean foundHint = false;

            // The stored category is tried first unless it is empty or "Full", matched trimmed and
            // without letter case.
            if (parentSelectedCategory != null && !parentSelectedCategory.isEmpty()
                    && !"Full".equalsIgnoreCase(parentSelectedCategory.trim())) {
                for (int i = 0; i < categoriesList.size(); i++) {
                    if (categoriesList.get(i).trim().equalsIgnoreCase(parentSelectedCategory.trim())) {
                        selectedCategoryIndex = i;
                        foundHint = true;
                        break;
                    }
                }
            }

            // Otherwise the first category containing the current channel name is used; with no
            // match the first category, favorites, is selected.
            if (!foundHint && activity.MediaTitle != null) {
                for (int i = 0; i < categoriesList.size() && !foundHint; i++) {
                    List<Channel> categoryChannels = fullCategoriesMap.get(categoriesList.get(i));
                    if (categoryChannels == null) continue;
                    for (Channel channel : categoryChannels) {
                        if (activity.MediaTitle.trim().equalsIgnoreCase(channel.getName().trim())) {
                            selectedCategoryIndex = i;
                            foundHint = true;
                            break;
                        }
                    }
                }
            }

            // The selected index always points into categoriesList, which holds at least the
            // favorites entry.
            String initialCategory = categoriesList.get(selectedCategoryIndex);

            // 4. Initialize Adapter
            activity.embeddedCategoryAdapter = new CategoryAdapter(
                    activity, categoriesList, fullCategoriesMap, selectedCategoryIndex, groupingMode,
                    category -> {
                        // A category tap refills the channel list with that category's channels.
                        List<Channel> channels = fullCategoriesMap.get(category);
                        if (channels != null) {
                            activity.embeddedLiveTvAdapter.updateChannelsList(channels, activity.masterUrl, category, groupingMode, category);
                        }
                    });
            activity.ui.recyclerview_categories.setAdapter(activity.embeddedCategoryAdapter);

            // 5. Sync Scrolling for Categories. The scroll is posted so it runs after the RecyclerView
            // has taken the new adapter. An offset of 0 puts the selected item at the top.
            final int finalCategoryIndex = selectedCategoryIndex;
            // Posted so the scroll runs after the list has taken the new adapter.
            activity.ui.recyclerview_categories.post(() -> scrollToTop(activity.ui.recyclerview_categories, finalCategoryIndex));

            // 6. Populate Initial Channel List
            List<Channel> initialChannels = fullCategoriesMap.get(initialCategory);
            // The channel list starts with the selected category.
            if (initialChannels != null) {
                activity.embeddedLiveTvAdapter.updateChannelsList(initialChannels, activity.masterUrl, initialCategory, groupingMode, initialCategory);

                // 7. Scroll the channel list to the current channel. -1 means the title is not in this
                // category; the channel list is then left unscrolled.
                if (activity.MediaTitle != null) {
                    int matchedChannelIndex = -1;
                    for (int i = 0; i < initialChannels.size(); i++) {
                        if (activity.MediaTitle.trim().equalsIgnoreCase(initialChannels.get(i).getName().trim())) {
                            matchedChannelIndex = i;
                            break;
                        }
                    }
                    if (matchedChannelIndex != -1) {
                        final int finalMatchedIndex = matchedChannelIndex;
                        activity.ui.recyclerview_channels.post(() -> scrollToTop(activity.ui.recyclerview_channels, finalMatchedIndex));
                    }
                }
            }
        }

        /**
         * Only linear layouts support the offset scroll; any other layout manager leaves the list
         * where it is.
         */
        private static void scrollToTop(RecyclerView list, int position) {
            if (list.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            }
        }
    }

    /**
     * Plays the last live channel (or the first one) once the playlist is loaded, for launches with
     * FetchFirstChannel.
     */
    static class FirstChannelCallback implements PlaylistManager.LoadCallback {
        /**
         * Callbacks post to the main thread before touching the activity.
         */
        final ReeznPlayer activity;

        FirstChannelCallback(ReeznPlayer activity) {
            this.activity = activity;
        }

        @Override
        public void onUpdateStarted() {
            activity.mainHandler.post(this::showUpdatingPlaylist);
        }

        @Override
        public void onSuccess() {
            activity.mainHandler.post(this::onPlaylistLoaded);
        }

        @Override
        public void onError(String errorMessage) {
            activity.mainHandler.post(() -> showLoadError(errorMessage));
        }

        /**
         * Plays the channel whose id was saved as the last live channel, or the first channel when
         * none is saved or found, then shows the channel lists, ends loading and checks the
         * tutorial.
         */
        private void onPlaylistLoaded() {
            activity.ui.setLoadingStateText("");

            // Get the last opened channel's customId
            SharedPreferences prefs = activity.getSharedPreferences("last_live_channel", Context.MODE_PRIVATE);
            // An empty default means no channel has been played before.
            String lastChannelId = prefs.getString("channelId", "");

            Channel targetChannel = null;
            List<Channel> allChannels = PlaylistManager.getInstance().getAllChannels();

            if (!lastChannelId.isEmpty()) {
                for (Channel c : allChannels) {
                    if (lastChannelId.equals(c.getCustomId())) {
                        targetChannel = c;
                        break;
                    }
                }
            }

            // If no last channel or not found, use first channel
            if (targetChannel == null && !allChannels.isEmpty()) {
                // The first channel of the full list is the fallback.
                targetChannel = allChannels.get(0);
            }

            // Title and category are set before playNewChannel, so the lists built next select
            // this channel.
            if (targetChannel != null) {
                activity.MediaTitle = targetChannel.getName();
                activity.channelCategory = targetChannel.getCategory();
                activity.playNewChannel(targetChannel);
            } else {
                activity.ui.showError("No channels available.");
            }

            // The lists are set up even when no channel was found.
            if (!activity.isTv) {
                activity.setupEmbeddedLiveTvPlaylist();
            } else {
                activity.openLiveTvPlaylistFragment();
            }
            activity.ui.hideLoading();

            // Check and show tutorial
            activity.checkAndShowTutorial();
        }

        private void showUpdatingPlaylist() {
            activity.ui.showLoading(true);
            activity.ui.setLoadingStateText(activity.getString(R.string.updating_playlist));
        }

        /**
         * Clears the status text and shows the load error in the player's error view.
         */
        private void showLoadError(String errorMessage) {
            activity.ui.setLoadingStateText("");
            activity.ui.showError(errorMessage);
        }
    }
}
