/*
 * Tests the details screen for movies and shows and the screens reached from it. It covers opening
 * from a home row or from the slider, the player extras built by Watch, the seasons and episodes
 * screens, the library list, the trailer, saving an image to Pictures, the adult warning and the
 * share chooser. Each test starts the StubServer and builds a bare FragmentActivity as a context
 * for adapters and fragments. Details load from the server off the main thread, so they are opened
 * through Screens.open, which waits until the vscroll1 content is visible. Started activities are
 * read in order from the application's queue.
 */
package com.norrotec.rplayer.activities;

import static com.norrotec.rplayer.Ui.await;
import static com.norrotec.rplayer.Ui.next;
import static com.norrotec.rplayer.Ui.row;
import static com.norrotec.rplayer.activities.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.home.HomeRecyclerAdapter;
import com.norrotec.rplayer.features.home.SliderAdapter;
import com.norrotec.rplayer.features.mainfragments.MoviesWatchlistFragment;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.features.season.SeasonsActivity;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SliderItem;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VodInfoActivityTest {

    /**
     * A plain activity that serves only as the context for the adapters and as the container of
     * the watchlist fragment.
     */
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Waits on vscroll1 because the details content shows only after its data has loaded.
     */
    private VodInfoActivity details(Intent intent) {
        return open(VodInfoActivity.class, intent, R.id.vscroll1);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the item count of the list with that id. It throws if the view is not a RecyclerView
     * or has no adapter yet.
     */
    private static int count(VodInfoActivity a, int listId) {
        return ((RecyclerView) a.findViewById(listId)).getAdapter().getItemCount();
    }

    /**
     * The same string extras, id and type, that the home row puts on its intent, as the first test
     * checks.
     */
    private static Intent movie(String id) {
        return new Intent().putExtra("id", id).putExtra("type", "movie");
    }

    @Test
    public void movieFromAHomeRowShowsItsDetailsAndWatchStartsThePlayer() {
        // A Movie with only an id and title is enough for the row click to open details for 1001.
        Movie movie = new Gson().fromJson("{\"id\":1001,\"title\":\"The Glass Harbor\"}", Movie.class);
        RecyclerView homeRow = new RecyclerView(host);
        homeRow.setLayoutManager(new LinearLayoutManager(host));
        homeRow.setAdapter(new HomeRecyclerAdapter(host, new ArrayList<>(List.of(movie))));
        // row lays the list out first; without the layout manager set above, no view holder would
        // exist to click.
        row(homeRow, 0).performClick();
        Intent opened = next(VodInfoActivity.class);
        assertEquals("1001", opened.getStringExtra("id"));
        assertEquals("movie", opened.getStringExtra("type"));

        // Written before the details open, so the stored language reaches the player intent as
        // PreferredSubLang.
        host.getSharedPreferences("user_data", 0).edit().putString("default_subtitle_lang", "fr").commit();
        VodInfoActivity a = details(opened);
        assertEquals("The Glass Harbor", text(a, R.id.header_title));
        // For a movie the TV-only section is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tv_only_section).getVisibility());
        assertEquals(2, count(a, R.id.recycler_view_actors));
        assertTrue(count(a, R.id.recycler_view_similar) > 0);
        assertEquals(3, count(a, R.id.recycler_view_media)); // the poster and two backdrops

        // Watch builds the player intent from the loaded details: a single static HLS item with
        // id, type, IMDb id and title. A movie gets no Season extra.
        a.findViewById(R.id.button_watch).performClick();
        Intent play = next(ReeznPlayer.class);
        assertEquals("StaticHls", play.getStringExtra("MediaType"));
        assertEquals("One", play.getStringExtra("StaticHlsType"));
        assertEquals("1001", play.getStringExtra("ItemId"));
        assertEquals("movie", play.getStringExtra("ItemType"));
        assertEquals("tt9001001", play.getStringExtra("ImdbId"));
        assertEquals("The Glass Harbor", play.getStringExtra("Title"));
        assertEquals("fr", play.getStringExtra("PreferredSubLang"));
        assertNull(play.getStringExtra("Season"));

        // The cast row opens the actor page.
        row(a.findViewById(R.id.recycler_view_actors), 0).performClick();
        // The first cast row opens the actor page with the actor's id 2001.
        assertEquals("2001", next(com.norrotec.rplayer.features.actor.ActorPageActivity.class).getStringExtra("id"));
    }

    @Test
    public void showFromTheSliderListsItsSeasonsAndWatchPlaysS01E01AsAShow() {
        // The slider item has an empty image string and type "tv", so the details open as a show.
        SliderAdapter slider = new SliderAdapter(host, List.of(new SliderItem("", "Signal Garden", "3001", "tv")));
        // A plain RecyclerView with a linear layout manager hosts the slider adapter, so row can
        // lay it out and click its first page.
        RecyclerView pager = new RecyclerView(host);
        pager.setLayoutManager(new LinearLayoutManager(host));
        pager.setAdapter(slider);
        row(pager, 0).performClick();
        VodInfoActivity a = details(next(VodInfoActivity.class));

        assertEquals("Signal Garden", text(a, R.id.header_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_only_section).getVisibility());
        assertEquals(2, count(a, R.id.recycler_view_seasons)); // the specials season 0 is left out

        a.findViewById(R.id.button_watch).performClick();
        Intent play = next(ReeznPlayer.class);
        assertEquals("tv", play.getStringExtra("ItemType"));
        assertEquals("tt9103001", play.getStringExtra("ImdbId"));
        // Watch on a show plays season 1, episode 1 and builds the title with two-digit numbers,
        // unlike the S1E2 form used from the seasons screen below.
        assertEquals("Signal Garden S01E01", play.getStringExtra("Title"));
        assertEquals("1", play.getStringExtra("Season"));
        assertEquals("1", play.getStringExtra("Episode"));
        // It plays as a show: its episode list and the next episode.
        ReeznPlayer player = Robolectric.buildActivity(ReeznPlayer.class, play).setup().get();
        player.findViewById(R.id.imageview_playlist).performClick();
        // The playlist side menu is added off the click, so its tag is polled for.
        await(() -> player.getSupportFragmentManager().findFragmentByTag("playlist_side_menu") != null);
        assertEquals(View.VISIBLE, player.findViewById(R.id.imageview_next_episode).getVisibility());
        player.findViewById(R.id.imageview_next_episode).performClick();
        // The player's own intent is polled until its Episode extra reads 2, not a newly started
        // activity.
        await(() -> "2".equals(player.getIntent().getStringExtra("Episode")));

        // A season of the row opens its episodes, which play from the stand-in's season data.
        row(a.findViewById(R.id.recycler_view_seasons), 0).performClick();
        Intent season = next(SeasonsActivity.class);
        assertEquals("3001", season.getStringExtra("tmdb_id"));
        assertEquals("1", season.getStringExtra("season"));
        assertEquals("2024", season.getStringExtra("year"));
        // Waits on content_container, since the episodes arrive from the server.
        SeasonsActivity s = open(SeasonsActivity.class, season, R.id.content_container);
        RecyclerView episodes = s.findViewById(R.id.recycler_view_episodes);
        assertEquals(3, episodes.getAdapter().getItemCount());
        row(episodes, 1).performClick();
        Intent episode = next(ReeznPlayer.class);
        // An episode from the seasons screen plays as "Many" rather than the single "One" used by
        // Watch.
        assertEquals("Many", episode.getStringExtra("StaticHlsType"));
        assertEquals("Signal Garden S1E2", episode.getStringExtra("Title"));
        assertEquals("2", episode.getStringExtra("Episode"));
    }

    @Test
    public void myListAddsListsAndRemovesTheTitle() {
        VodInfoActivity a = details(movie("1003"));
        // linear19 toggles the library entry. Saving writes the id, as a quoted string, into
        // reezn_library.json.
        a.findViewById(R.id.linear19).performClick();
        assertTrue(ExternalWatchlistHelper.loadWatchlist(a, "reezn_library.json", "[]").contains("\"1003\""));
        assertEquals(a.getString(R.string.vod_info_saved_to_library), text(a, R.id.textview_save));

        // The My List page shows it and plays it by id and type.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoviesWatchlistFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.recyclerview_movies);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        // A row opens a dialog. Its view button starts the player with id and type extras, not the
        // details-screen extras that Watch sends.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_view).performClick();
        Intent play = next(ReeznPlayer.class);
        assertEquals("1003", play.getStringExtra("id"));
        assertEquals("movie", play.getStringExtra("type"));

        // Removing asks first, on the details page.
        a.findViewById(R.id.linear19).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.linear12).performClick();
        assertEquals("[]", ExternalWatchlistHelper.loadWatchlist(a, "reezn_library.json", "[]"));
        assertEquals(a.getString(R.string.vod_info_add_to_library), text(a, R.id.textview_save));
    }

    @Test
    public void trailerOpensWithTheTitlesYouTubeKey() {
        VodInfoActivity a = details(movie("1002"));
        // linear20 opens the trailer with the YouTube key from the title's details.
        a.findViewById(R.id.linear20).performClick();
        Intent trailer = next(TrailerActivity.class);
        assertEquals("stubtrailer1002", trailer.getStringExtra("key"));

        TrailerActivity t = Robolectric.buildActivity(TrailerActivity.class, trailer).setup().get();
        // With a key the trailer screen stays open and holds a YouTube player view.
        assertFalse(t.isFinishing());
        assertTrue(t.findViewById(R.id.youtube1) instanceof YouTubePlayerView);
        // Without a key there is nothing to play.
        assertTrue(Robolectric.buildActivity(TrailerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void imageViewerPagesTheImagesAndSavesOneToPictures() {
        VodInfoActivity a = details(movie("1001"));
        // Row 1 of the media list is the first backdrop, so the viewer starts at position 1 of the
        // three URLs.
        row(a.findViewById(R.id.recycler_view_media), 1).performClick();
        Intent viewer = next(ImageDetailActivity.class);
        ArrayList<String> urls = viewer.getStringArrayListExtra("extra_image_urls");
        assertEquals(3, urls.size());
        // Each URL is the tmdb.image.url property plus "original/" and the image path. The poster
        // comes first.
        assertEquals(System.getProperty("tmdb.image.url") + "original/p1001.jpg", urls.get(0));
        assertEquals(1, viewer.getIntExtra("extra_start_position", -1));

        ImageDetailActivity v = Robolectric.buildActivity(ImageDetailActivity.class, viewer).setup().get();
        ShadowContentResolver resolver = shadowOf(v.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream(); // Robolectric's media store numbers its first row 1
        // Registers the output stream for the address the media store gives the first inserted
        // row, so the saved bytes land in the buffer.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        // The menu icon opens a dialog, and linear_p in it saves the image.
        v.findViewById(R.id.img_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.linear_p).performClick();
        // The save runs off the main thread and ends with a toast, so the test polls until one
        // appears.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(v.getString(R.string.image_downloader_success_toast), ShadowToast.getTextOfLatestToast());

        assertFalse(menu.isShowing());
        assertTrue(saved.size() > 0);
        // The first insert statement's values must name a JPEG file placed under Pictures/.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.Images.Media.RELATIVE_PATH).startsWith("Pictures/"));
    }

    @Test
    public void adultTitleWaitsBehindTheWarning() {
        // Built directly rather than through details, because the content stays hidden while the
        // warning is up.
        VodInfoActivity a = Robolectric.buildActivity(VodInfoActivity.class, movie("1011")).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.adult_content_warning_message), ((TextView) warning.findViewById(R.id.warning_text)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.vscroll1).getVisibility());

        // Continue closes the warning and shows the content with the loaded title.
        warning.findViewById(R.id.btn_continue_container).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.vscroll1).getVisibility());
        assertEquals("After Hours Only", text(a, R.id.header_title));

        // A second screen for the same title shows a new warning, told apart from the first by
        // identity. Its exit button finishes that screen.
        VodInfoActivity b = Robolectric.buildActivity(VodInfoActivity.class, movie("1011")).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != warning);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit_container).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void headerShareOffersTheTitleToOtherApps() {
        VodInfoActivity a = details(movie("1001"));
        a.findViewById(R.id.imageview_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Action and MIME type are joined, so a single assertion checks both.
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        assertEquals("Check out The Glass Harbor on Reezn!", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
