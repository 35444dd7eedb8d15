/*
 * Opens ChannelsActivity, GroupingActivity and LiveTvWatchlistFragment under Robolectric against
 * the catalogue that Ui.freshCatalogue serves, checking the row titles each list shows and the
 * intent a tap starts. Lists fill asynchronously, so titles and the await calls poll until a
 * RecyclerView is visible with rows, or until the error state shows. The channels and grouping
 * helpers build each activity from extras carrying the topic title, the playlist URL, the filter
 * tag and the grouping mode. names reads every row's title from whichever of three title views the
 * row layout holds.
 */
package com.norrotec.rplayer.features.channels;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.features.mainfragments.LiveTvWatchlistFragment;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelListsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so every test gets its own freshly served
     * catalogue.
     */
    private final StubServer server = Ui.freshCatalogue(context);

    @Test
    public void channelListsByCategoryCountryAndNetworkWithSearch() {
        // With no grouping mode the tag is matched against categories: "Movies" holds only Orbit
        // Cinema.
        Activity movies = channels("Movies", "Movies", null);
        assertEquals(List.of("Orbit Cinema"), titles(movies, R.id.channels_recycler_view));
        // A country list is filtered by the code "fr", while the title shows the name France.
        Activity country = channels("France", "fr", "COUNTRY");
        assertEquals(List.of("Orbit Kids", "Orbit Cinema", "Radio Meridian"), titles(country, R.id.channels_recycler_view));
        Activity network = channels("Orbit", "Orbit", "NETWORK");
        assertEquals(List.of("Orbit Kids", "Orbit Cinema"), titles(network, R.id.channels_recycler_view));

        // Search narrows the list on each keystroke; closing it brings the whole list back.
        network.findViewById(R.id.imageview1).performClick();
        ((EditText) network.findViewById(R.id.edittext1)).setText("CIN");
        // Setting the text alone narrows the list; "CIN" still finds "Orbit Cinema", so the match
        // ignores case.
        assertEquals(List.of("Orbit Cinema"), titles(network, R.id.channels_recycler_view));
        // textview1 closes the search bar, and both Orbit channels come back.
        network.findViewById(R.id.textview1).performClick();
        assertEquals(2, titles(network, R.id.channels_recycler_view).size());

        // A tap plays the channel live with its sources, headers and list state.
        item(network, R.id.channels_recycler_view, 1).performClick();
        // Row 1 of the restored list is Orbit Cinema, so the player gets that channel's single
        // live URL.
        Intent play = shadowOf(network).getNextStartedActivity();
        assertEquals(ReeznPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("LiveHls", play.getStringExtra("MediaType"));
        assertEquals(List.of(server.url("/tv/live/orbit-cinema/index.m3u8")), play.getStringArrayListExtra("MediaUrls"));
        // The list's own tag is passed on to the player as FilterTag.
        assertEquals("Orbit", play.getStringExtra("FilterTag"));

        // The beIN row keeps only sports channels named beIN: none here, so the error state shows.
        Activity bein = channels("beIN Sports", "Sports", null);
        // titles would wait for rows that never come, so only the error state is awaited here.
        await(() -> bein.findViewById(R.id.linear_error_state).getVisibility() == View.VISIBLE);
    }

    @Test
    public void m3uPlaylistListsLiveAndVodItemsAndPlaysThem() {
        Intent intent = new Intent(context, ChannelsActivity.class).putExtra("TopicTitle", "My list")
                .putExtra("MasterM3uUrl", server.url("/tv/playlist.m3u"));
        // With no filter tag or grouping mode, every item of the M3U playlist is listed in file
        // order.
        Activity activity = Robolectric.buildActivity(ChannelsActivity.class, intent).setup().get();
        assertEquals(List.of("Nova News, Live", "Orbit Kids", "The Night Walk", "Harbor Lights S01E01"),
                titles(activity, R.id.channels_recycler_view));

        ((EditText) activity.findViewById(R.id.edittext1)).setText("night");
        // The search field works without opening the bar first; "night" leaves only "The Night
        // Walk".
        assertEquals(List.of("The Night Walk"), titles(activity, R.id.channels_recycler_view));
        item(activity, R.id.channels_recycler_view, 0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("ReadyVod", play.getStringExtra("MediaType"));
        // A VOD item carries its own user agent to the player.
        assertEquals("VLC/3.0.16 LibVLC/3.0.16", play.getStringExtra("UserAgent"));
        assertEquals(List.of(server.url("/tv/movie/night-walk.aac")), play.getStringArrayListExtra("MediaUrls"));

        // A failed fetch shows the error state.
        intent.putExtra("MasterM3uUrl", server.url("/tv/missing.m3u"));
        // The same intent is reused; putExtra replaces the old playlist URL with one the server
        // does not have.
        Activity missing = Robolectric.buildActivity(ChannelsActivity.class, intent).setup().get();
        await(() -> missing.findViewById(R.id.linear_error_state).getVisibility() == View.VISIBLE);
    }

    @Test
    public void groupsByCountryAndNetworkOpenTheirChannelLists() {
        // Countries are listed by display name in alphabetical order, though the channels are
        // tagged by code.
        Activity byCountry = grouping("COUNTRY");
        assertEquals(List.of("Canada", "France", "Germany", "Spain", "United Kingdom", "United States"),
                titles(byCountry, R.id.grouping_recycler_view));
        // Each country shows its flag, shipped with the app: France's in its own colour.
        ImageView flag = item(byCountry, R.id.grouping_recycler_view, 1).findViewById(R.id.group_image);
        // The flag may load after the row binds, so await polls until the view holds a bitmap
        // whose top-left pixel has the expected value.
        await(() -> flag.getDrawable() instanceof BitmapDrawable d && d.getBitmap().getPixel(0, 0) == 0xFF8B9926);
        byCountry.findViewById(R.id.imageview1).performClick();
        ((EditText) byCountry.findViewById(R.id.edittext1)).setText("fra");
        // After filtering on "fra", France is row 0, and its intent carries the name as title, the
        // code as tag and the grouping mode.
        item(byCountry, R.id.grouping_recycler_view, 0).performClick();
        Intent open = shadowOf(byCountry).getNextStartedActivity();
        assertEquals("France", open.getStringExtra("TopicTitle"));
        assertEquals("fr", open.getStringExtra("FilterTag"));
        assertEquals("COUNTRY", open.getStringExtra("GroupingMode"));

        // Networks are sorted alphabetically here, unlike the order the manager itself keeps for
        // them.
        assertEquals(List.of("Lumen", "Nova Media", "Orbit"), titles(grouping("NETWORK"), R.id.grouping_recycler_view));
    }

    @Test
    public void liveFavouritesPlayAndRemoveAChannel() {
        // Favourites are stored as JSON keyed by channel name, each entry holding the name, logo
        // and channel id.
        ExternalWatchlistHelper.saveWatchlist(context, "reezn_favorites.json",
                "{\"Nova News\":{\"channelName\":\"Nova News\",\"channelLogo\":\"\",\"channelId\":\"nova-news\"}}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment page = new LiveTvWatchlistFragment();
        // commitNow attaches the fragment at once, so requireView has a view to return.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals(List.of("Nova News"), names((RecyclerView) page.requireView().findViewById(R.id.recyclerview_livetv)));

        // The same row is clicked twice: first to play, then to delete.
        View row = Ui.row(page.requireView().findViewById(R.id.recyclerview_livetv), 0);
        row.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_view).performClick();
        // The player starts after an asynchronous lookup, so the test waits for a started activity
        // before taking it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("LiveHls", play.getStringExtra("MediaType"));
        // The player gets both sources the catalogue holds for Nova News and the catalogue's
        // channels path as MasterUrl.
        assertEquals(2, play.getStringArrayListExtra("MediaUrls").size());
        assertEquals(server.url("/channels/"), play.getStringExtra("MasterUrl"));

        row.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        // linear12 confirms the delete; the favourites file is then the empty object and the empty
        // state shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.linear12).performClick();
        assertEquals("{}", ExternalWatchlistHelper.loadWatchlist(context, "reezn_favorites.json", "{}"));
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.empty_state_livetv).getVisibility());
    }

    /**
     * mode may be null, in which case the GroupingMode extra is read back as null.
     */
    private Activity channels(String title, String tag, String mode) {
        Intent intent = new Intent(context, ChannelsActivity.class).putExtra("TopicTitle", title)
                .putExtra("MasterM3uUrl", server.url("/channels/")).putExtra("FilterTag", tag).putExtra("GroupingMode", mode);
        return Robolectric.buildActivity(ChannelsActivity.class, intent).setup().get();
    }

    /**
     * GroupingActivity reads its mode from GROUPING_MODE, a different key from the GroupingMode
     * extra ChannelsActivity gets.
     */
    private Activity grouping(String mode) {
        Intent intent = new Intent(context, GroupingActivity.class).putExtra("GROUPING_MODE", mode)
                .putExtra("MasterM3uUrl", server.url("/channels/"));
        return Robolectric.buildActivity(GroupingActivity.class, intent).setup().get();
    }

    /** Waits for the list to show, then reads the titles of its rows. */
    private static List<String> titles(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // A list that stays hidden or empty keeps await polling.
        await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return names(list);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Ui.row(list, i);
            // Rows use textview1, item_title or group_title depending on the layout; the first one
            // found is taken.
            TextView title = row.findViewById(R.id.textview1) != null ? row.findViewById(R.id.textview1)
                    : row.findViewById(R.id.item_title) != null ? row.findViewById(R.id.item_title) : row.findViewById(R.id.group_title);
            names.add(title.getText().toString());
        }
        return names;
    }

    /**
     * Returns the row view at the given adapter position.
     */
    private static View item(Activity activity, int listId, int position) {
        return Ui.row((RecyclerView) activity.findViewById(listId), position);
    }
}
