/*
 * Holds the TV-shows screen state as LiveData: a fixed list of networks, the fetched shows
 * content, up to seven shuffled slider entries and a loading/success/error flag. The constructor
 * publishes the networks first and then starts the content fetch. A successful callback stores the
 * content, derives the slider from it and only then sets the state to SUCCESS, so observers
 * reacting to SUCCESS already find content and slider set. A failed fetch only sets ERROR and
 * leaves any earlier content and slider in place.
 */
package com.norrotec.rplayer.features.tvshows;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.SliderItem;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TvShowsViewModel extends AndroidViewModel {

    /**
     * Published through uiState; it has no value until the first fetch sets LOADING.
     */
    public enum UiState { LOADING, SUCCESS, ERROR }

    /**
     * Immutable holder for one network entry: numeric id, display name and full logo URL.
     */
    public static class NetworkItem {
        public final int id;
        public final String name;
        public final String logoUrl;

        public NetworkItem(int id, String name, String logoUrl) {
            this.id = id; this.name = name; this.logoUrl = logoUrl;
        }
    }

    private final ContentRepository repository;

    /**
     * Each private mutable holder is exposed below as a read-only LiveData view of the same
     * object, so only this class can publish values.
     */
    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    private final MutableLiveData<ContentRepository.TvShowsContent> _tvShowsContent = new MutableLiveData<>();
    private final MutableLiveData<List<SliderItem>> _sliderItems = new MutableLiveData<>();
    private final MutableLiveData<List<NetworkItem>> _networks = new MutableLiveData<>();

    public final LiveData<UiState> uiState = _uiState;
    public final LiveData<ContentRepository.TvShowsContent> tvShowsContent = _tvShowsContent;
    public final LiveData<List<SliderItem>> sliderItems = _sliderItems;
    public final LiveData<List<NetworkItem>> networks = _networks;

    /**
     * Cap on slider entries: with 12 eligible shows only 7 are kept, with 3 all 3 are.
     */
    private static final int MAX_SLIDER_ITEMS = 7;
    /**
     * Built once at class load from the system property, or from its fallback when the property is
     * unset, with an image size segment appended; backdrop paths are concatenated directly onto
     * it.
     */
    private static final String TMDB_IMAGE_BASE_URL = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w1280";

    public TvShowsViewModel(Application application) {
        super(application);
        this.repository = new ContentRepository(application);
        loadCustomNetworks();
        loadTvShowsContent();
    }

    /**
     * Publishes nine hard-coded entries in a single setValue. Each logo URL is a system-property
     * base (with fallback) plus a fixed path, and nothing in this class changes the list
     * afterward.
     */
    private void loadCustomNetworks() {
        List<NetworkItem> list = new ArrayList<>();
        list.add(new NetworkItem(213, "Netflix", System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500/wwemzKWzjKYJFfCeiB57q3r4Bcm.png"));
        list.add(new NetworkItem(2739, "Disney+", System.getProperty("tmdb.media.url", "https://media.themoviedb.org/t/p/") + "h60/1edZOYAfoyZyZ3rklNSiUpXX30Q.png"));
        list.add(new NetworkItem(174, "AMC", System.getProperty("tmdb.media.url", "https://media.themoviedb.org/t/p/") + "h100_filter(negate,000,666)/pmvRmATOCaDykE6JrVoeYxlFHw3.png"));
        list.add(new NetworkItem(866, "tvN", System.getProperty("tmdb.media.url", "https://media.themoviedb.org/t/p/") + "h60/4iJILrndsUAvriueBVHe8u0nVqo.png"));
        list.add(new NetworkItem(4330, "Paramount+", System.getProperty("tmdb.media.url", "https://media.themoviedb.org/t/p/") + "h60/fi83B1oztoS47xxcemFdPMhIzK.png"));
        list.add(new NetworkItem(19, "FOX", System.getProperty("tmdb.media.url", "https://media.themoviedb.org/t/p/") + "h100_filter(negate,000,666)/1DSpHrWyOORkL9N2QHX7Adt31mQ.png"));
        list.add(new NetworkItem(49, "HBO", System.getProperty("tmdb.media.url", "https://media.themoviedb.org/t/p/") + "h100_filter(negate,000,666)/tuomPhY2UtuPTqqFnKMVHvSb724.png"));
        list.add(new NetworkItem(56, "Cartoon Network", System.getProperty("tmdb.media.url", "https://media.themoviedb.org/t/p/") + "h60/c5OC6oVCg6QP4eqzW6XIq17CQjI.png"));
        list.add(new NetworkItem(2552, "Apple TV", System.getProperty("clipart.base.url", "https://clipart-library.com/") + "new_gallery/456504_apple-tv-logo-png.png"));
        _networks.setValue(list);
    }

    /**
     * Only on-the-air shows with a non-null, non-empty backdrop path qualify; each becomes a
     * slider entry tagged "tv", with its numeric id as a string.
     */
    private void processSliderItems(ContentRepository.TvShowsContent content) {
        List<SliderItem> localItems = new ArrayList<>();

        if (content.onTheAir != null) {
            for (TvShow tvShow : content.onTheAir) {
                if (tvShow.getBackdropPath() != null && !tvShow.getBackdropPath().isEmpty()) {
                    localItems.add(new SliderItem(
                            TMDB_IMAGE_BASE_URL + tvShow.getBackdropPath(),
                            tvShow.getName(),
                            String.valueOf(tvShow.getId()),
                            "tv"
                    ));
                }
            }
        }

        // When no show qualifies, an empty list is published rather than leaving a stale slider
        // visible.
        if (localItems.isEmpty()) {
            _sliderItems.setValue(new ArrayList<>());
            return;
        }

        // Shuffling before the cut gives a different random subset and order each time content
        // loads.
        Collections.shuffle(localItems);
        int numToShow = Math.min(localItems.size(), MAX_SLIDER_ITEMS);
        // Copying the sub-list detaches the published list from localItems.
        List<SliderItem> finalSlider = new ArrayList<>(localItems.subList(0, numToShow));
        _sliderItems.setValue(finalSlider);
    }

    public void loadTvShowsContent() {
        // Calls made while a fetch is in flight are ignored, so repeated refreshes start at most
        // one request. After SUCCESS or ERROR, a new call fetches again.
        if (_uiState.getValue() == UiState.LOADING) return;
        _uiState.setValue(UiState.LOADING);

        repository.fetchAllTvShowsContent(new ContentRepository.LoadTvShowsCallback() {
            @Override
            public void onDataLoaded(ContentRepository.TvShowsContent content) {
                _tvShowsContent.setValue(content);
                processSliderItems(content);
                _uiState.setValue(UiState.SUCCESS);
            }

            @Override
            public void onDataLoadFailed(String message) {
                _uiState.setValue(UiState.ERROR);
            }
        });
    }
}
