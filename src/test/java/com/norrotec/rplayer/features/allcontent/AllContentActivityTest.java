/*
 * Opens the see-all grid for popular movies with the page size set to 4 through the
 * stubs.tmdb.page.size system property. It waits until the activity reports its last page, then
 * checks the distinct titles, the page counter, and that a row opens a movie page.
 */
package com.norrotec.rplayer.features.allcontent;

import static com.norrotec.rplayer.Ui.await;
import static com.norrotec.rplayer.Ui.layout;
import static com.norrotec.rplayer.Ui.next;
import static com.norrotec.rplayer.Ui.row;
import static com.norrotec.rplayer.activities.Screens.open;
import static com.norrotec.rplayer.activities.Screens.titles;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.models.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AllContentActivityTest {

    @After
    public void tearDown() {
        // Cleared after each test, so later tests get the default page size.
        System.clearProperty("stubs.tmdb.page.size");
    }

    @Test
    public void seeAllGridLoadsPageAfterPageAsItScrolls() throws Exception {
        StubServer.start();
        // Set before the activity opens, so the very first page request already uses 4.
        System.setProperty("stubs.tmdb.page.size", "4");
        Intent intent = new Intent().putExtra("linktype", "movie").putExtra("linktitle", "Popular")
                .putExtra("link", Constants.buildUrl("discover/movie?sort_by=popularity.desc"));
        AllContentActivity a = open(AllContentActivity.class, intent, R.id.recyclerview_content);
        assertEquals("Popular", ((TextView) a.findViewById(R.id.txt_title)).getText().toString());

        // Every row fits on the screen, so each page asks for the next until one comes back empty.
        RecyclerView grid = a.findViewById(R.id.recyclerview_content);
        await(() -> layout(grid) != null && a.isLastPage);
        // With 11 titles shown and 1 adult title left out, 12 titles at 4 a page fill pages 1 to
        // 3, and page 4 comes back empty.
        assertEquals(11, new HashSet<>(titles(grid)).size()); // the adult title stays out
        // The counter ends on 4, the empty page that set isLastPage.
        assertEquals(4, a.currentPage);

        row(grid, 0).performClick();
        Intent title = next(VodInfoActivity.class);
        assertEquals("movie", title.getStringExtra("type"));
    }
}
