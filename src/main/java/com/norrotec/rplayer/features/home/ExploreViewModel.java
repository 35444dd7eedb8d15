/*
 * Loads the explore page data once, when the ViewModel is constructed, and exposes it as read-only
 * LiveData for the fragment. A single repository call returns trending shows and people. The state
 * moves from LOADING to either SUCCESS or ERROR. Genres come from a fixed local table of IDs and
 * string resources rather than from the callback's genres argument, and their names are translated
 * through the application's resources.
 */
package com.norrotec.rplayer.features.home;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExploreViewModel extends AndroidViewModel {

    /**
     * Created with the application context, so it can live as long as this ViewModel without
     * holding a fragment or activity.
     */
    private final ContentRepository repository;
    public enum UiState { LOADING, SUCCESS, ERROR }

    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    /**
     * Each public LiveData is the same object as its private mutable field, exposed under the
     * read-only type so that only this class can set values.
     */
    public final LiveData<UiState> uiState = _uiState;

    private final MutableLiveData<List<TvShow>> _trendingShows = new MutableLiveData<>();
    public final LiveData<List<TvShow>> trendingShows = _trendingShows;

    private final MutableLiveData<List<Genre>> _genres = new MutableLiveData<>();
    public final LiveData<List<Genre>> genres = _genres;

    private final MutableLiveData<List<Actor>> _trendingPeople = new MutableLiveData<>();
    public final LiveData<List<Actor>> trendingPeople = _trendingPeople;

    public ExploreViewModel(Application application) {
        super(application);
        this.repository = new ContentRepository(application);
        // The fetch starts here rather than in the fragment, so it is not repeated when the view
        // is recreated.
        loadExploreData();
    }

    private void loadExploreData() {
        // setValue must run on the main thread; this is satisfied because the provider constructs
        // the ViewModel from onViewCreated.
        _uiState.setValue(UiState.LOADING);
        repository.fetchExplorePageContent(new ContentRepository.ExplorePageCallback() {
            @Override
            public void onDataLoaded(List<TvShow> trending, List<Genre> genres, List<Actor> people) {
                // postValue is used because the callback may arrive off the main thread; values
                // are handed to observers on the main thread.
                _trendingShows.postValue(trending);
                _trendingPeople.postValue(people);
                // The genres passed to the callback are not forwarded; the fixed list below is
                // used instead.
                List<Genre> customGenres = createCustomGenreList();
                _genres.postValue(customGenres);
                // SUCCESS is posted after all three lists, so the content view is revealed with
                // the data already queued.
                _uiState.postValue(UiState.SUCCESS);
            }

            @Override
            public void onDataLoadFailed(String error) {
                // Only the state changes; the list LiveData keep their earlier values, which on a
                // first load means none.
                _uiState.postValue(UiState.ERROR);
            }
        });
    }

    /**
     * Creates a stable list of genres with fixed IDs and translated names.
     */
    private List<Genre> createCustomGenreList() {
        // LinkedHashMap keeps insertion order, so genres appear in the grid in exactly the order
        // of the put calls below.
        Map<Integer, Integer> genreInfo = new LinkedHashMap<>();
        // Genre ID -> String Resource ID
        genreInfo.put(28, R.string.genre_action); // Action
        genreInfo.put(12, R.string.genre_adventure); // Adventure
        genreInfo.put(16, R.string.genre_animation); // Animation
        genreInfo.put(35, R.string.genre_comedy); // Comedy
        genreInfo.put(80, R.string.genre_crime); // Crime
        genreInfo.put(99, R.string.genre_documentary); // Documentary
        genreInfo.put(18, R.string.genre_drama); // Drama
        genreInfo.put(10751, R.string.genre_family); // Family
        genreInfo.put(14, R.string.genre_fantasy); // Fantasy
        genreInfo.put(27, R.string.genre_horror); // Horror
        genreInfo.put(9648, R.string.genre_mystery); // Mystery
        genreInfo.put(10749, R.string.genre_romance); // Romance
        genreInfo.put(878, R.string.genre_science_fiction); // Sci-Fi
        genreInfo.put(53, R.string.genre_thriller); // Thriller

        List<Genre> customGenres = new ArrayList<>();
        // For example, the first entry, key 28 with R.string.genre_action, becomes a Genre with ID
        // 28 and that string's text; 14 entries yield 14 genres.
        for (Map.Entry<Integer, Integer> entry : genreInfo.entrySet()) {
            Genre genre = new Genre();
            genre.setId(entry.getKey());
            // Translate the name before setting it
            String translatedName = getApplication().getString(entry.getValue());
            genre.setName(translatedName);
            customGenres.add(genre);
        }
        return customGenres;
    }
}
