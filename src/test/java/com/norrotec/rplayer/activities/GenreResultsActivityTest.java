/*
 * Opens the genre results screen for one genre id and name, then checks three things: the first
 * tab is labelled as movies, the first grid fills with that genre's titles from the StubServer,
 * and selecting the second tab loads its own grid of six items. Pages are found by the fragment
 * tags "f0" and "f1". Rows arrive from the network off the main thread, so each check first polls
 * with Ui.await until the tagged grid exists, is visible and has items.
 */
package com.norrotec.rplayer.activities;

import static com.norrotec.rplayer.Ui.await;
import static com.norrotec.rplayer.activities.Screens.titles;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.norrotec.rplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GenreResultsActivityTest {

    /**
     * Returns null while the tagged page is not yet added or has no view yet, so the helpers can
     * be polled before the page exists.
     */
    private static RecyclerView grid(GenreResultsActivity a, String tag) {
        Fragment page = a.getSupportFragmentManager().findFragmentByTag(tag);
        View view = page == null ? null : page.getView();
        return view == null ? null : view.findViewById(R.id.recyclerview_content);
    }

    private static int count(GenreResultsActivity a, String tag) {
        RecyclerView grid = grid(a, tag);
        // A missing or not-visible grid counts as 0, so await keeps polling until the page shows
        // rows rather than reading an adapter that is not on screen.
        return grid == null || grid.getVisibility() != View.VISIBLE ? 0 : grid.getAdapter().getItemCount();
    }

    @Test
    public void genreOpensMovieAndTvTabsOfThatGenre() throws Exception {
        StubServer.start();
        Intent intent = new Intent().putExtra("genreId", 18).putExtra("genreName", "Drama");
        GenreResultsActivity a = Robolectric.buildActivity(GenreResultsActivity.class, intent).setup().get();
        TabLayout tabs = a.findViewById(R.id.tab_layout_genre);
        assertEquals(a.getString(R.string.movies), tabs.getTabAt(0).getText().toString());
        await(() -> count(a, "f0") > 0);
        assertEquals(List.of("The Glass Harbor", "Paper Lanterns of Jaipur"), titles(grid(a, "f0")));

        // Selecting the tab creates page "f1". It loads separately, so it gets its own wait before
        // its count is read.
        tabs.getTabAt(1).select();
        await(() -> count(a, "f1") > 0);
        assertEquals(6, count(a, "f1"));
    }
}
