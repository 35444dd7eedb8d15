package com.norrotec.rplayer.activities;

import static com.norrotec.rplayer.Ui.dialog;
import static com.norrotec.rplayer.Ui.idle;
import static com.norrotec.rplayer.Ui.launch;
import static com.norrotec.rplayer.Ui.next;
import static com.norrotec.rplayer.Ui.prefs;
import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.downloader.DownloadUtil;
import com.norrotec.rplayer.features.home.HomeFragment;
import com.norrotec.rplayer.features.landing.LandingActivity;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.features.mainfragments.FragmentHomeTV;
import com.norrotec.rplayer.features.mainfragments.FragmentLocal;
import com.norrotec.rplayer.features.mainfragments.FragmentMore;
import com.norrotec.rplayer.features.mainfragments.FragmentMylist;
import com.norrotec.rplayer.features.movies.MoviesFragment;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.settings.PreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can build addresses on the same server, such as the file to download and the
     * expected live channels URL.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Each test begins with no Firebase user; the tests that need one create it themselves.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void splashSendsANewUserToLandingAndSkipComesBackAsGuest() {
        // With no flags in user_data, MainActivity finishes inside onCreate, so launch never
        // starts or resumes it. Its only visible effect is the landing intent it started.
        MainActivity main = launch(MainActivity.class);
        assertTrue(main.isFinishing());
        // The intent taken from the queue is the one used to launch landing, so landing gets the
        // extras MainActivity gave it.
        LandingActivity landing = launch(LandingActivity.class, next(LandingActivity.class));

        landing.findViewById(R.id.button_skip).performClick();
        // Skip must store skipped_login before it returns to MainActivity with isGuest set and
        // finishes landing.
        assertTrue(prefs("user_data").getBoolean("skipped_login", false));
        assertTrue(next(MainActivity.class).getBooleanExtra("isGuest", false));
        assertTrue(landing.isFinishing());
    }

    @Test
    public void appStartCreatesTheQuietDownloadChannel() {
        // No activity is launched: the channel must already exist from application start. If it
        // were missing, getNotificationChannel would give null and the importance check would
        // throw.
        android.app.NotificationChannel channel = RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class).getNotificationChannel(MyApplication.CHANNEL_ID);
        assertEquals(android.app.NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void firstRunAsksForTheDeviceType() {
        // skipped_login without device_prompt_shown is the first-run case that shows the
        // device-type prompt.
        prefs("user_data").edit().putBoolean("skipped_login", true).commit();
        launch(MainActivity.class);
        // The Home tab's Telegram prompt opens over it.
        Dialog prompt = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.option_tv) != null).findFirst().get();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.option_tv).performClick();
        // The choice is stored only on confirm: clicking TV, then confirm, writes both
        // device_type_override "tv" and device_prompt_shown.
        prompt.findViewById(R.id.btn_confirm_device).performClick();
        assertEquals("tv", prefs("user_data").getString("device_type_override", null));
        assertTrue(prefs("user_data").getBoolean("device_prompt_shown", false));
        // FCM keeps the topic until Google's server takes it, and none answers here.
        Context firebase = FirebaseApp.getInstance().getApplicationContext();
        // The queue lives in the preferences file that Firebase keeps under its own application
        // context. It is written off the main thread, so the test polls until the queue holds an
        // operation naming the general topic.
        await(() -> firebase.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "").contains("S!general"));
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that never built the engine. releaseDownloads
        // skips instances that are not set and just clears the fields to null.
        Ui.releaseDownloads();
    }

    @Test
    public void guestGetsTheBottomNavigation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Released first as well, so the engine built below belongs to this test's application and
        // cache folder and not to one from an earlier test.
        Ui.releaseDownloads();
        // The active network is reported as validated before the download is queued and resumed.
        validatedNetwork();
        String id = "movie_1001";
        // Queues a download of a file served by the StubServer, then resumes the manager so the
        // transfer starts. The tracker is polled until that id reaches STATE_COMPLETED, since the
        // transfer runs on download threads.
        DownloadUtil.getInstance(context).getDownloadManager().addDownload(
                new DownloadRequest.Builder(id, Uri.parse(server.url("/tv/movie/night-walk.aac"))).build());
        DownloadUtil.getInstance(context).getDownloadManager().resumeDownloads();
        await(() -> DownloadTracker.getInstance(context).getDownloads().stream()
                .anyMatch(d -> d.request.id.equals(id) && d.state == Download.STATE_COMPLETED));
        // With both flags set there is no redirect to landing and no device prompt, so the dialog
        // read next is the Home tab's first-visit prompt.
        prefs("user_data").edit().putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true).commit();
        MainActivity main = launch(MainActivity.class);
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);

        // Home: the tabs, and the Telegram prompt of the first visit.
        TabLayout tabs = main.findViewById(R.id.tab_layout_home);
        // Nine home tabs. Only the labels at index 3 and 8 are checked, which pins their order.
        assertEquals(9, tabs.getTabCount());
        assertEquals("Live TV", tabs.getTabAt(3).getText().toString());
        assertEquals("Adult TV", tabs.getTabAt(8).getText().toString());
        Dialog telegram = dialog();
        assertTrue(telegram.isShowing());
        ((CheckBox) telegram.findViewById(R.id.checkbox_dont_show_again)).setChecked(true);
        telegram.findViewById(R.id.btn_maybe_later).performClick();
        assertTrue(prefs("app_settings").getBoolean("dont_show_telegram", false));

        // Local: the finished download and its options sheet.
        nav.setSelectedItemId(R.id.nav_local);
        // Idle lets the fragment change from the navigation selection run before the fragment is
        // looked up.
        idle();
        Fragment local = fragment(main, FragmentLocal.class);
        assertTrue(local.isVisible());
        RecyclerView downloads = local.requireView().findViewById(R.id.downloads_recycler_view);
        // Ui.row lays the list out first, so row 0, the completed download, has a view holder to
        // click.
        Ui.row(downloads, 0).findViewById(R.id.download_options_button).performClick();
        dialog().findViewById(R.id.option_play_resume).performClick();
        // Play from the options sheet starts the player with MediaType "offline".
        assertEquals("offline", next(ReeznPlayer.class).getStringExtra("MediaType"));
        Ui.row(downloads, 0).findViewById(R.id.download_options_button).performClick();
        dialog().findViewById(R.id.option_delete).performClick();
        // Delete opens a second dialog, and linear12 in it confirms. The removal finishes off the
        // main thread, so the tracker is polled until it lists no downloads.
        dialog().findViewById(R.id.linear12).performClick();
        await(() -> DownloadTracker.getInstance(context).getDownloads().isEmpty());

        // TV opens the live player; Library and Menu switch the page.
        nav.setSelectedItemId(R.id.nav_tv);
        // The TV item starts the live player as the next activity instead of showing a page of its
        // own.
        assertEquals("LiveHls", next(ReeznPlayer.class).getStringExtra("MediaType"));
        nav.setSelectedItemId(R.id.nav_library);
        idle();
        Fragment library = fragment(main, FragmentMylist.class);
        assertTrue(library.isVisible());
        assertEquals(2, ((TabLayout) library.requireView().findViewById(R.id.tablayout_library)).getTabCount());
        nav.setSelectedItemId(R.id.nav_menu);
        idle();
        Fragment more = fragment(main, FragmentMore.class);
        // No Firebase user is signed in, so the menu shows the guest name.
        assertEquals("Guest", ((TextView) more.requireView().findViewById(R.id.username)).getText().toString());
        assertEquals("Version 2.0.14", ((TextView) more.requireView().findViewById(R.id.textview_version)).getText().toString());
        more.requireView().findViewById(R.id.settings_linear).performClick();
        next(PreferencesActivity.class);
    }

    @Test
    public void aRecreatedScreenShowsEachTabOnceWithOnlyHomeVisible() {
        prefs("user_data").edit().putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true).commit();
        // setup runs create through resume, and the idle settles the first fragment transactions.
        // recreate then destroys the activity and builds a new one from its saved state, as a
        // rotation does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // A rotation: the system rebuilds the screen from its saved state.
        controller.recreate();
        idle();
        List<String> tabs = new ArrayList<>();
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            // Only fragments placed in fragment_container are counted, one entry per fragment. A
            // tab added again after recreation would show as a repeated name.
            if (f.getId() == R.id.fragment_container) tabs.add(f.getClass().getSimpleName() + (f.isVisible() ? " shown" : ""));
        }
        // Sorting removes any dependence on the fragment manager's order. The expected list has
        // each of the four tabs once, and only Home is marked shown.
        tabs.sort(null);
        assertEquals(List.of("FragmentHome shown", "FragmentLocal", "FragmentMore", "FragmentMylist"), tabs);
    }

    @Test
    public void tvModeHasTheSideMenuAndAsksBeforeExit() {
        // The stored override "tv" and the television UI mode are both set before launch, so the
        // screen starts in its TV layout.
        prefs("user_data").edit().putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true)
                .putString("device_type_override", "tv").commit();
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity main = launch(MainActivity.class);
        // In TV mode the bottom navigation is gone, and the TV home fragment holds the content in
        // its own child container.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation).getVisibility());
        FragmentHomeTV tv = fragment(main, FragmentHomeTV.class);
        assertTrue(tv.getChildFragmentManager().findFragmentById(R.id.tv_content_container) instanceof HomeFragment);

        main.findViewById(R.id.btn_menu_movies).performClick();
        // Idle lets the child fragment transaction for the movies page run before the container is
        // read.
        idle();
        assertTrue(tv.getChildFragmentManager().findFragmentById(R.id.tv_content_container) instanceof MoviesFragment);
        main.findViewById(R.id.btn_menu_livetv).performClick();
        // The live TV item starts the player with MasterUrl set to the server's /channels/
        // address.
        assertEquals(server.url("/channels/"), next(ReeznPlayer.class).getStringExtra("MasterUrl"));
        main.findViewById(R.id.btn_menu_settings).performClick();
        next(PreferencesActivity.class);

        // Back goes through the OnBackPressedDispatcher. Instead of finishing, the screen first
        // shows the exit dialog.
        main.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = dialog();
        assertTrue(exit.isShowing());
        // Only the yes button in that dialog finishes the activity.
        exit.findViewById(R.id.btn_exit_yes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theLicenceSaysNotPremiumSoTheAdBlockerProbeRuns() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A new signed-in user, so this launch takes the account path and not the guest one.
        auth.createUserWithEmailAndPassword("probe" + System.nanoTime() + "@mail.test", "secret1");
        prefs("user_data").edit().putBoolean("device_prompt_shown", true).commit();
        // A DNS blocker answers ad domains with a loopback address.
        for (int i = 1; i <= 3; i++) {
            // All three ad and control domain properties are set here. The finally block clears
            // them again, so later tests in the same JVM do not see them.
            System.setProperty("adprobe.ad.domain" + i, "localhost");
            System.setProperty("adprobe.control.domain" + i, "localhost");
        }
        // The network must look online before launch, or nothing tells the probe that the network
        // is reachable.
        validatedNetwork();
        try {
            MainActivity main = launch(MainActivity.class);
            String message = main.getString(R.string.ad_blocker_detected_message);
            // Polls until the newest dialog is a showing AlertDialog with the ad-blocker message.
            // Other dialogs can be the latest one first, so its type, visibility and text are all
            // checked.
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
            // Shows the probe ran with the licence status settled to not premium.
            assertEquals(Boolean.FALSE, PremiumManager.getInstance().getPremiumStatus().getValue());
            AlertDialog probe = (AlertDialog) dialog();
            // The negative button must dismiss the dialog once the looper has run.
            probe.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(probe.isShowing());
        } finally {
            for (int i = 1; i <= 3; i++) {
                System.clearProperty("adprobe.ad.domain" + i);
                System.clearProperty("adprobe.control.domain" + i);
            }
        }
    }

    /**
     * Marks the active network as having internet and validated capabilities through the shadow
     * connectivity manager, so code that reads the active network's capabilities sees it as
     * online.
     */
    private static void validatedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Searches only the activity's top-level fragments, not child fragments, and fails the test if
     * none of the type is present.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void anInstalledSnifferBlocksTheAppWithADialogThatCannotBeCancelled() {
        // Only the package name is set: installing a package with that name is enough to trigger
        // the block.
        PackageInfo sniffer = new PackageInfo();
        sniffer.packageName = "com.emanuelef.remote_capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(sniffer);
        prefs("user_data").edit().putBoolean("skipped_login", true).commit();
        MainActivity main = launch(MainActivity.class);
        Dialog alert = dialog();
        assertTrue(alert.isShowing());
        // The dialog must not be cancelable, so back or a touch outside cannot dismiss it.
        assertFalse(shadowOf(alert).isCancelable());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("(PCAPdroid)"));
        // A null bottom_navigation shows that the usual main content never appeared behind the
        // block.
        assertNull(main.findViewById(R.id.bottom_navigation));
    }

    @Test
    public void resumingAsksForTheNotificationPermission() {
        prefs("user_data").edit().putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true).commit();
        MainActivity main = launch(MainActivity.class);
        // The clock is moved 300 ms because the permission request runs after a delay that this
        // covers. It is then read from the shadow's last permission request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }
}
