/*
 * Loads full details for one movie or TV show through ContentRepository and exposes them as
 * LiveData for a screen to observe, along with a YouTube trailer key and a loading, success or
 * error state. loadDetails clears every value and then chains two repository calls: the details
 * fetch, then a translated-overview fetch whose result replaces the overview only when it is
 * non-empty. A failed overview fetch still publishes the details with SUCCESS. Only a failed
 * details fetch or an unknown type gives ERROR. Each mutable value is private and exposed through
 * a read-only LiveData alias.
 */
package com.norrotec.rplayer.activities;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.api.TmdbApiService;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;
import com.norrotec.rplayer.models.Video;

import java.util.List;

public class VodInfoViewModel extends AndroidViewModel {

    public enum UiState {LOADING, SUCCESS, ERROR}
    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    public final LiveData<UiState> uiState = _uiState;
    private final MutableLiveData<String> _trailerKey = new MutableLiveData<>();
    public final LiveData<String> trailerKey = _trailerKey;
    private final MutableLiveData<Movie> _movieDetails = new MutableLiveData<>();
    public final LiveData<Movie> movieDetails = _movieDetails;
    private final MutableLiveData<TvShow> _tvShowDetails = new MutableLiveData<>();
    public final LiveData<TvShow> tvShowDetails = _tvShowDetails;
    private final ContentRepository repository;

    public VodInfoViewModel(Application application) {
        super(application);
        this.repository = new ContentRepository(application);
    }

    /**
     * Returns the key of the first video whose type is "Trailer" and whose site is "YouTube",
     * ignoring case, or null if there is none. For results [Teaser/YouTube, Trailer/Vimeo,
     * Trailer/YouTube "abc"] the loop returns "abc".
     */
    private String findTrailerKey(TmdbApiService.ApiResponse<Video> videoResponse) {
        if (videoResponse != null && videoResponse.results != null && !videoResponse.results.isEmpty()) {
            for (Video video : videoResponse.results) {
                if ("Trailer".equalsIgnoreCase(video.getType()) && "YouTube".equalsIgnoreCase(video.getSite())) {
                    return video.getKey();
                }
            }
        }
        return null;
    }

    public void loadDetails(String id, String type) {
        // Clearing before LOADING keeps observers from showing the previous title's details or
        // trailer while the new one loads.
        _movieDetails.setValue(null);
        _tvShowDetails.setValue(null);
        _trailerKey.setValue(null);
        _uiState.setValue(UiState.LOADING);

        // Type matching ignores case, so "Movie" and "TV" are accepted. Any other value, such as
        // "series", skips fetching and ends in ERROR.
        if ("movie".equalsIgnoreCase(type)) {
            repository.fetchMovieDetails(id, new ContentRepository.DetailsCallback<Movie>() {
                @Override
                public void onDetailsLoaded(final Movie details) {
                    // LiveData.setValue must run on the main thread, so the repository is expected
                    // to invoke these callbacks there.
                    repository.fetchTranslatedMovieOverview(id, new ContentRepository.DetailsCallback<String>() {
                        @Override
                        public void onDetailsLoaded(String arabicOverview) {
                            if (arabicOverview != null && !arabicOverview.isEmpty()) {
                                details.setOverview(arabicOverview);
                            }
                            // Details and trailerKey are set before SUCCESS, so an observer
                            // reacting to SUCCESS already finds both values in place.
                            _movieDetails.setValue(details);
                            _trailerKey.setValue(findTrailerKey(details.getVideos()));
                            _uiState.setValue(UiState.SUCCESS);
                        }

                        @Override
                        public void onDataNotAvailable(String error) {
                            _movieDetails.setValue(details);
                            _trailerKey.setValue(findTrailerKey(details.getVideos()));
                            _uiState.setValue(UiState.SUCCESS);
                        }
                    });
                }
                @Override
                public void onDataNotAvailable(String error) { _uiState.setValue(UiState.ERROR); }
            });
        } else if ("tv".equalsIgnoreCase(type)) {
            repository.fetchTvShowDetails(id, new ContentRepository.DetailsCallback<TvShow>() {
                @Override
                public void onDetailsLoaded(final TvShow details) {
                    repository.fetchTranslatedTvOverview(id, new ContentRepository.DetailsCallback<String>() {
                        @Override
                        public void onDetailsLoaded(String arabicOverview) {
                            if (arabicOverview != null && !arabicOverview.isEmpty()) {
                                details.setOverview(arabicOverview);
                            }
                            _tvShowDetails.setValue(details);
                            _trailerKey.setValue(findTrailerKey(details.getVideos()));
                            _uiState.setValue(UiState.SUCCESS);
                        }

                        @Override
                        public void onDataNotAvailable(String error) {
                            _tvShowDetails.setValue(details);
                            _trailerKey.setValue(findTrailerKey(details.getVideos()));
                            _uiState.setValue(UiState.SUCCESS);
                        }
                    });
                }
                @Override
                public void onDataNotAvailable(String error) { _uiState.setValue(UiState.ERROR); }
            });
        } else {
            _uiState.setValue(UiState.ERROR);
        }
    }
}
