/*
 * Drives the home screen's live TV, radio and adult tabs inside a bare FragmentActivity against a
 * freshly served catalogue, and checks what each tab lists and where its clicks lead. Each test
 * adds its fragment through show and waits with await until asynchronous loading makes the views
 * visible. It then reads row titles through names and inspects the intent or fragment that a click
 * produced. Started activities are not launched: their intents are read back from the host's
 * Robolectric shadow, and the one category screen is built by hand from such an intent.
 */
package com.norrotec.rplayer.features.home;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.features.channels.ChannelsActivity;
import com.norrotec.rplayer.features.channels.GroupingActivity;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.channels.PlaylistManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTabsTest {

    /**
     * Returned by Ui.freshCatalogue; the tests use it only to build the absolute URLs they expect
     * in extras and arguments.
     */
    private StubServer server;
    /**
     * A plain FragmentActivity that setup() creates, starts and resumes, so each tab is checked on
     * its own, outside the app's home screen.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Ui.freshCatalogue(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void liveTabFillsItsCategoryRowsAndOpensChannelsAndGroupings() {
        View tab = show(new FragmentLivetv());
        // Both conditions are needed, since the scroll view can be visible before row 2 is filled,
        // and reading the row then would find an empty list.
        await(() -> tab.findViewById(R.id.vscroll2).getVisibility() == View.VISIBLE
                && tab.findViewById(R.id.row_2).getVisibility() == View.VISIBLE);

        // Row 2 is Sports; the beIN row stays hidden without a beIN channel.
        View sports = tab.findViewById(R.id.row_2);
        assertEquals("Sports", ((TextView) sports.findViewById(R.id.text_row_title)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.row_3).getVisibility());
        RecyclerView row = sports.findViewById(R.id.recycler_row_content);
        assertEquals(List.of("Nova Sports 1"), names(row));

        // Clicking a channel starts the player through the host, so the intent is taken with
        // getNextStartedActivity instead of from a launched screen.
        Ui.row(row, 0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("LiveHls", play.getStringExtra("MediaType"));
        assertEquals(List.of(server.url("/tv/live/nova-sports/index.m3u8")), play.getStringArrayListExtra("MediaUrls"));
        assertEquals("VLC/3.0.16", play.getStringExtra("UserAgent"));

        // "Show more" appears only on a row of 20 or more channels (News holds 24) and opens the whole category.
        assertEquals(View.GONE, sports.findViewById(R.id.button_show_more).getVisibility());
        View more = tab.findViewById(R.id.row_14).findViewById(R.id.button_show_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The "show more" intent becomes a real ChannelsActivity, so the count of 24 is checked on
        // the list that screen loads rather than on extras alone.
        Activity category = Robolectric.buildActivity(ChannelsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView channels = category.findViewById(R.id.channels_recycler_view);
        await(() -> channels.getAdapter() != null && channels.getAdapter().getItemCount() == 24);

        // Each getNextStartedActivity call takes one queued intent, so the networks intent is read
        // before the countries click queues the next one.
        tab.findViewById(R.id.menu_networks).performClick();
        Intent group = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupingActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("NETWORK", group.getStringExtra("GROUPING_MODE"));
        // By country groups the config's channel index (not the user's M3U playlist), as the other screens pass it.
        tab.findViewById(R.id.menu_countries).performClick();
        assertEquals(server.url("/channels/"), shadowOf(activity).getNextStartedActivity().getStringExtra("MasterM3uUrl"));
    }

    @Test
    public void radioTabListsStationsAndOpensTheRadioPlayer() {
        View tab = show(new FragmentRadio());
        RecyclerView grid = tab.findViewById(R.id.radio_recycler_view);
        // Waits for at least one item as well as visibility, because the grid may appear before
        // its adapter is filled.
        await(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getItemCount() > 0);
        assertEquals(List.of("Radio Meridian", "Coastline FM"), names(grid));

        Ui.row(grid, 0).performClick();
        // The station click commits a fragment transaction without running it; executing pending
        // transactions lets findFragmentByTag see PlaybackFragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment player = activity.getSupportFragmentManager().findFragmentByTag("PlaybackFragment");
        assertEquals(server.url("/tv/radio/radio-meridian.aac"), player.requireArguments().getString("arg_url"));
    }

    @Test
    public void radioStationWithoutALogoStillPlays() {
        // Only onCreate has run here; the binding the fragment's controller needs is wired by hand
        // below.
        ServiceController<RadioPlayerService> service = Robolectric.buildService(RadioPlayerService.class).create();
        // What the system hands to a controller that binds to the service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, RadioPlayerService.class), service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        String stream = server.url("/tv/radio/coastline-fm.aac");
        // Opened as FragmentRadio opens a station, here one whose channel has no logo.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                PlaybackFragment.newInstance("Coastline FM", "Radio Music", null, stream, "coastline-fm", null), "PlaybackFragment").commitNow();

        // This is the player behind the session whose binder was handed to bindService, so the
        // item the fragment sends through its controller shows up here.
        Player player = service.get().onGetSession(null).getPlayer();
        await(() -> player.getCurrentMediaItem() != null);
        assertEquals(stream, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());
        // Destroying the service ends its session and player so that they do not carry into the
        // next test.
        service.destroy();
    }

    @Test
    public void adultTabListsOnlyAdultChannelsOnceLoaded() {
        View tab = show(new FragmentAdultTv());
        // Nothing loaded yet: the error state with its retry.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.linear_error_state).getVisibility());

        // The shared PlaylistManager is loaded after the tab has already shown its error, so the
        // retry button is what brings the adult channels in.
        PlaylistManagerTest.load(cb -> PlaylistManager.getInstance().loadData(activity, cb));
        tab.findViewById(R.id.btnRetry).performClick();
        RecyclerView grid = tab.findViewById(R.id.adult_recycler_view);
        await(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Velvet Late", "After Hours"), names(grid));
    }

    /**
     * commitNow runs the transaction synchronously, so requireView returns the created view at
     * once instead of throwing.
     */
    private View show(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.requireView();
    }

    /**
     * Collects the R.id.textview1 text at every adapter position in order; a null adapter would
     * throw, so callers wait for one first.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) Ui.row(list, i).findViewById(R.id.textview1)).getText().toString());
        }
        return names;
    }
}
