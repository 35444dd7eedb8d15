/*
 * Robolectric tests for the offline-download path, run against a StubServer that is started once
 * for the whole class. Before each test, notifications are allowed, the default subtitle language
 * is set to "en", a bare activity is built to host dialogs and fragments, and a validated network
 * is faked. The tests drive DownloadHelper's server, options and error pages, DownloadTracker and
 * the media3 DownloadManager, DownloadControlService's pause and resume, per-download
 * notifications, the Downloads tab and offline playback in ReeznPlayer. Each test must assign
 * tracker before calling find, state, start or startTwoDirectDownloads, because those helpers
 * dereference it. The shared engine is released after every test, so each getInstance call builds
 * a fresh one.
 */
package com.norrotec.rplayer.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.ui.PlayerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.features.mainfragments.FragmentLocal;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Intent actions used to start DownloadControlService so that it pauses or resumes every
     * download.
     */
    private static final String PAUSE = "androidx.media3.exoplayer.downloadService.action.PAUSE_DOWNLOADS";
    private static final String RESUME = "androidx.media3.exoplayer.downloadService.action.RESUME_DOWNLOADS";

    /**
     * Shared by all tests; it serves the streams, files and player page that the URLs below point
     * to.
     */
    private static StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private AppCompatActivity activity;
    /**
     * Assigned at the top of each test; it stays null until then.
     */
    private DownloadTracker tracker;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @Before
    public void setUp() {
        // Without this grant no notification would be posted, and notification() would find
        // nothing to assert on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The first test's "all subtitles" default depends on this language matching the English
        // files that are found.
        context.getSharedPreferences("user_data", 0).edit().putString("default_subtitle_lang", "en").commit();
        // A plain AppCompatActivity is enough to host the helper's dialogs and FragmentLocal.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The manager waits for a validated network, which Robolectric's lacks by default
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the active network, which is the one the manager
        // checks.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Each test has its own application: the process-wide engine is let go with it. */
    @After
    public void releaseEngine() throws Exception {
        Ui.releaseDownloads();
    }

    /**
     * Every wait in this class goes through here, so dialogs, downloads and playback all share one
     * pacing.
     */
    static void await(BooleanSupplier done) {
        // The main looper's clock runs twenty times faster than the real one, so that the subtitle
        // search's wait for VidLink's page (a WebView, which loads nothing here) ends in 1.25 s
        Ui.await(done, 20000, Duration.ofMillis(200));
    }

    /**
     * A linear scan of the tracker's current list; it returns null once a download has been
     * removed or was never added.
     */
    private Download find(String id) {
        for (Download d : tracker.getDownloads()) if (d.request.id.equals(id)) return d;
        return null;
    }

    /**
     * -1 matches no Download.STATE_* value, so a missing download never satisfies a state wait.
     */
    private int state(String id) {
        Download d = find(id);
        return d == null ? -1 : d.state;
    }

    /** The dialog as a user goes through it: server "Nflix" (row 13), then the options page. */
    private AlertDialog openOptions(String mp4, boolean movie) throws InterruptedException {
        // With mp4 null, the helper extracts the stream itself against the server; otherwise the
        // prefetched URL, referer and user agent are used, and the MP4 test reads them back from
        // the download's metadata.
        DownloadHelper helper = new DownloadHelper(activity);
        if (mp4 != null) helper.setPreFetchedData("Nflix", mp4, server.url("/player/"), "TestAgent/1", null);
        // Movie 1001 and episode 3001 S1E3 give the ids movie_1001 and show_3001_s1_e3 that the
        // tests wait on.
        if (movie) helper.startMovieDownloadFlow("The Glass Harbor", "1001", "tt9001001", "", "2h", "2025");
        else helper.startShowDownloadFlow("Signal Garden S1E3", "Signal Garden", "3001", "tt9103001", "1", "3", "", "45m", "2024");
        // Idling the main looper lets the dialog be shown before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.sheet_server_container)).getChildAt(13).performClick();
        ViewFlipper flipper = dialog.findViewById(R.id.sheet_view_flipper);
        // Page 2 of the flipper is the options page; page 3, awaited in the MP4 test, is the error
        // page.
        await(() -> flipper.getDisplayedChild() == 2);
        return dialog;
    }

    private static void chooseSubtitles(AlertDialog options, int position) {
        // The row opens a second dialog, so the language list is taken from the latest dialog and
        // not from the options dialog.
        options.findViewById(R.id.sheet_subtitle_selection_row).performClick();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        // A null view is accepted here; the position is passed as both position and id.
        languages.performItemClick(null, position, position);
    }

    /**
     * Waits for the download to complete, checks that the dialog has closed, and consumes one
     * started-service record, so each call verifies its own start of DownloadControlService.
     */
    private Download start(AlertDialog dialog, String id) throws InterruptedException {
        dialog.findViewById(R.id.sheet_start_download_button).performClick();
        await(() -> state(id) == Download.STATE_COMPLETED);
        assertFalse(dialog.isShowing());
        assertEquals(DownloadControlService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // A fresh lookup is returned because the Download objects held earlier are snapshots of an
        // older state.
        return find(id);
    }

    /** Two direct downloads, the second a moment later so that their ids differ. */
    private void startTwoDirectDownloads() throws InterruptedException {
        // These go straight to the manager without the dialog; their ids start with "direct_".
        DownloadHelper helper = new DownloadHelper(activity);
        helper.startDirectDownload(server.url("/files/movie-1001.mp4"), "The Glass Harbor", null, null);
        // Waiting for the first download to be registered keeps the two requests apart.
        await(() -> tracker.getDownloads().size() == 1);
        Thread.sleep(2);
        helper.startDirectDownload(server.url("/files/tv-3001-1-1.mp4"), "Signal Garden", null, null);
        await(() -> tracker.getDownloads().size() == 2);
    }

    /**
     * Looks up the notification posted under the id derived from a download's id; the result is
     * null once it has been cancelled or was never posted.
     */
    private Notification notification(String id) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(DownloadNotificationHelper.generateNotificationId(id));
    }

    @Test
    public void movieAndEpisodeDownloadThroughHlsWithSubtitlesThenRemove() throws Exception {
        tracker = DownloadTracker.getInstance(context);
        // Without a prefetched MP4 this goes through extraction and yields an HLS download.
        AlertDialog options = openOptions(null, true);
        TextView subtitleChoice = options.findViewById(R.id.sheet_subtitle_choice_text);
        // The default subtitle language (en) covers every file found (all English)
        assertEquals(context.getString(R.string.download_subtitle_all), subtitleChoice.getText().toString());
        // The subtitle dialog offers all, none, then each language found
        chooseSubtitles(options, 1);
        assertEquals(context.getString(R.string.download_subtitle_none), subtitleChoice.getText().toString());
        // Position 2 is the only language found, English, which covers every file, so the text
        // goes back to "all".
        chooseSubtitles(options, 2);
        assertEquals(context.getString(R.string.download_subtitle_all), subtitleChoice.getText().toString());
        Download movie = start(options, "movie_1001");
        Bundle meta = DownloadTracker.getMediaMetadata(movie);
        assertEquals("The Glass Harbor", meta.getString("title"));
        assertEquals("application/x-mpegURL", meta.getString("mime_type"));
        // The extractor's Referer and User-Agent go with the download
        assertEquals(System.getProperty("vidzee.player.url") + "/", meta.getString("referer"));
        assertTrue(meta.getString("user_agent").startsWith("Mozilla/5.0"));
        assertTrue(movie.request.uri.toString().startsWith(server.url("/streams/hls/")));
        // The HLS download must have fetched more than 1504 bytes.
        assertTrue(movie.getBytesDownloaded() > 188 * 8);
        // The chosen language's files were saved under the same id
        File subs = new File(context.getExternalFilesDir(null), "Subtitles/movie_1001");
        // list() returns null until the directory exists, and files are still being saved after
        // the video completes.
        await(() -> subs.list() != null && subs.list().length == 3);
        for (String name : subs.list()) assertTrue(name, name.startsWith("en"));
        assertEquals(context.getString(R.string.download_complete),
                notification("movie_1001").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The Downloads tab plays it offline from the download cache, with its saved subtitles
        FragmentLocal local = new FragmentLocal();
        // commitNow creates the fragment's view synchronously, so requireView works on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, local).commitNow();
        Ui.row(local.requireView().findViewById(R.id.downloads_recycler_view), 0).findViewById(R.id.linear_media_item).performClick();
        // Tapping the row queues an intent for ReeznPlayer, which Ui.next captures and Ui.launch
        // starts.
        Player player = ((PlayerView) Ui.launch(ReeznPlayer.class, Ui.next(ReeznPlayer.class)).findViewById(R.id.player_view)).getPlayer();
        await(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentTracks().containsType(C.TRACK_TYPE_TEXT));
        // The player uses the download's own URI, so it plays from the download cache.
        assertEquals(movie.request.uri, player.getCurrentMediaItem().localConfiguration.uri);
        // The first subtitle track comes from the files saved under the download's subtitle
        // directory.
        assertTrue(player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.getPath().startsWith(subs.getPath()));

        // Reopening the dialog for the episode also consumes that flow's service start inside
        // start().
        Download episode = start(openOptions(null, false), "show_3001_s1_e3");
        assertEquals("Signal Garden S1E3", DownloadTracker.getMediaMetadata(episode).getString("title"));

        tracker.removeDownload(movie);
        // Removing the download also deletes its subtitle directory and cancels its notification.
        await(() -> find("movie_1001") == null && !subs.exists());
        assertNull(notification("movie_1001"));
        // Only the episode is left.
        assertEquals(1, tracker.getDownloads().size());
    }

    @Test
    public void movieAndEpisodeDownloadTheDirectMp4WithTheirHeaders() throws Exception {
        tracker = DownloadTracker.getInstance(context);
        Download movie = start(openOptions(server.url("/files/movie-1001.mp4"), true), "movie_1001");
        Bundle meta = DownloadTracker.getMediaMetadata(movie);
        assertEquals("video/mp4", meta.getString("mime_type"));
        assertEquals("TestAgent/1", meta.getString("user_agent"));
        assertEquals(server.url("/player/"), meta.getString("referer"));
        // Both MP4 downloads must fetch 846 bytes.
        assertEquals(846, movie.getBytesDownloaded());
        Download episode = start(openOptions(server.url("/files/tv-3001-1-3.mp4"), false), "show_3001_s1_e3");
        assertEquals(846, episode.getBytesDownloaded());

        // A stream that can't be read shows the error page of the dialog
        AlertDialog dialog = openOptions(server.url("/files/none.m3u8"), true);
        // The .m3u8 URL is prefetched like an MP4, and reading it fails only after the start
        // button is pressed.
        dialog.findViewById(R.id.sheet_start_download_button).performClick();
        ViewFlipper flipper = dialog.findViewById(R.id.sheet_view_flipper);
        await(() -> flipper.getDisplayedChild() == 3);
        // and so does a failed extraction on the last server of the list
        new DownloadHelper(activity).startShowDownloadFlow("Signal Garden S1E9", "Signal Garden", "3001", "tt9103001",
                "1", "9", "", "45m", "2024");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup servers = last.findViewById(R.id.sheet_server_container);
        // Choosing the last entry runs an extraction that fails for this episode.
        servers.getChildAt(servers.getChildCount() - 1).performClick();
        ViewFlipper lastFlipper = last.findViewById(R.id.sheet_view_flipper);
        await(() -> lastFlipper.getDisplayedChild() == 3);
    }

    @Test
    public void pauseResumeAndTheParallelLimitFromTheSettings() throws Exception {
        // The limit is stored before getInstance, so the freshly built manager picks it up.
        context.getSharedPreferences("app_settings", 0).edit().putInt("download_limit", 1).commit();
        tracker = DownloadTracker.getInstance(context);
        DownloadManager manager = DownloadUtil.getInstance(context).getDownloadManager();
        assertEquals(1, manager.getMaxParallelDownloads());

        // With a limit of 1, one download runs while the other waits as queued.
        startTwoDirectDownloads();
        Download first = tracker.getDownloads().stream().filter(d -> d.state == Download.STATE_DOWNLOADING)
                .findFirst().orElseThrow();
        assertTrue(first.request.id.startsWith("direct_"));
        assertEquals(1, tracker.getDownloads().stream().filter(d -> d.state == Download.STATE_QUEUED).count());

        // Pausing a running download leaves it in STATE_STOPPED.
        tracker.togglePauseResume(first);
        await(() -> state(first.request.id) == Download.STATE_STOPPED);
        // A fresh snapshot is passed, since first still holds the downloading state read before
        // the pause.
        tracker.togglePauseResume(find(first.request.id));
        // The queued download and the resumed one both finish, one after the other under the
        // limit.
        await(() -> tracker.getDownloads().stream().allMatch(d -> d.state == Download.STATE_COMPLETED));
    }

    @Test
    public void failedDownloadRetriedFromTheDownloadsScreenIsQueuedAgain() throws Exception {
        tracker = DownloadTracker.getInstance(context);
        DownloadManager manager = DownloadUtil.getInstance(context).getDownloadManager();
        manager.setMinRetryCount(0); // the stand-in's 404 fails the download at the first attempt
        // Added directly to the manager under a movie id, with a URL that fails at once.
        manager.addDownload(new DownloadRequest.Builder("movie_1001", Uri.parse(server.url("/files/none.mp4"))).build());
        await(() -> state("movie_1001") == Download.STATE_FAILED);
        // A thread-safe list, because the listener appends while await polls.
        List<Integer> states = new CopyOnWriteArrayList<>();
        // Registered only after the failure, so it records only the changes that the retry causes.
        manager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager dm, Download download, Exception failure) {
                states.add(download.state);
            }
        });

        FragmentLocal local = new FragmentLocal();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, local).commitNow();
        // Row 0 is the single failed download.
        View row = Ui.row(local.requireView().findViewById(R.id.downloads_recycler_view), 0);
        assertEquals(context.getString(R.string.download_status_failed),
                ((TextView) row.findViewById(R.id.download_status_text)).getText().toString());
        row.findViewById(R.id.download_options_button).performClick();
        Ui.dialog().findViewById(R.id.option_retry).performClick();
        // Either state shows that the download has left the failed state and is running again.
        await(() -> states.contains(Download.STATE_QUEUED) || states.contains(Download.STATE_DOWNLOADING));
    }

    @Test
    public void serviceShowsProgressFollowsPauseAndResumeAndStopsWhenDone() throws Exception {
        tracker = DownloadTracker.getInstance(context);
        new DownloadHelper(activity).startDirectDownload(server.url("/files/movie-1001.mp4"), "The Glass Harbor", null, null);
        await(() -> tracker.getDownloads().size() == 1);
        // The service is created, then given start id 1 with the pause action.
        ServiceController<DownloadControlService> service = Robolectric.buildService(DownloadControlService.class,
                new Intent(PAUSE)).create().startCommand(0, 1);
        // The service runs in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // With downloads paused, the added download sits in STATE_QUEUED.
        await(() -> tracker.getDownloads().get(0).state == Download.STATE_QUEUED);
        ShadowNotificationManager nm = shadowOf(context.getSystemService(NotificationManager.class));
        // The progress notification uses id 1, titled with the download and scaled to 100.
        Notification progress = nm.getNotification(1);
        assertEquals("The Glass Harbor", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // A second start command, with start id 2, resumes the downloads.
        service.withIntent(new Intent(RESUME)).startCommand(0, 2);
        await(() -> tracker.getDownloads().get(0).state == Download.STATE_COMPLETED);
        // One second of idling lets the service's delayed stop run once nothing is left to
        // download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(nm.getNotification(1));

        // A failed download is reported under its own id
        Download done = tracker.getDownloads().get(0);
        // A failed copy of the finished request is fed to the tracker's listener directly; the
        // arguments are state, start and update times, content length -1, stop reason and failure
        // reason, and the manager argument is null.
        tracker.onDownloadChanged(null, new Download(done.request, Download.STATE_FAILED, 0, 0, -1, 0,
                Download.FAILURE_REASON_UNKNOWN), null);
        assertEquals(context.getString(R.string.download_failed),
                notification(done.request.id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theDownloadThatMovesUpToTheServiceNotificationKeepsNoProgressUnderItsOwnId() throws Exception {
        tracker = DownloadTracker.getInstance(context);
        // Pausing first keeps both downloads queued, so both stay in the notifications.
        DownloadUtil.getInstance(context).getDownloadManager().pauseDownloads();
        startTwoDirectDownloads();
        // Once the service has started, the first download shows under its notification id 1.
        Robolectric.buildService(DownloadControlService.class, new Intent(PAUSE)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The first download shows under the service's id, the second under its own
        Download second = tracker.getDownloads().stream().filter(d -> notification(d.request.id) != null)
                .findFirst().orElseThrow();
        // Removes the download shown on the service notification, so the other one must move up to
        // it.
        tracker.removeDownload(tracker.getDownloads().stream().filter(d -> !d.request.id.equals(second.request.id)).findFirst().orElseThrow());
        await(() -> tracker.getDownloads().size() == 1);
        // One second of idling gives the service time to refresh its notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(DownloadTracker.getMediaMetadata(second).getString("title"),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The moved-up download's own notification is cancelled, so it is not shown twice.
        assertNull(notification(second.request.id));
    }
}
