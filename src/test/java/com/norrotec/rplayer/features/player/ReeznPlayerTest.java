/*
 * Drives the ReeznPlayer activity end to end under Robolectric against StubServer. It covers live
 * and ready streams with fail-over, movies and shows resolved from servers, provider subtitles,
 * watch-history saving, live channel zapping, offline downloads, casting and the info sheet. Each
 * test builds the player with open from an intent of extras, polls with the local await while the
 * main looper runs, and inspects the Media3 player through player. A handler on /player-test/
 * records the Referer and User-Agent of each request, so header forwarding can be checked path by
 * path. Panels are driven through the same dialogs a user sees, using choose and click.
 */
package com.norrotec.rplayer.features.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;
import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.gson.Gson;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.activities.TrailerActivity;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.downloader.DownloadUtil;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.Episode;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReeznPlayerTest {

    /** Referer|User-Agent of the requests that reached /player-test/, which relays stand-in media. */
    private static final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * Static and set once per class, so every test builds its URLs from the same server.
     */
    private static StubServer server;
    /**
     * JUnit makes a new instance per test, so this is the current test's application and is never
     * carried over.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the activity last built by open, so tests can pause, stop or destroy it to trigger
     * saving on leave.
     */
    private ActivityController<ReeznPlayer> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        try {
            // Every path under /player-test/ is logged under its own path and answered with the
            // bytes of /tv/movie/night-walk.aac fetched from the same server. Each test therefore
            // uses its own path and reads back only that request's headers.
            server.handle("/player-test/", ex -> {
                seen.put(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Referer") + "|"
                        + ex.getRequestHeaders().getFirst("User-Agent"));
                try (InputStream in = new URL(server.url("/tv/movie/night-walk.aac")).openStream()) {
                    StubServer.reply(ex, 200, "audio/aac", in.readAllBytes());
                }
            });
        } catch (IllegalArgumentException alreadyThere) {
            // Registered by an earlier test of this run.
        }
    }

    /** The download engine is one per process, while each test has its own application: it starts fresh. */
    @Before
    @After
    public void releaseEngine() throws Exception {
        // Being both @Before and @After, the release also runs after the class's last test, so no
        // engine is left behind.
        Ui.releaseDownloads();
    }

    private ReeznPlayer open(Intent intent) {
        // setClass points the caller's intent at ReeznPlayer, so tests can pass a bare Intent, and
        // setup() runs create, start and resume before returning.
        controller = Robolectric.buildActivity(ReeznPlayer.class, intent.setClass(context, ReeznPlayer.class)).setup();
        return controller.get();
    }

    /** Runs the main looper (and its clock) until the condition holds; the subtitle search alone can take 20 s. */
    private static void await(BooleanSupplier condition) {
        Ui.await(condition, 60000, Duration.ofMillis(10));
    }

    private static Player player(ReeznPlayer activity) {
        // Read from the PlayerView on every call rather than cached, so the helper follows
        // whichever player the view holds at that moment.
        return activity.ui.playerView.getPlayer();
    }

    private static ArrayList<String> urls(String... urls) {
        // Returns a mutable ArrayList because putStringArrayListExtra takes that type.
        return new ArrayList<>(Arrays.asList(urls));
    }

    /** Picks an entry of the app's selection dialog. */
    private static void choose(int position) {
        // Acts on the most recent AlertDialog, so it must be called right after the dialog it
        // targets is shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.dialog_listview)).performItemClick(null, position, position);
        // Idling the main looper lets the work posted by the item click finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object of, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    private static void click(ReeznPlayer activity, int id) {
        // Waits first because a panel's rows may be inflated after the button that opens it.
        await(() -> activity.findViewById(id) != null);
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamFailsOverToTheNextSourceWhichPlaysWithItsHeaders() {
        // The channel's stream is refused without its Referer.
        ReeznPlayer activity = open(new Intent().putExtra("MediaType", "LiveHls").putExtra("MasterUrl", "readyTV")
                .putExtra("Title", "Nova Sports 1").putExtra("Referer", "https://nova.example/").putExtra("UserAgent", "VLC/3.0.16")
                .putStringArrayListExtra("MediaUrls", urls(server.url("/tv/live/gone/index.m3u8"),
                        server.url("/tv/live/nova-sports/index.m3u8"))));
        // STATE_READY arrives only after the first URL has failed and the second has loaded, which
        // the URI check below confirms.
        await(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals(server.url("/tv/live/nova-sports/index.m3u8"), player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        // Confirms the HLS playlist is played as a live item.
        assertTrue(player(activity).isCurrentMediaItemLive());
    }

    @Test
    public void readyVodIsPreparedWithItsHeadersAndAFailedOnlyServerShowsTheError() {
        ReeznPlayer activity = open(new Intent().putExtra("MediaType", "ReadyVod").putExtra("Title", "The Night Walk")
                .putExtra("Referer", "https://m3u.example/").putExtra("UserAgent", "VLC/3.0.16")
                .putStringArrayListExtra("MediaUrls", urls(server.url("/player-test/vod.aac"))));
        // The request behind these tracks is the one the handler logged, so the map lookup below
        // is filled by the time they appear.
        await(() -> player(activity).getCurrentTracks().containsType(C.TRACK_TYPE_AUDIO));
        // The value is the Referer and User-Agent extras joined by '|', as the handler stores
        // them.
        assertEquals("https://m3u.example/|VLC/3.0.16", seen.get("/player-test/vod.aac"));

        // A second activity with one failing URL and no headers, so no other source is left to
        // try.
        ReeznPlayer failing = open(new Intent().putExtra("MediaType", "ReadyVod")
                .putStringArrayListExtra("MediaUrls", urls(server.url("/tv/movie/none.aac"))));
        await(() -> failing.ui.errorLayout.getVisibility() == View.VISIBLE);
        // The player view is hidden while the error layout is shown.
        assertEquals(View.GONE, failing.ui.playerView.getVisibility());
    }

    @Test
    public void readyVodWhoseFirstUrlFailsPlaysTheNextReadyUrlWithItsHeaders() {
        ReeznPlayer activity = open(new Intent().putExtra("MediaType", "ReadyVod").putExtra("Title", "The Night Walk")
                .putExtra("Referer", "https://m3u.example/").putExtra("UserAgent", "VLC/3.0.16")
                .putStringArrayListExtra("MediaUrls", urls(server.url("/tv/movie/none.aac"), server.url("/player-test/second.aac"))));
        await(() -> player(activity).getCurrentTracks().containsType(C.TRACK_TYPE_AUDIO));
        // The second URL is playing, and the headers logged for it show that the extras carried
        // over to the fallback.
        assertEquals(server.url("/player-test/second.aac"), player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("https://m3u.example/|VLC/3.0.16", seen.get("/player-test/second.aac"));
        assertEquals(View.GONE, activity.ui.errorLayout.getVisibility());
    }

    @Test
    public void movieFromTheServersPlaysAndItsPanelsChangeQualitySpeedAspectSubtitlesAndServer() throws Exception {
        // The legacy id/type extras open a movie. Its first server gives a signed HLS playlist link
        // that the stand-in serves only with the server's Referer.
        ReeznPlayer activity = open(new Intent().putExtra("id", "1001").putExtra("type", "movie"));
        // The legacy extras are copied into ItemId on the activity's own intent.
        assertEquals("1001", activity.getIntent().getStringExtra("ItemId"));
        await(() -> player(activity).getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO));
        assertEquals("VixSrc", activity.getServerHelper().getCurrentServerName());
        assertTrue(player(activity).getCurrentMediaItem().localConfiguration.uri.toString().contains("/vixsrc/playlist/"));

        activity.ui.menuButton.performClick();
        click(activity, R.id.linear_quality_settings);
        choose(1); // 720p, the stream's variant
        // A non-empty overrides map shows that the quality choice became a track selection
        // override.
        assertFalse(player(activity).getTrackSelectionParameters().overrides.isEmpty());
        activity.ui.menuButton.performClick();
        click(activity, R.id.linear_playback_speed);
        choose(4);
        assertEquals(1.5f, player(activity).getPlaybackParameters().speed, 0.001f);
        activity.ui.menuButton.performClick();
        click(activity, R.id.linear_aspect_ratio);
        choose(2);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.ui.playerView.getResizeMode());

        // Subtitles found by the providers: pick a language, turn them off and on, size, offset.
        await(() -> activity.getServerHelper().getCachedSubtitles() != null);
        activity.ui.BtnSubtitleSound.performClick();
        click(activity, R.id.linear_subtitlelang);
        AlertDialog languages = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        choose(0);
        if (ShadowAlertDialog.getLatestDialog() != languages) choose(0); // several files of that language
        // A subtitle configuration on the current item shows the chosen file was attached.
        await(() -> !player(activity).getCurrentMediaItem().localConfiguration.subtitleConfigurations.isEmpty());
        activity.ui.BtnSubtitleSound.performClick();
        await(() -> activity.findViewById(R.id.subtitle_switch) != null);
        View toggle = activity.findViewById(R.id.subtitle_switch);
        toggle.setPressed(true);
        toggle.performClick();
        // Turning subtitles off adds the text track type to the disabled types, and turning them
        // on removes it again.
        assertTrue(player(activity).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        toggle.performClick();
        assertFalse(player(activity).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        click(activity, R.id.linear_subtitlesize);
        choose(2); // Large
        activity.ui.BtnSubtitleSound.performClick();
        click(activity, R.id.linear_subtitlecolor);
        choose(1); // Yellow
        SubtitleView shown = activity.ui.playerView.getSubtitleView();
        // defaultTextSize and style are private fields of SubtitleView, so they are read through
        // the field helper.
        assertEquals(0.065f, (float) field(shown, "defaultTextSize"), 0.0001f);
        assertEquals(Color.YELLOW, ((CaptionStyleCompat) field(shown, "style")).foregroundColor);
        activity.ui.BtnSubtitleSound.performClick();
        click(activity, R.id.linear_subtitlesync);
        activity.findViewById(R.id.dialog_btn_sync_plus).performClick();
        activity.findViewById(R.id.dialog_btn_sync_minus).performLongClick();
        assertEquals("+0.5 s", ((TextView) activity.findViewById(R.id.dialog_textview_manual_offset)).getText().toString());

        // The servers button lists every server, and another one chosen there plays.
        activity.ui.serverButton.performClick();
        // The name at position 26 is checked and the same position is clicked, so the server that
        // plays is the one named.
        ListView servers = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals("PrimeSrc", servers.getAdapter().getItem(26));
        servers.performItemClick(null, 26, 26);
        // The new item's URI path carries the chosen server's name and the movie id.
        await(() -> player(activity).getCurrentMediaItem() != null
                && player(activity).getCurrentMediaItem().localConfiguration.uri.toString().contains("/primesrc-movie-1001/"));

        // Leaving the movie after more than 10 s saves its progress.
        activity.ui.btn_forward.performClick();
        // Forwarding moves playback past 10 s, which is what allows pausing to save progress.
        await(() -> player(activity).getCurrentPosition() > 10000);
        // Pausing the activity writes the history, and that write is awaited because it may land
        // later.
        controller.pause();
        await(() -> Ui.prefs("watched_data").getString("watched_data", "").contains("\"1001\""));
        // The history is a JSON array of maps; its first entry is the movie's, with every value
        // stored as a string.
        Map<?, ?> saved = new Gson().fromJson(Ui.prefs("watched_data").getString("watched_data", ""), Map[].class)[0];
        assertEquals("movie", saved.get("type"));
        assertEquals("30000", saved.get("duration"));
    }

    /** Opens a movie as its details page does once a default subtitle language is saved. */
    private ReeznPlayer openMovie(String id, String subtitleLanguage) {
        // apply is enough because SharedPreferences updates its in-memory values at once, before
        // the activity reads them.
        Ui.prefs("user_data").edit().putString("default_subtitle_lang", subtitleLanguage).apply();
        // The language is passed both as the saved default and as an intent extra.
        return open(new Intent().putExtra("ItemId", id).putExtra("ItemType", "movie").putExtra("PreferredSubLang", subtitleLanguage));
    }

    /** Waits for subtitle text on screen and checks that it is a line of the stand-in's file. */
    private static void awaitTextOf(ReeznPlayer activity, String file) throws Exception {
        // Appends each poll's cue texts, and polls before any cue add nothing, so it ends holding
        // the cues of the first poll that had some.
        StringBuilder shown = new StringBuilder();
        Ui.await(() -> {
            for (Cue cue : player(activity).getCurrentCues().cues) shown.append(cue.text);
            return shown.length() > 0;
        }, 60000, Duration.ofMillis(100));
        // The shown text doubles as the failure message, and it must appear inside the server's
        // copy of the same subtitle file.
        assertTrue(shown.toString(), StubServer.text("subs/" + file).contains(shown));
    }

    @Test
    public void streamedMovieStartsWithTheDefaultSubtitleLanguageOnAndWithoutThatLanguageOff() throws Exception {
        ReeznPlayer activity = openMovie("1001", "en");
        awaitTextOf(activity, "1001.en.srt");
        // Text tracks stay enabled when subtitles in the default language were found.
        assertFalse(player(activity).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        // The first activity is fully destroyed before the second one opens, so only one player is
        // running.
        controller.pause().stop().destroy();

        ReeznPlayer noArabic = openMovie("1001", "ar"); // only SubDL has it, and it has no key
        // Waiting on the cache ensures the search is over before the toast and the disabled text
        // track are checked.
        await(() -> noArabic.getServerHelper().getCachedSubtitles() != null);
        assertEquals("No Arabic subtitles found", ShadowToast.getTextOfLatestToast());
        assertTrue(player(noArabic).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void compressedSubtitlesFromSubdlAndOpenSubtitlesShowTheirText() throws Exception {
        // With a key in subdl_api_key, that provider is expected to answer this time.
        Ui.prefs("user_data").edit().putString("subdl_api_key", "key").apply();
        awaitTextOf(openMovie("1001", "ar"), "1001.ar.srt"); // SubDL's zip
        controller.pause().stop().destroy();
        // With enable_wyzie and enable_subdl off, the English subtitles must come from the
        // provider that remains.
        Ui.prefs("user_data").edit().putBoolean("enable_wyzie", false).putBoolean("enable_subdl", false).apply();
        awaitTextOf(openMovie("1001", "en"), "1001.en.srt"); // OpenSubtitles' gzip
    }

    @Test
    public void movieThatNoSubtitleProviderKnowsPlaysOnceTheFetchEndsWithNothing() {
        ReeznPlayer activity = open(new Intent().putExtra("ItemId", "1002").putExtra("ItemType", "movie"));
        // pendingStreamResult being set means the stream is resolved but held back while the
        // subtitle fetch runs.
        await(() -> activity.getServerHelper().pendingStreamResult != null);
        // The stream waits for the fetch: three rounds, each ended by VidLink's 25 s timeout (its page never reports here).
        Ui.await(() -> player(activity).getCurrentMediaItem() != null, 20000, Duration.ofSeconds(1));
        // The held stream plays from the first server once the fetch ends with nothing.
        assertTrue(player(activity).getCurrentMediaItem().localConfiguration.uri.toString().contains("/vixsrc/playlist/"));
    }

    @Test
    public void tvShowResumesFromHistoryAndSwitchesEpisodes() {
        // A history entry for season 1, episode 2 at 12000 ms, while the intent asks for episode
        // 1.
        context.getSharedPreferences("watched_data", Context.MODE_PRIVATE).edit().putString("watched_data",
                "[{\"id\":\"3001\",\"type\":\"tv\",\"season\":\"1\",\"episode\":\"2\",\"position\":\"12000\"}]").apply();
        ReeznPlayer activity = open(new Intent().putExtra("ItemId", "3001").putExtra("ItemType", "tv")
                .putExtra("Title", "Signal Garden S1E1"));
        // The activity rewrites its own intent to the episode from history, and the title loses
        // its episode suffix.
        await(() -> "2".equals(activity.getIntent().getStringExtra("Episode")));
        assertEquals("1", activity.getIntent().getStringExtra("Season"));
        assertEquals("Signal Garden", activity.getIntent().getStringExtra("Title"));
        // The episode of a show that TMDB lists plays from the first server once its subtitles are found.
        Ui.await(() -> player(activity).getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO), 60000, Duration.ofMillis(200));
        assertTrue(player(activity).getCurrentMediaItem().localConfiguration.uri.toString().contains("/vixsrc/playlist/5300112"));

        activity.ui.imageview_playlist.performClick();
        // The playlist button adds its side menu without the transaction having run yet, so the
        // wait looks it up by tag.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("playlist_side_menu") != null);
        PlayerPlaylistFragment playlist = (PlayerPlaylistFragment) activity.getSupportFragmentManager().findFragmentByTag("playlist_side_menu");
        // The Episode is parsed with Gson from nothing but its season and episode numbers.
        playlist.onPlayEpisode(new Gson().fromJson("{\"season_number\":1,\"episode_number\":3}", Episode.class));
        await(() -> "3".equals(activity.getIntent().getStringExtra("Episode")));
        // The default of -1 tells a missing extra apart from 0, which shows the switched episode
        // starts at the beginning and not at the history position.
        assertEquals(0L, activity.getIntent().getLongExtra("StartPosition", -1));
    }

    @Test
    public void dramaEpisodeProgressIsSavedWhenLeft() {
        ReeznPlayer activity = open(new Intent().putExtra("MediaType", "LazyDramaVod").putExtra("EpisodeId", "ep-301")
                .putExtra("ItemId", "ep-301").putExtra("Title", "Harbor Lights - Episode 1")
                .putStringArrayListExtra("MediaUrls", urls(server.url("/drama/hls/ep-301/index.m3u8"))));
        await(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        activity.ui.btn_forward.performClick(); // +10 s
        await(() -> player(activity).getCurrentPosition() >= 10000);
        // Pausing the activity writes the drama episode's history entry, found below by its
        // episode id.
        controller.pause();
        SharedPreferences history = context.getSharedPreferences("watched_data", Context.MODE_PRIVATE);
        await(() -> history.getString("watched_data", "").contains("ep-301"));
        Map<?, ?> saved = new Gson().fromJson(history.getString("watched_data", ""), Map[].class)[0];
        assertEquals("LazyDramaVod", saved.get("mediaType"));
        assertEquals("30000", saved.get("duration"));
    }

    @Test
    public void liveTvFromTheCatalogueZapsRemembersAndFavouritesChannels() {
        // Loads the channel catalogue that LiveTvLauncher and the channel panel read from.
        Ui.freshCatalogue(context);
        // The remembered channel id decides which channel the launcher opens.
        context.getSharedPreferences("last_live_channel", Context.MODE_PRIVATE).edit().putString("channelId", "orbit-kids").apply();
        Intent launch = new Intent();
        // The wrapper captures the launcher's intent instead of starting it, copying its extras
        // into launch so that open builds the player from exactly those.
        LiveTvLauncher.launch(new ContextWrapper(context) {
            @Override
            public void startActivity(Intent intent) {
                launch.putExtras(intent);
            }
        }, server.url("/get_channels_db.php"));
        ReeznPlayer activity = open(launch);
        // MediaTitle is polled because the channel is resolved after the activity is created.
        await(() -> "Orbit Kids".equals(activity.MediaTitle));

        activity.playNextChannel();
        await(() -> !"Orbit Kids".equals(activity.MediaTitle));
        String next = activity.MediaTitle;
        SharedPreferences last = context.getSharedPreferences("last_live_channel", Context.MODE_PRIVATE);
        // Zapping stores the new channel as the remembered one.
        assertNotEquals("orbit-kids", last.getString("channelId", ""));
        activity.playPreviousChannel();
        await(() -> "Orbit Kids".equals(activity.MediaTitle));
        // Going back restores the remembered id as well.
        assertEquals("orbit-kids", last.getString("channelId", ""));

        activity.toggleFavoriteChannel();
        // Favourites are written to reezn_favorites.json, with "{}" read when the file does not
        // exist.
        await(() -> ExternalWatchlistHelper.loadWatchlist(context, "reezn_favorites.json", "{}").contains("Orbit Kids"));

        // The channel panel: favourites first, then pick a category and a channel of it.
        activity.openLiveTvPlaylistFragment();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("livetv_side_menu") != null);
        PlayerLiveTvFragment panel = (PlayerLiveTvFragment) activity.getSupportFragmentManager().findFragmentByTag("livetv_side_menu");
        // Waits for the adapter and for the second category's view holder, because both exist only
        // after layout.
        await(() -> panel.categoryAdapter != null && panel.categoryRecyclerView.findViewHolderForAdapterPosition(1) != null);
        assertEquals(context.getString(R.string.mylist_tab), ((TextView) panel.categoryRecyclerView
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.category_name)).getText().toString());
        panel.categoryRecyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Clicking a category row moves the adapter's selection to it.
        assertEquals(1, panel.categoryAdapter.getSelectedPosition());
        // Finds, among all catalogue channels, the one reached earlier by zapping, matched by
        // name, and plays it through the panel.
        for (Channel c : PlaylistManager.getInstance().getAllChannels()) if (c.getName().equals(next)) panel.onPlayChannel(c);
        // Playing from the panel updates the title on the activity's intent.
        assertEquals(next, activity.getIntent().getStringExtra("Title"));
    }

    @Test
    public void finishedDownloadPlaysOfflineWithItsSubtitles() throws Exception {
        // The download manager waits for a validated network, which Robolectric's lacks by default.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The id is both the download request id and the name of the subtitle folder written
        // below.
        String id = "movie_1001", file = server.url("/files/movie-1001.mp4");
        DownloadTracker tracker = DownloadTracker.getInstance(context);
        DownloadUtil.getInstance(context).getDownloadManager().addDownload(new DownloadRequest.Builder(id, Uri.parse(file)).build());
        // The download must reach STATE_COMPLETED in the tracker before the player is opened with
        // its id.
        await(() -> tracker.getDownloads().stream().anyMatch(d -> d.request.id.equals(id) && d.state == Download.STATE_COMPLETED));
        File subs = new File(context.getExternalFilesDir(null), "Subtitles/" + id);
        subs.mkdirs();
        // A one-cue SRT shown from 0.1 s to 0.9 s.
        Files.write(new File(subs, "en.srt").toPath(), "1\n00:00:00,100 --> 00:00:00,900\nHello\n".getBytes());
        context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("default_subtitle_lang", "en").apply();

        // Offline mode is given only contentId, with no media URL.
        ReeznPlayer activity = open(new Intent().putExtra("MediaType", "offline").putExtra("contentId", id)
                .putExtra("Title", "The Glass Harbor").putExtra("PreferredSubLang", "en"));
        await(() -> player(activity).getCurrentMediaItem() != null
                && !player(activity).getCurrentMediaItem().localConfiguration.subtitleConfigurations.isEmpty());
        MediaItem item = player(activity).getCurrentMediaItem();
        // The item's URI is the download request's source URL, found from contentId alone.
        assertEquals(file, item.localConfiguration.uri.toString());
        assertTrue(item.localConfiguration.subtitleConfigurations.get(0).uri.toString().endsWith("/en.srt"));
        // A text track appearing shows the local SRT was loaded along with the file.
        await(() -> player(activity).getCurrentTracks().containsType(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void castButtonOpensTheRoutePickerAndWithoutASessionPlaybackStaysHere() {
        ReeznPlayer activity = open(new Intent().putExtra("MediaType", "ReadyVod")
                .putStringArrayListExtra("MediaUrls", urls(server.url("/player-test/cast.aac"))));
        await(() -> player(activity).getCurrentTracks().containsType(C.TRACK_TYPE_AUDIO));
        // The cast button is visible even though no cast session exists.
        assertEquals(View.VISIBLE, activity.ui.btn_cast.getVisibility());
        activity.ui.btn_cast.performClick();
        MediaRouteChooserDialog chooser = (MediaRouteChooserDialog) ShadowDialog.getLatestDialog();
        // The chooser filters routes by the cast category of the default receiver application.
        assertTrue(chooser.isShowing() && chooser.getRouteSelector().hasControlCategory(
                CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)));
        // No cast device is here: the chooser lists none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, ((ListView) chooser.findViewById(androidx.mediarouter.R.id.mr_chooser_list)).getCount());
        // With no session, the item stays on the local player.
        assertEquals(server.url("/player-test/cast.aac"), player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void infoSheetShowsTheTitleSavesItToTheLibraryAndOpensItsTrailer() {
        ReeznPlayer activity = open(new Intent().putExtra("MediaType", "ReadyVod").putExtra("ItemId", "1002")
                .putExtra("ItemType", "movie").putStringArrayListExtra("MediaUrls", urls(server.url("/player-test/info.aac"))));
        // The info sheet is shown for an item that carries ItemId and ItemType next to its ready
        // URL.
        await(() -> activity.ui.vod_info_container.getVisibility() == View.VISIBLE);
        activity.ui.linear_save.performClick();
        // Saving adds the id to reezn_library.json, which is read as "[]" when the file does not
        // exist.
        await(() -> ExternalWatchlistHelper.loadWatchlist(context, "reezn_library.json", "[]").contains("\"1002\""));
        activity.ui.linear_trailer.performClick();
        // The trailer key for 1002 reaches TrailerActivity as its key extra.
        assertEquals("stubtrailer1002", Ui.next(TrailerActivity.class).getStringExtra("key"));
    }
}
