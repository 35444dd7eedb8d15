/*
 * Places HomeFragment, MoviesFragment, TvShowsFragment and ExploreFragment in one bare
 * FragmentActivity against StubServer and checks that their rows and sliders fill, that a failed
 * load shows a retry state that recovers, and which screens taps open. The row id arrays list the
 * RecyclerViews each tab must fill, and filled requires every one of them to have items. The
 * failure test takes one server path down through the server's HttpServer, read by reflection, and
 * restores it once the retry views show. The match-slider test also runs under an Arabic-Egypt
 * locale with native digits and must give the same result.
 */
package com.norrotec.rplayer.features.home;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.activities.GenreResultsActivity;
import com.norrotec.rplayer.activities.WatchedActivity;
import com.norrotec.rplayer.features.allcontent.AllContentActivity;
import com.norrotec.rplayer.features.movies.MoviesFragment;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.features.tvshows.TvShowsFragment;
import com.norrotec.rplayer.models.SliderItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /**
     * top_rated_rec is listed for both movies and TV, but each array is checked only in its own
     * tab's view.
     */
    private static final int[] HOME_ROWS = {R.id.popular_rec, R.id.popular_tv_rec, R.id.best_tv_rec, R.id.topratedtv_rec,
            R.id.kids_rec, R.id.anime_rec, R.id.kdrama_rec, R.id.bollywood_rec, R.id.turkish_rec};
    private static final int[] MOVIE_ROWS = {R.id.now_playing_rec, R.id.upcoming_rec, R.id.top_rated_rec, R.id.action_rec,
            R.id.comedy_rec, R.id.horror_rec, R.id.romance_rec, R.id.scifi_rec, R.id.genres_rec};
    // (The stand-in's data holds no TV comedy.)
    private static final int[] TV_ROWS = {R.id.airing_today_rec, R.id.on_the_air_rec, R.id.top_rated_rec, R.id.action_adventure_rec,
            R.id.animation_rec, R.id.crime_rec, R.id.drama_rec, R.id.scifi_fantasy_rec, R.id.chinese_rec,
            R.id.spanish_rec, R.id.hindi_rec, R.id.cartoon_rec, R.id.networks_rec};

    private StubServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // setUp starts a new server and activity for each test; every fragment shown is added to
        // that activity's content view.
        server = StubServer.start();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void tabsRetryAFailedLoadThenFillTheirRowsAndSliders() throws Exception {
        // One watched movie is stored, so the continue-watching row must hold exactly one item.
        Ui.prefs("watched_data").edit().putString("watched_data",
                "[{\"id\":\"1001\",\"type\":\"movie\",\"title\":\"The Glass Harbor\",\"position\":\"60000\",\"duration\":\"600000\"}]").commit();
        // TMDB's discover endpoint is down while the three tabs first load.
        HttpServer http = httpOf(server);
        // HttpServer routes a request to the longest matching path, so this context answers every
        // discover call with 503 until removed.
        http.createContext("/tmdb/3/discover", ex -> StubServer.reply(ex, 503, "application/json", "{\"status_code\":11}"));
        View home = show(new HomeFragment());
        View movies = show(new MoviesFragment());
        View shows = show(new TvShowsFragment());
        View[] tabs = {home, movies, shows};
        try {
            await(() -> visible(home, R.id.linear7) && visible(movies, R.id.linear7) && visible(shows, R.id.linear7));
        } finally {
            // Removing the path in finally lets later requests reach the normal handler even if
            // the wait times out.
            http.removeContext("/tmdb/3/discover");
        }
        // While the error view shows, each tab's slider is hidden.
        for (View tab : tabs) assertEquals(View.GONE, tab.findViewById(R.id.viewpager_slider).getVisibility());

        // Retry loads again now that discover answers normally.
        for (View tab : tabs) tab.findViewById(R.id.btnRetry).performClick();
        await(() -> filled(home, HOME_ROWS) && filled(movies, MOVIE_ROWS) && filled(shows, TV_ROWS)
                && slides(home) > 0 && slides(movies) > 0 && slides(shows) > 0);
        for (View tab : tabs) {
            assertTrue(visible(tab, R.id.viewpager_slider) && !visible(tab, R.id.linear7));
        }

        // Continue watching comes from watched_data; its arrow opens the history, a row's arrow its grid.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.recent_rec)).getAdapter().getItemCount());
        home.findViewById(R.id.imageview_morewatched).performClick();
        Ui.next(WatchedActivity.class);
        // imageview21 is the first movie row's arrow, which opens the Now Playing grid.
        home.findViewById(R.id.imageview21).performClick();
        Intent grid = Ui.next(AllContentActivity.class);
        assertEquals("Now Playing movie", grid.getStringExtra("linktitle") + " " + grid.getStringExtra("linktype"));
        assertTrue(grid.getStringExtra("link").contains("movie/now_playing"));
    }

    @Test
    public void genreChipsNetworkStripAndExploreGenresOpenTheirGrids() {
        View movies = show(new MoviesFragment());
        View shows = show(new TvShowsFragment());
        View explore = show(new ExploreFragment());
        RecyclerView genres = movies.findViewById(R.id.genres_rec);
        RecyclerView networks = shows.findViewById(R.id.networks_rec);
        // All three tabs load on their own; the test waits until the genres, networks and explore
        // lists have items.
        await(() -> genres.getAdapter().getItemCount() > 0 && networks.getAdapter().getItemCount() > 0
                && filled(explore, new int[] {R.id.recycler_trending, R.id.recycler_actors, R.id.recycler_genres}));

        Ui.clickRow(genres, 0);
        Intent genreGrid = Ui.next(AllContentActivity.class);
        assertEquals("Action", genreGrid.getStringExtra("linktitle"));
        // The genre grid's link carries the genre id and a popularity sort.
        assertTrue(genreGrid.getStringExtra("link").contains("discover/movie?with_genres=28&sort_by=popularity.desc"));

        Ui.clickRow(networks, 0);
        Intent networkGrid = Ui.next(AllContentActivity.class);
        assertEquals("Netflix tv", networkGrid.getStringExtra("linktitle") + " " + networkGrid.getStringExtra("linktype"));
        assertTrue(networkGrid.getStringExtra("link").contains("discover/tv?with_networks=213&sort_by=popularity.desc"));

        Ui.clickRow(explore.findViewById(R.id.recycler_genres), 6);
        Intent genre = Ui.next(GenreResultsActivity.class);
        // The genre id is passed as an int, so -1 would mean the extra was missing.
        assertEquals("18 Drama", genre.getIntExtra("genreId", -1) + " " + genre.getStringExtra("genreName"));
    }

    private View show(Fragment fragment) {
        // commitNow makes the view exist before requireView is called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.requireView();
    }

    private static boolean visible(View tab, int id) {
        return tab.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int slides(View tab) {
        return ((ViewPager2) tab.findViewById(R.id.viewpager_slider)).getAdapter().getItemCount();
    }

    /**
     * A list with no adapter yet counts as unfilled, as does an empty one.
     */
    private static boolean filled(View tab, int[] lists) {
        for (int id : lists) {
            RecyclerView list = tab.findViewById(id);
            if (list.getAdapter() == null || list.getAdapter().getItemCount() == 0) return false;
        }
        return true;
    }

    /** The stand-in server's HTTP server, to take one of its paths down for a while. */
    private static HttpServer httpOf(StubServer server) throws Exception {
        // The server's private http field is read so a test can add and remove paths on it.
        Field field = StubServer.class.getDeclaredField("http");
        field.setAccessible(true);
        return (HttpServer) field.get(server);
    }

    @Test
    public void todaysMatchesStillComeUnderALocaleWithNativeDigits() {
        Locale before = Locale.getDefault();
        // The u-nu-arab extension asks for Arabic-Indic digits when numbers are formatted; the old
        // default is restored in finally.
        Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"));
        try {
            // Calling the other test directly runs its checks a second time under this locale.
            todaysMatchesComeFirstInTheHomeSliderAndPlayTheirChannel();
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void todaysMatchesComeFirstInTheHomeSliderAndPlayTheirChannel() {
        HomeFragment home = new HomeFragment();
        show(home);
        // The provider is keyed to the fragment, so it returns the same HomeViewModel the fragment
        // fills.
        HomeViewModel model = new ViewModelProvider(home).get(HomeViewModel.class);
        await(() -> model.sliderItems.getValue() != null);
        List<SliderItem> slides = model.sliderItems.getValue();
        // Today's matches with a background, as the clock allows: m-101 (live for half an hour) and m-102 (in three
        // hours), not m-103 (no background) nor m-201 (tomorrow); then seven TMDB backdrops.
        List<String> matches = new ArrayList<>();
        // The last seven slides are TMDB backdrops and the rest are matches; containsAll accepts
        // one or both, since which matches show depends on the clock.
        for (SliderItem item : slides.subList(0, slides.size() - 7)) matches.add(item.getType() + " " + item.getId() + " " + item.getTitle());
        assertTrue(matches.toString(), !matches.isEmpty() && List.of("sport m-101 Harbor City vs Nova United",
                "sport m-102 Orbit FC vs Lumen Athletic").containsAll(matches));
        // Tapping the first match plays its first channel that the catalogue holds.
        Ui.freshCatalogue(activity);
        // A ViewPager2 keeps its pages in a RecyclerView, its first child.
        RecyclerView pager = (RecyclerView) ((ViewPager2) home.requireView().findViewById(R.id.viewpager_slider)).getChildAt(0);
        Ui.row(pager, 0).findViewById(R.id.container).performClick();
        await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        // Which channel plays depends on which match came first: Nova Sports 1 for m-101,
        // otherwise Lumen Docs.
        assertEquals(slides.get(0).getId().equals("m-101") ? "Nova Sports 1" : "Lumen Docs",
                Ui.next(ReeznPlayer.class).getStringExtra("Title"));
    }
}
