/*
 * Exercises the view models and ContentRepository that load browse rows, details, seasons and
 * search results from StubServer, and asserts the ids each row ends up with after filtering and
 * sorting. No load method is called for the browse view models: they start their requests when
 * constructed, so each test builds them and then waits with await until every state leaves
 * loading. The detail test sets the content language in shared preferences before creating any
 * view model. The search tests shrink the server's page size with a system property and clear it
 * in a finally block, so later tests see the default.
 */
package com.norrotec.rplayer.features.home;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;
import org.robolectric.RuntimeEnvironment;

import com.norrotec.rplayer.activities.VodInfoViewModel;
import com.norrotec.rplayer.features.movies.MoviesViewModel;
import com.norrotec.rplayer.features.search.SearchViewModel;
import com.norrotec.rplayer.features.season.SeasonsViewModel;
import com.norrotec.rplayer.features.tvshows.TvShowsViewModel;
import com.norrotec.rplayer.models.Episode;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TmdbContentTest {

    private Application app;

    @Before
    public void start() throws Exception {
        // Runs before each test; Robolectric gives every test a fresh application, so the field is
        // set again here too.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void rowsOfTheBrowseTabsAreFilteredAndSorted() {
        MoviesViewModel movies = new MoviesViewModel(app);
        TvShowsViewModel shows = new TvShowsViewModel(app);
        // A one-element array lets the anonymous callback store its result through a captured,
        // effectively final variable.
        ContentRepository.HomeContent[] home = {null};
        new ContentRepository(app).fetchAllHomeContent(new ContentRepository.LoadDataCallback() {
            @Override public void onDataLoaded(ContentRepository.HomeContent content) { home[0] = content; }
            // A failure leaves home[0] null, so the await below never succeeds and the test fails
            // on its limit instead of here.
            @Override public void onDataLoadFailed(String message) { }
        });
        ExploreViewModel explore = new ExploreViewModel(app);
        // All four sources are awaited together, because they load independently and in no fixed
        // order.
        await(() -> movies.uiState.getValue() == MoviesViewModel.UiState.SUCCESS && home[0] != null
                && shows.uiState.getValue() == TvShowsViewModel.UiState.SUCCESS && explore.uiState.getValue() == ExploreViewModel.UiState.SUCCESS);

        ContentRepository.MoviesContent m = movies.moviesContent.getValue();
        // Several rows are joined into one string so that a single failure message shows all of
        // them; only the first topRated id is compared.
        assertEquals("[1001, 1002, 1004] [1005, 1008] [1005, 1012] 1003", ids(m.nowPlaying) + " " + ids(m.upcoming) + " " + ids(m.action) + " " + ids(m.topRated).get(0));
        assertEquals(3, movies.sliderItems.getValue().size());
        ContentRepository.TvShowsContent t = shows.tvShowsContent.getValue();
        assertEquals("[3001, 3002] [3006] [3009] [3008]", ids(t.airingToday) + " " + ids(t.chinese) + " " + ids(t.hindi) + " " + ids(t.cartoon));
        ContentRepository.HomeContent h = home[0];
        assertEquals("[3004] [3003] [1002, 1009] [1004, 1010] [3005]", ids(h.koreanDramas) + " " + ids(h.animeShows) + " " + ids(h.kidsMovies) + " " + ids(h.bollywoodMovies) + " " + ids(h.turkishShows));
        assertEquals("[3001, 3003, 3007, 3004, 3009, 3006, 3005, 3008]", ids(h.bestTvShows).toString());
        assertEquals(3001, explore.trendingShows.getValue().get(0).getId());
        assertEquals("Priya Raman", explore.trendingPeople.getValue().get(0).getName());
        assertEquals(14, explore.genres.getValue().size());
    }

    @Test
    public void detailsAndSeasonsComeTranslatedOrFail() {
        // The language is written synchronously with commit before any view model is created.
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("content_language_api_code", "fr-FR").commit();
        VodInfoViewModel movie = new VodInfoViewModel(app);
        movie.loadDetails("1001", "movie");
        VodInfoViewModel show = new VodInfoViewModel(app);
        show.loadDetails("3001", "TV");
        VodInfoViewModel missing = new VodInfoViewModel(app);
        missing.loadDetails("999", "movie");
        SeasonsViewModel season = new SeasonsViewModel(app);
        season.loadSeasonDetails("3001", "1");
        SeasonsViewModel noSeason = new SeasonsViewModel(app);
        noSeason.loadSeasonDetails("3001", "9");
        // done accepts SUCCESS and ERROR alike, so the failing requests for id 999 and season 9
        // are awaited the same way as the good ones.
        await(() -> done(movie.uiState) && done(show.uiState) && done(missing.uiState) && done(season.uiState) && done(noSeason.uiState));

        assertEquals("Une gardienne de phare trouve des lettres jamais envoyées.", movie.movieDetails.getValue().getOverview());
        TvShow tv = show.tvShowDetails.getValue();
        assertEquals("Une astronome entend pousser un jardin sur un autre monde. 3 2 tt9103001", tv.getOverview() + " " + tv.getSeasons().size() + " " + tv.getNumberOfSeasons() + " " + tv.getExternalIds().imdbId);
        assertEquals(VodInfoViewModel.UiState.ERROR, missing.uiState.getValue());

        List<Episode> episodes = season.seasonDetails.getValue().getEpisodes();
        assertEquals("Premiere lumiere / Static / Episode 2 of season 1.", episodes.get(0).getName() + " / " + episodes.get(1).getName() + " / " + episodes.get(1).getOverview());
        assertEquals("Failed to load season details.", noSeason.errorMessage.getValue());
    }

    @Test
    public void searchPagesThroughResults() {
        // Set before the SearchViewModel exists and cleared in finally, so a failing assertion
        // cannot leave other tests with three-result pages.
        System.setProperty("stubs.tmdb.page.size", "3");
        try {
            SearchViewModel search = new SearchViewModel(app);
            search.search("r");
            await(() -> search.getUiState().getValue() == SearchViewModel.UiState.SHOWING_RESULTS);
            assertEquals(3, search.getMovieResults().getValue().size());
            // With pages of three, the first answer holds 3 and the next load makes 6. The load
            // after that makes 8, so that page held two, and a further load leaves 8 because no
            // page is left.
            for (int expected : new int[] {6, 8, 8}) {
                search.loadMoreMovies(null);
                await(() -> search.getMovieResults().getValue().size() == expected);
            }
            assertFalse(ids(search.getMovieResults().getValue()).contains(1011));
        } finally {
            System.clearProperty("stubs.tmdb.page.size");
        }
    }

    @Test
    public void searchingTheSameQueryAgainStartsOverFromPageOne() {
        System.setProperty("stubs.tmdb.page.size", "3");
        try {
            SearchViewModel search = new SearchViewModel(app);
            // The user presses search again before the first answers arrive.
            search.search("r");
            search.search("r");
            await(() -> search.getUiState().getValue() == SearchViewModel.UiState.SHOWING_RESULTS);
            search.loadMoreMovies(null);
            await(() -> search.getMovieResults().getValue().size() >= 6);
            // The exact order of six ids shows the repeated search restarted at page one, since a
            // page left over from the first search would duplicate or shift entries.
            assertEquals("[1001, 1002, 1005, 1008, 1003, 1004]", ids(search.getMovieResults().getValue()).toString());
        } finally {
            System.clearProperty("stubs.tmdb.page.size");
        }
    }

    private static boolean done(LiveData<?> state) {
        // Compares the state's name as text so that one helper serves each view model's own
        // UiState enum; null still counts as not done.
        return state.getValue() != null && !"LOADING".equals(state.getValue().toString());
    }

    private static List<Integer> ids(List<?> items) {
        List<Integer> ids = new ArrayList<>();
        // Any item that is not a Movie is cast to TvShow, so a list holding another type throws
        // ClassCastException.
        for (Object o : items) ids.add(o instanceof Movie ? ((Movie) o).getId() : ((TvShow) o).getId());
        return ids;
    }
}
