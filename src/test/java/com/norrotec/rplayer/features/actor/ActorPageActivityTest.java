/*
 * Opens ActorPageActivity for actor 2001 and checks the name and subtitle, the two credit tabs,
 * the default and the chosen sort order, and the title page that a credit opens.
 */
package com.norrotec.rplayer.features.actor;

import static com.norrotec.rplayer.Ui.next;
import static com.norrotec.rplayer.Ui.row;
import static com.norrotec.rplayer.activities.Screens.open;
import static com.norrotec.rplayer.activities.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.helpers.SortBottomSheetFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActorPageActivityTest {

    /**
     * Switches the pager to the page without smooth scrolling, then takes the credit list from
     * that page's row in the pager's first child, the RecyclerView that ViewPager2 holds
     * internally.
     */
    private static RecyclerView credits(ActorPageActivity a, int page) {
        ViewPager2 pager = a.findViewById(R.id.viewpager_credits);
        pager.setCurrentItem(page, false);
        return row((RecyclerView) pager.getChildAt(0), page).findViewById(R.id.recyclerview_credits);
    }

    private static String text(ActorPageActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void actorPageShowsCreditsInTabsSortsThemAndOpensATitle() throws Exception {
        StubServer.start();
        ActorPageActivity a = open(ActorPageActivity.class, new Intent().putExtra("id", "2001"), R.id.container_content);
        assertEquals("Mara Ellison", text(a, R.id.textview_actor_name));
        assertEquals("Halifax, Canada", text(a, R.id.textview_actor_subtitle));
        TabLayout tabs = a.findViewById(R.id.tablayout_credits);
        // The second tab, index 1, is labelled with the tv_shows string.
        assertEquals(2, tabs.getTabCount());
        assertEquals(a.getString(R.string.tv_shows), tabs.getTabAt(1).getText().toString());

        // Highest rated first until another order is picked in the sheet.
        assertEquals(List.of("Dust and Thunder", "The Glass Harbor", "The Last Relay"), titles(credits(a, 0)));
        assertEquals(List.of("Signal Garden"), titles(credits(a, 1)));
        a.findViewById(R.id.icon_sort).performClick();
        // The sheet is added by a transaction that has not run yet; running pending transactions
        // lets findFragmentByTag find it.
        a.getSupportFragmentManager().executePendingTransactions();
        SortBottomSheetFragment sheet = (SortBottomSheetFragment) a.getSupportFragmentManager().findFragmentByTag("SortBottomSheet");
        RecyclerView options = sheet.requireView().findViewById(R.id.sort_options_recyclerview);
        // Option 1 is "newest first"; picking it reorders page 0 from newest to oldest.
        assertEquals(a.getString(R.string.newest_first), ((TextView) row(options, 1).findViewById(R.id.sort_option_title)).getText().toString());
        row(options, 1).performClick();
        assertEquals(List.of("The Last Relay", "The Glass Harbor", "Dust and Thunder"), titles(credits(a, 0)));

        // A credit opens its title's page in place of the actor's.
        row(credits(a, 0), 0).performClick();
        Intent title = next(VodInfoActivity.class);
        assertEquals("1005", title.getStringExtra("id"));
        assertEquals("movie", title.getStringExtra("type"));
        // The actor page finishes after starting the title page.
        assertTrue(a.isFinishing());
    }
}
