/*
 * Seeds the "watched_data" history with an episode that has a saved position and a movie that has
 * none, then opens WatchedActivity under Robolectric. It taps each row and checks the ReeznPlayer
 * intent that is launched: its resume position, season and episode, and media-type extras. It then
 * clears the history through the confirm dialog and checks that the stored list and the screen
 * both end up empty.
 */
package com.norrotec.rplayer.activities;

import static com.norrotec.rplayer.Ui.next;
import static com.norrotec.rplayer.Ui.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WatchedActivityTest {

    @Test
    public void historyResumesWhereItStoppedAndClears() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("watched_data", 0);
        // The history is a JSON array held as one string under the same key as the preferences
        // file, and every number is written as a string; commit() writes it synchronously, so the
        // activity reads both entries when it is created below.
        prefs.edit().putString("watched_data", "[{\"id\":\"3001\",\"type\":\"tv\",\"title\":\"Signal Garden S1E2\","
                + "\"position\":\"30000\",\"duration\":\"120000\",\"season\":\"1\",\"episode\":\"2\","
                + "\"imdbId\":\"tt9103001\",\"mediaType\":\"StaticHls\"},"
                + "{\"id\":\"1001\",\"type\":\"movie\",\"title\":\"The Glass Harbor\"}]").commit();
        // setup() runs the activity up to resumed, so the RecyclerView is bound before its count
        // is read.
        WatchedActivity w = Robolectric.buildActivity(WatchedActivity.class).setup().get();
        RecyclerView list = w.findViewById(R.id.recyclerview_watched);
        assertEquals(2, list.getAdapter().getItemCount());

        // Row 0 is the first array element, the episode stopped at 30000 of 120000 ms.
        row(list, 0).performClick();
        Intent show = next(ReeznPlayer.class);
        assertEquals(30000L, show.getLongExtra("StartPosition", -1));
        assertEquals("1", show.getStringExtra("Season"));
        assertEquals("2", show.getStringExtra("Episode"));
        assertEquals("StaticHls", show.getStringExtra("MediaType"));
        // The episode names StaticHls as its media type but carries no StaticHlsType extra.
        assertNull(show.getStringExtra("StaticHlsType"));

        // The movie entry has no position, season, episode or media type.
        row(list, 1).performClick();
        Intent movie = next(ReeznPlayer.class);
        assertEquals(0L, movie.getLongExtra("StartPosition", -1)); // no saved position
        // Even with no media type stored, the movie's intent carries StaticHlsType "One".
        assertEquals("One", movie.getStringExtra("StaticHlsType"));
        assertFalse(movie.hasExtra("Season"));

        w.findViewById(R.id.img_delete_history).performClick();
        // The confirm button lives in the dialog opened by the delete icon, so it is found through
        // the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm_clear).performClick();
        // Clearing stores an empty array rather than removing the key.
        assertEquals("[]", prefs.getString("watched_data", null));
        // With no entries left, the empty placeholder shows and the delete icon is hidden.
        assertEquals(View.VISIBLE, w.findViewById(R.id.container_empty).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.img_delete_history).getVisibility());
    }
}
