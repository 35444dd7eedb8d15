/*
 * Robolectric test of SportsFragment against a freshly built catalogue. It checks that today's
 * schedule is grouped by league, which channel a match opens, and which match alerts WorkManager
 * posts. setUp shifts the default time zone so local time is noon, clears WorkManager's static
 * instances and initialises it with a clock moved forward by ahead and a scheduler that only
 * collects delayed starts in due. The test later raises ahead and runs due by hand to make time
 * pass. tearDown restores the zone and clears WorkManager again.
 */
package com.norrotec.rplayer.sports;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.RunnableScheduler;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SportsTest {

    /**
     * Read before setUp replaces the default, so tearDown can put the real zone back for later
     * tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /** WorkManager's clock runs this far ahead of the real one. */
    private volatile long ahead = 0;
    /** The delayed starts that WorkManager's scheduler asked for, run when the test says. */
    private final List<Runnable> due = new CopyOnWriteArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Local noon, so the stand-in's matches (from 4 h before now to 3 h after) all fall on today.
        long minuteOfDay = System.currentTimeMillis() / 60_000 % 1440;
        // The offset is noon minus the current UTC minute of the day, in milliseconds. At UTC
        // minute 600 (10:00) it is (720 - 600) * 60000 ms = +2 h, so local time reads 12:00; at
        // minute 900 it is -3 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (720 - minuteOfDay) * 60_000, "noon"));
        Context context = RuntimeEnvironment.getApplication();
        server = Ui.freshCatalogue(context);
        // Has to run before initialize, which throws while an instance is already set.
        forgetWorkManager();
        WorkManager.initialize(context, new Configuration.Builder()
                .setClock(() -> System.currentTimeMillis() + ahead)
                .setRunnableScheduler(new RunnableScheduler() {
                    @Override
                    public void scheduleWithDelay(long delayInMillis, Runnable runnable) {
                        // Delayed starts are never run by time; they wait in due until the test
                        // runs them.
                        due.add(runnable);
                    }

                    @Override
                    public void cancel(Runnable runnable) {
                        // Removing a cancelled start keeps the test from running work that
                        // WorkManager has already withdrawn.
                        due.remove(runnable);
                    }
                }).build());
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        // Cleared again so the next test does not inherit a WorkManager bound to this instance's
        // clock and due list.
        forgetWorkManager();
    }

    /** WorkManager is set up once per process; this test gives it its own clock and scheduler. */
    private static void forgetWorkManager() throws Exception {
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            // If WorkManagerImpl lacks either field, getDeclaredField throws NoSuchFieldException
            // and setUp fails.
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            // Both statics are nulled, so initialize accepts the new configuration and getInstance
            // cannot return an old instance.
            field.set(null, null);
        }
    }

    @Test
    public void scheduleOfTodayOpensMatchChannelsAndAlertsBeforeKickOff() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SportsFragment fragment = new SportsFragment();
        // commitNow creates the fragment's view before returning, which requireView on the next
        // line needs.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView leagues = fragment.requireView().findViewById(R.id.recycler_view);
        // The list turns visible only once the schedule has loaded.
        await(() -> leagues.getVisibility() == View.VISIBLE);

        // Today's matches by league in first-seen order; tomorrow's match is left out.
        assertEquals(2, leagues.getAdapter().getItemCount());
        View coast = Ui.row(leagues, 0);
        assertEquals("Coast League", ((TextView) coast.findViewById(R.id.league_title)).getText().toString());
        RecyclerView matches = coast.findViewById(R.id.rv_matches);
        assertEquals(2, matches.getAdapter().getItemCount());
        View first = Ui.row(matches, 0);
        assertEquals("Harbor City", ((TextView) first.findViewById(R.id.tv_home_name)).getText().toString());
        assertEquals("Nova United", ((TextView) first.findViewById(R.id.tv_away_name)).getText().toString());

        // A match opens the first of its channels that the catalogue holds.
        first.performClick();
        Intent play = next(activity);
        assertEquals("LiveHls", play.getStringExtra("MediaType"));
        assertEquals("Nova Sports 1", play.getStringExtra("Title"));
        // The referer of the chosen channel travels with the play intent.
        assertEquals("https://nova.example/", play.getStringExtra("Referer"));
        Ui.row(matches, 1).performClick();
        assertEquals("Lumen Docs", next(activity).getStringExtra("Title"));
        View bayCup = Ui.row(leagues, 1);
        Ui.row((RecyclerView) bayCup.findViewById(R.id.rv_matches), 0).performClick();
        // A match with none of its channels in the catalogue shows a toast instead of starting
        // playback.
        assertEquals(activity.getString(R.string.sports_no_channel), ShadowToast.getTextOfLatestToast());

        // Only the match still to come gets alerts: 15 minutes before and at kick-off (in 3 h).
        await(() -> due.size() == 2);
        // 170 min puts the clock at 2 h 50 min. Kick-off is 180 min away, so the 15-minute alert
        // (at 165 min) is due and the kick-off alert is not, which leaves exactly one
        // notification.
        ahead = 170 * 60_000L;
        // Iterates over a copy so that only the starts present now are run, and removes each
        // before running it so that one scheduled again is not run twice.
        for (Runnable r : new ArrayList<>(due)) {
            due.remove(r);
            r.run();
        }
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification alert = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Starts in 15 minutes", String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Orbit FC vs Lumen Athletic", String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals("m-102", tap.getStringExtra("sports_match_id"));
        // The tap intent lists all of the match's mapped channels in order, including one the
        // catalogue does not hold.
        assertEquals(List.of("gone-channel", "lumen-docs"), tap.getStringArrayListExtra("sports_mapped_channels"));
        assertEquals("sports_match_alerts", alert.getChannelId());
    }

    private static Intent next(FragmentActivity activity) {
        // Waits until a start is recorded; the get call then removes it, so the next call sees the
        // following activity.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
