/*
 * Drives the search screen end to end against StubServer: submitting queries from the keyboard
 * search action, reading each page of the results pager, changing filters in the bottom sheet, and
 * working the recent-search list. search submits a query and waits for either the results
 * container or the empty state. page switches the pager and forces a layout so that page's
 * fragment exists, and titles then reads one text view per row. StubServer.start and
 * PlaylistManager.init run before the activity is launched, and later steps rely on state left by
 * earlier ones, such as the history entries made by the two searches.
 */
package com.norrotec.rplayer.features.search;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.features.channels.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Set once the test launches the activity; every helper looks its views up through it.
     */
    private SearchActivity activity;

    @Test
    public void searchFindsTitlesAndChannelsAppliesFiltersAndKeepsHistory() throws Exception {
        StubServer.start();
        PlaylistManager.init(RuntimeEnvironment.getApplication());
        activity = Ui.launch(SearchActivity.class);

        // A query with no matches shows the empty state instead of the results container.
        search("after hours");
        assertTrue(shown(R.id.empty_state_search));
        search("harbor");
        TabLayout tabs = activity.findViewById(R.id.tab_layout_results);
        // Tab 2 has a custom view with its own title text. Its page lists channels, whose rows use
        // textview1 rather than item_title.
        assertEquals("Live TV", ((TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.tab_title)).getText().toString());
        awaitTitles(0, R.id.item_title, "The Glass Harbor");
        awaitTitles(1, R.id.item_title, "Harbor Lights Tonight");
        awaitTitles(2, R.id.textview1, "Harbor Kitchen");

        // The filter sheet: a release year from the year picker leaves out the 2025 movie; reopened, the sheet
        // shows the filters in force; clearing them brings the movie back.
        Dialog sheet = openFilters();
        ((SwitchMaterial) sheet.findViewById(R.id.switch_include_adult)).setChecked(true);
        // Tapping the year field opens a separate AlertDialog with a NumberPicker. Its positive
        // button writes the year back, and Ui.idle lets that land before Apply is pressed.
        sheet.findViewById(R.id.text_movie_year_picker).performClick();
        AlertDialog picker = (AlertDialog) Ui.dialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker_year)).setValue(2020);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        sheet.findViewById(R.id.button_apply_filters).performClick();
        await(() -> shown(R.id.container_results));
        // With no expected titles, this waits until the movies page has no rows at all.
        awaitTitles(0, R.id.item_title);
        awaitTitles(1, R.id.item_title, "Harbor Lights Tonight");
        sheet = openFilters();
        assertTrue(((SwitchMaterial) sheet.findViewById(R.id.switch_include_adult)).isChecked());
        assertEquals("Movie Release Year: 2020", ((TextView) sheet.findViewById(R.id.text_movie_year_picker)).getText().toString());
        sheet.findViewById(R.id.button_clear_filters).performClick();
        await(() -> shown(R.id.container_results));
        awaitTitles(0, R.id.item_title, "The Glass Harbor");

        // History, newest first: a tap searches again, the cross deletes one, the sheet clears all.
        RecyclerView history = showHistory();
        // Both earlier searches were recorded, and "harbor" ran last, so it heads the list.
        assertEquals(List.of("harbor", "after hours"), titles(history, R.id.textview_query));
        // Tapping the second row reruns "after hours", which has no matches, and copies the query
        // into the search field.
        Ui.clickRow(history, 1);
        await(() -> shown(R.id.empty_state_search));
        assertEquals("after hours", ((EditText) activity.findViewById(R.id.edittext_search)).getText().toString());
        showHistory();
        // Running an old query again moves it to the top rather than adding a second entry, so the
        // list is reordered and still has two rows.
        await(() -> titles(history, R.id.textview_query).equals(List.of("after hours", "harbor")));
        // Row 1 is now "harbor", and its delete icon removes just that entry.
        Ui.row(history, 1).findViewById(R.id.icon_delete_history).performClick();
        await(() -> titles(history, R.id.textview_query).equals(List.of("after hours")));
        activity.findViewById(R.id.textview_clear_history).performClick();
        // linear12 in the confirmation dialog confirms the clear-all. Afterwards the list is empty
        // and the whole recent-search block is hidden.
        Ui.dialog().findViewById(R.id.linear12).performClick();
        await(() -> history.getAdapter().getItemCount() == 0);
        assertEquals(View.GONE, activity.findViewById(R.id.linear_recentsearch).getVisibility());
    }

    private void awaitTitles(int page, int textId, String... expected) {
        await(() -> titles(page(page), textId).equals(List.of(expected)));
    }

    private void search(String query) {
        EditText field = activity.findViewById(R.id.edittext_search);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Either outcome ends the wait, so the helper serves matching and unmatched queries alike.
        // Callers that need particular rows wait for them separately.
        await(() -> shown(R.id.container_results) || shown(R.id.empty_state_search));
    }

    private Dialog openFilters() {
        activity.findViewById(R.id.icon_filter).performClick();
        return Ui.dialog();
    }

    private RecyclerView showHistory() {
        // The wait also needs at least one row, so this helper cannot be used to show an empty
        // history.
        activity.findViewById(R.id.icon_clear).performClick();
        RecyclerView history = activity.findViewById(R.id.recycler_view_history);
        await(() -> shown(R.id.container_history) && history.getAdapter().getItemCount() > 0);
        return history;
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The result list of the pager's page at position, once the pager has laid that page out. */
    private RecyclerView page(int position) {
        ((ViewPager2) activity.findViewById(R.id.view_pager_results)).setCurrentItem(position, false);
        // ViewPager2 builds a page only when it is laid out, and nothing lays out the window here.
        // So the decor view is measured and laid out by hand at 1080 by 1920 before the main
        // looper is drained.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Ui.idle();
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which by default is
        // the position; for example, "f2" is the channels page.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        return page.requireView().findViewById(R.id.recycler_view_results);
    }

    /**
     * Collects the text of view textId from each adapter row, in adapter order; an adapter with no
     * items gives an empty list.
     */
    private static List<String> titles(RecyclerView list, int textId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) Ui.row(list, i).findViewById(textId)).getText().toString());
        }
        return titles;
    }
}
