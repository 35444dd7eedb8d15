/*
 * Publishes the movie screen's state to the UI through LiveData: a load state, the fetched movie
 * content, a shuffled list of slider items and a fixed list of genres. Each public LiveData field
 * is a read-only view of a private mutable field that only this class sets. The constructor fills
 * the genres synchronously and then starts a content fetch through the repository. On success the
 * callback stores the content, derives the slider items from it, and only then switches the state
 * to SUCCESS, so an observer reacting to SUCCESS already finds both values set.
 */
package com.norrotec.rplayer.features.movies;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SliderItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MoviesViewModel extends AndroidViewModel {

    /**
     * States of the content fetch: LOADING while a request runs, SUCCESS once content and slider
     * items are set, ERROR after the repository reports a failure.
     */
    public enum UiState {
        LOADING,
        SUCCESS,
        ERROR
    }

    private final ContentRepository repository;
    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    public final LiveData<UiState> uiState = _uiState;

    private final MutableLiveData<ContentRepository.MoviesContent> _moviesContent = new MutableLiveData<>();
    public final LiveData<ContentRepository.MoviesContent> moviesContent = _moviesContent;

    private final MutableLiveData<List<SliderItem>> _sliderItems = new MutableLiveData<>();
    public final LiveData<List<SliderItem>> sliderItems = _sliderItems;
    /**
     * Reads the image prefix from the "tmdb.image.url" system property when it is set, else from
     * the built-in default, and appends a fixed size segment; backdrop paths are concatenated
     * straight onto this, so the prefix must end where a path can follow.
     */
    private static final String TMDB_IMAGE_BASE_URL = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w1280";
    /**
     * Upper bound on slider entries; when there are fewer candidates, all of them are shown.
     */
    private static final int MAX_SLIDER_ITEMS = 7;

    private final MutableLiveData<List<Genre>> _genres = new MutableLiveData<>();
    public final LiveData<List<Genre>> genres = _genres;

    public MoviesViewModel(@NonNull Application application) {
        super(application);
        this.repository = new ContentRepository(application);

        loadCustomGenres();
        loadMoviesContent();
    }

    /**
     * The LinkedHashMap keeps insertion order, so the genre list reaches the UI in exactly the
     * order of the put calls below. Each numeric id is paired with a string resource, and the name
     * is resolved from the application at call time, so names follow the locale active when the
     * view model is created.
     */
    private void loadCustomGenres() {
        Map<Integer, Integer> genreMap = new LinkedHashMap<>();
        genreMap.put(28, R.string.genre_action);
        genreMap.put(12, R.string.genre_adventure);
        genreMap.put(16, R.string.genre_animation);
        genreMap.put(35, R.string.genre_comedy);
        genreMap.put(80, R.string.genre_crime);
        genreMap.put(99, R.string.genre_documentary);
        genreMap.put(18, R.string.genre_drama);
        genreMap.put(10751, R.string.genre_family);
        genreMap.put(14, R.string.genre_fantasy);
        genreMap.put(27, R.string.genre_horror);
        genreMap.put(9648, R.string.genre_mystery);
        genreMap.put(10749, R.string.genre_romance);
        genreMap.put(878, R.string.genre_science_fiction);
        genreMap.put(53, R.string.genre_thriller);

        List<Genre> genreList = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : genreMap.entrySet()) {
            Genre customGenre = new Genre();
            customGenre.setId(entry.getKey());
            customGenre.setName(getApplication().getString(entry.getValue()));
            genreList.add(customGenre);
        }
        _genres.setValue(genreList);
    }

    /**
     * Builds slider entries only from now-playing movies that have a non-empty backdrop path; a
     * movie with a null or empty path is skipped rather than shown without an image. Each entry
     * carries the full image URL, the title, the id as text and the fixed type "movie".
     */
    private void processSliderItems(ContentRepository.MoviesContent moviesContent) {
        List<SliderItem> items = new ArrayList<>();
        if (moviesContent.nowPlaying != null) {
            for (Movie content : moviesContent.nowPlaying) {
                if (content.getBackdropPath() != null && !content.getBackdropPath().isEmpty()) {
                    items.add(new SliderItem(
                            TMDB_IMAGE_BASE_URL + content.getBackdropPath(),
                            content.getTitle(),
                            String.valueOf(content.getId()),
                            "movie"
                    ));
                }
            }
        }

        // Publishes an empty list rather than null, so observers still receive a value and any
        // slider shown before is cleared.
        if (items.isEmpty()) {
            _sliderItems.setValue(new ArrayList<>());
            return;
        }

        // Shuffling before cutting gives a random pick on each load: with 10 candidates, 7 random
        // ones are kept; with 4, all 4 are kept in random order. The sublist is copied so the
        // published list does not remain a view backed by the local list.
        Collections.shuffle(items);
        int limit = Math.min(items.size(), MAX_SLIDER_ITEMS);
        List<SliderItem> selectedItems = new ArrayList<>(items.subList(0, limit));
        _sliderItems.setValue(selectedItems);
    }

    /**
     * Public so the UI can retry after an error; a call made while a fetch is already LOADING
     * returns at once instead of starting a second request.
     */
    public void loadMoviesContent() {
        if (_uiState.getValue() == UiState.LOADING) return;
        _uiState.setValue(UiState.LOADING);

        repository.fetchAllMoviesContent(new ContentRepository.LoadMoviesCallback() {
            @Override
            public void onDataLoaded(ContentRepository.MoviesContent moviesContent) {
                // Content is set before the slider items and the SUCCESS state, so observers never
                // see SUCCESS paired with old content.
                _moviesContent.setValue(moviesContent);
                processSliderItems(moviesContent);
                _uiState.setValue(UiState.SUCCESS);
            }

            @Override
            public void onDataLoadFailed(String message) {
                // Only the state changes on failure: the message is not stored, and earlier
                // content and slider items stay as they were.
                _uiState.setValue(UiState.ERROR);
            }
        });
    }
}
