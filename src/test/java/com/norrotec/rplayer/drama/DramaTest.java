/*
 * Drives the drama screens and DramaStreamExtractor against the StubServer. DramaFragment lists
 * topics, and a topic click starts ShowsActivity with the topic id. An episode click then starts
 * ReeznPlayer with the episode id, and the extractor reports servers and URLs through
 * ResolveCallback. Each step builds the next Robolectric activity from the Intent captured in the
 * step before, so the steps must run in this order. The second test covers an unknown topic and
 * the older DramaActivity, and the helpers resolve and names turn asynchronous results into plain
 * values.
 */
package com.norrotec.rplayer.drama;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.activities.DramaActivity;
import com.norrotec.rplayer.features.home.DramaFragment;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DramaTest {

    /**
     * Started before each test; its url() builds the exact URLs the assertions expect.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @Test
    public void topicOpensItsEpisodesAndAnEpisodePlaysFromItsServers() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DramaFragment fragment = new DramaFragment();
        // commitNow attaches the fragment at once, so requireView has a view to search.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView topics = fragment.requireView().findViewById(R.id.dramaRecyclerView);
        assertEquals(List.of("Romance", "Mystery", "Coming Soon"), names(topics));

        Ui.row(topics, 0).performClick();
        // Robolectric records the started Intent instead of launching it, so the test builds
        // ShowsActivity from that Intent itself.
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals("t-romance", open.getStringExtra("TOPIC_ID"));
        Activity shows = Robolectric.buildActivity(ShowsActivity.class, open).setup().get();
        assertEquals("Romance", ((TextView) shows.findViewById(R.id.ShowTitleTextview)).getText().toString());
        RecyclerView episodes = shows.findViewById(R.id.dramaRecyclerView);
        assertEquals(List.of("Harbor Lights - Episode 1", "Harbor Lights - Episode 2"), names(episodes));

        Ui.row(episodes, 0).performClick();
        Intent play = shadowOf(shows).getNextStartedActivity();
        assertEquals("LazyDramaVod", play.getStringExtra("MediaType"));
        assertEquals("ep-301", play.getStringExtra("EpisodeId"));

        // The player finds the episode's servers "Plus" and "Cloud" and prepares the stream of the first.
        ReeznPlayer player = Robolectric.buildActivity(ReeznPlayer.class, play).setup().get();
        PlayerView view = player.findViewById(R.id.player_view);
        // Player states are ordered IDLE=1, BUFFERING=2, READY=3, ENDED=4, so ">= STATE_READY"
        // accepts READY or ENDED.
        await(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() >= Player.STATE_READY);
        String stream = server.url("/drama/hls/ep-301/index.m3u8");
        assertEquals(stream, view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(List.of("Plus", "Cloud"), player.getServerHelper().getAvailableServerNames());

        // The API of "Cloud" names an MP4 with the subtitle.
        DramaStreamExtractor extractor = new DramaStreamExtractor();
        // The callback's three values land at indexes 0 (stream), 1 (MP4) and 2 (VTT).
        String[] targets = resolve(cb -> extractor.fetchTargets("ep-301", cb));
        String mp4 = server.url("/drama/files/ep-301.mp4");
        String vtt = server.url("/drama/hls/ep-301/subs.vtt");
        assertEquals(vtt, targets[2]);
        // Resolving the MP4 target reports that MP4 as both the stream URL and the MP4 URL,
        // followed by the VTT.
        assertEquals(List.of(mp4, mp4, vtt), List.of(resolve(cb -> extractor.resolveSingleTargetAsync("ep-301", targets[1], cb))));
        // A target that answers with media is the stream itself; an unknown episode has no servers.
        assertEquals(stream, resolve(cb -> extractor.resolveSingleTargetAsync("ep-301", stream, cb))[0]);
        // On error the helper returns a one-element array holding only the message.
        assertEquals("Could not load the episode: HTTP 404", resolve(cb -> extractor.fetchTargets("ep-999", cb))[0]);
    }

    @Test
    public void unknownTopicShowsTheErrorStateAndOldDramaScreenListsTopics() {
        // "t-none" is a topic id the server does not know.
        Intent intent = new Intent().putExtra("TOPIC_ID", "t-none").putExtra("TOPIC_NAME", "None");
        Activity shows = Robolectric.buildActivity(ShowsActivity.class, intent).setup().get();
        await(() -> shows.findViewById(R.id.linear_error_state).getVisibility() == View.VISIBLE);

        // The older screen opens the topics of its own host, sealed with its own key.
        DramaActivity old = Robolectric.buildActivity(DramaActivity.class).setup().get();
        RecyclerView topics = old.findViewById(R.id.dramaRecyclerView);
        assertEquals(List.of("Romance", "Mystery", "Coming Soon"), names(topics));
        Ui.row(topics, 1).performClick();
        assertEquals("t-mystery", shadowOf(old).getNextStartedActivity().getStringExtra("TOPIC_ID"));
    }

    /** Runs a call and returns what its callback reported: the three URLs, or the error alone. */
    private static String[] resolve(java.util.function.Consumer<DramaStreamExtractor.ResolveCallback> call) {
        // A one-element array lets the anonymous callback store its result, since a lambda or
        // inner class can only capture effectively final locals.
        String[][] result = {null};
        call.accept(new DramaStreamExtractor.ResolveCallback() {
            @Override
            public void onSuccess(String streamUrl, String mp4Url, String vttUrl) {
                result[0] = new String[]{streamUrl, mp4Url, vttUrl};
            }

            @Override
            public void onError(String error) {
                result[0] = new String[]{error};
            }
        });
        await(() -> result[0] != null);
        // Holds whichever callback ran last; it stays null if neither ran.
        return result[0];
    }

    private static List<String> names(RecyclerView list) {
        // Requires at least one item, so this helper cannot be used to check an empty list.
        await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads each row's item_title text, in adapter order.
            names.add(((TextView) Ui.row(list, i).findViewById(R.id.item_title)).getText().toString());
        }
        return names;
    }
}
