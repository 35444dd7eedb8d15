/*
 * Loads one season's episodes for a show and publishes the result through read-only LiveData for
 * state, details and error text. A load first fetches the English season details, then fetches a
 * translated version and copies non-empty episode names and overviews onto the matching English
 * episodes. A failed translation still publishes the English details. Because callbacks arrive
 * later, each one compares its season with currentLoadedSeason and drops stale results. The
 * setValue calls require these callbacks to run on the main thread.
 */
package com.norrotec.rplayer.features.season;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Episode;
import com.norrotec.rplayer.models.SeasonDetails;

public class SeasonsViewModel extends AndroidViewModel {

    public enum UiState { LOADING, SUCCESS, ERROR }

    private final ContentRepository repository;

    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    /**
     * The mutable field stays private, so only this class can change the state and observers only
     * read it.
     */
    public final LiveData<UiState> uiState = _uiState;

    private final MutableLiveData<SeasonDetails> _seasonDetails = new MutableLiveData<>();
    public final LiveData<SeasonDetails> seasonDetails = _seasonDetails;

    private final MutableLiveData<String> _errorMessage = new MutableLiveData<>();
    public final LiveData<String> errorMessage = _errorMessage;

    /**
     * The season most recently requested. Callbacks for any other season are ignored, so a late
     * reply for season 1 cannot overwrite season 2.
     */
    private String currentLoadedSeason = null;

    public SeasonsViewModel(@NonNull Application application) {
        super(application);
        repository = new ContentRepository(application);
    }

    /**
     * seasonNumber must be non-null because equals is called on it. A repeat request for the same
     * season is skipped unless the last state was ERROR, so errors can be retried. Stale details
     * from an earlier season also block a duplicate request while the same season is still
     * loading.
     */
    public void loadSeasonDetails(String tvId, String seasonNumber) {
        // Prevent reload if already loaded for same season
        if (_seasonDetails.getValue() != null && seasonNumber.equals(currentLoadedSeason)
                && _uiState.getValue() != UiState.ERROR) return;

        // This is set before the request starts, so that every callback can check against it.
        currentLoadedSeason = seasonNumber;
        _uiState.setValue(UiState.LOADING);

        repository.fetchSeasonDetails(tvId, seasonNumber, new ContentRepository.DetailsCallback<SeasonDetails>() {
            @Override
            public void onDetailsLoaded(SeasonDetails englishDetails) {
                if (!seasonNumber.equals(currentLoadedSeason)) return;
                // A null season, or one with no episodes, counts as an error with a fixed message
                // rather than an empty success.
                if (englishDetails == null || englishDetails.getEpisodes() == null || englishDetails.getEpisodes().isEmpty()) {
                    _errorMessage.setValue("No episodes are available for this season yet.");
                    _uiState.setValue(UiState.ERROR);
                    return;
                }

                // Merge translated episode names and overviews where available
                repository.fetchTranslatedSeasonDetails(tvId, seasonNumber, new ContentRepository.DetailsCallback<SeasonDetails>() {
                    @Override
                    public void onDetailsLoaded(SeasonDetails translatedDetails) {
                        if (!seasonNumber.equals(currentLoadedSeason)) return;
                        // Each English episode is matched by episode number through a linear scan
                        // of the translated list. A non-empty translated overview or name replaces
                        // the English one, so translated episode 4 with an empty name keeps its
                        // English name but still takes its overview.
                        if (translatedDetails != null && translatedDetails.getEpisodes() != null) {
                            for (Episode eng : englishDetails.getEpisodes()) {
                                for (Episode translated : translatedDetails.getEpisodes()) {
                                    if (eng.getEpisodeNumber() == translated.getEpisodeNumber()) {
                                        if (translated.getOverview() != null && !translated.getOverview().isEmpty()) {
                                            eng.setOverview(translated.getOverview());
                                        }
                                        if (translated.getName() != null && !translated.getName().isEmpty()) {
                                            eng.setName(translated.getName());
                                        }
                                        // Only the first translated episode with a matching number
                                        // is used.
                                        break;
                                    }
                                }
                            }
                        }

                        // The English objects were changed in place, so publishing them carries
                        // the merged text.
                        _seasonDetails.setValue(englishDetails);
                        _uiState.setValue(UiState.SUCCESS);
                    }

                    @Override
                    public void onDataNotAvailable(String error) {
                        if (!seasonNumber.equals(currentLoadedSeason)) return;
                        // Translation failed, show the English version
                        _seasonDetails.setValue(englishDetails);
                        _uiState.setValue(UiState.SUCCESS);
                    }
                });
            }

            @Override
            public void onDataNotAvailable(String error) {
                if (!seasonNumber.equals(currentLoadedSeason)) return;
                // The repository's error text is passed through unchanged for the view to show.
                _errorMessage.setValue(error);
                _uiState.setValue(UiState.ERROR);
            }
        });
    }
}
