/*
 * Drives the search screens. A query starts three lookups at once: movies, TV shows, and live
 * channels matched locally by name. Each result set is published as LiveData, alongside a UiState
 * and the saved query history. search resets paging, clears the lists, saves the query and starts
 * a countdown of three. The countdown moves the state to NO_RESULTS or SHOWING_RESULTS once every
 * part reports back. loadMoreMovies and loadMoreTvShows serve both as first-page loaders and as
 * later pagination, each guarded by its own loading flag and page total.
 */
package com.norrotec.rplayer.features.search;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.PaginatedResponse;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Search state shared by the result screens. Movies and TV shows page independently. Each request
 * captures currentQuery and the active search, so responses for an older search are dropped.
 */
public class SearchViewModel extends AndroidViewModel {

    public enum UiState { IDLE, LOADING, SHOWING_RESULTS, NO_RESULTS, SHOWING_HISTORY }

    private final ContentRepository contentRepository;
    private final SearchHistoryRepository historyRepository;

    /**
     * Read at every page request. applyFiltersAndSearch replaces it and reruns the current query.
     */
    private SearchFilters currentFilters = new SearchFilters();
    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>(UiState.IDLE);
    private final MutableLiveData<List<Movie>> _movieResults = new MutableLiveData<>();
    private final MutableLiveData<List<TvShow>> _tvResults = new MutableLiveData<>();
    private final MutableLiveData<List<String>> _searchHistory = new MutableLiveData<>();
    private final MutableLiveData<List<Channel>> _tvChannelResults = new MutableLiveData<>();
    /**
     * Empty when no search is active. Request callbacks compare against it to detect responses
     * that arrive after the query has changed.
     */
    private String currentQuery = "";
    /**
     * Next page to request. Starting both the page and the total at 1 allows exactly one
     * first-page request before the real total is known.
     */
    private int moviePage = 1;
    private int tvPage = 1;
    /**
     * Page totals reported by the last successful response. Loading stops once the page number
     * exceeds the total: with a total of 3, the success of page 3 moves the page to 4 and further
     * calls are skipped.
     */
    private int totalMoviePages = 1;
    private int totalTvPages = 1;
    /**
     * Blocks overlapping page requests of the same type.
     */
    private boolean isMovieLoading = false;
    private boolean isTvLoading = false;
    /** Completion counter of the latest search; also identifies it. */
    private AtomicInteger activeSearch;
    /**
     * Defers the final state check until after work already queued on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SearchViewModel(@NonNull Application application) {
        super(application);
        this.contentRepository = new ContentRepository(application);
        this.historyRepository = new SearchHistoryRepository();
    }

    public SearchFilters getCurrentFilters() {
        return currentFilters;
    }

    public LiveData<UiState> getUiState() {
        return _uiState;
    }

    public LiveData<List<Movie>> getMovieResults() {
        return _movieResults;
    }

    public LiveData<List<TvShow>> getTvResults() {
        return _tvResults;
    }

    public LiveData<List<String>> getSearchHistory() {
        return _searchHistory;
    }

    public LiveData<List<Channel>> getTvChannelResults() {
        return _tvChannelResults;
    }

    /**
     * Clearing activeSearch makes every pending callback see a mismatch, so results from an
     * earlier search cannot later replace the history view.
     */
    public void showHistory() {
        this.currentQuery = "";
        activeSearch = null;
        List<String> history = historyRepository.getSearchHistory(getApplication());
        _searchHistory.setValue(history);
        _uiState.setValue(UiState.SHOWING_HISTORY);
    }

    /**
     * Each history change re-runs showHistory, so the displayed list reflects the change.
     */
    public void deleteSearchHistoryItem(String query) {
        historyRepository.deleteSearchHistoryItem(getApplication(), query);
        showHistory();
    }

    public void clearSearchHistory() {
        historyRepository.clearSearchHistory(getApplication());
        showHistory();
    }

    public void applyFiltersAndSearch(SearchFilters filters) {
        this.currentFilters = filters;
        // With no current query the new filters are only stored, and the next search uses them.
        if (this.currentQuery != null && !this.currentQuery.trim().isEmpty()) {
            String lastQuery = this.currentQuery;
            this.currentQuery = "";
            search(lastQuery);
        }
    }

    public void search(String query) {
        // Blank queries are ignored, leaving the state and history untouched.
        if (query == null || query.trim().isEmpty()) {
            return;
        }

        _uiState.setValue(UiState.LOADING);
        this.currentQuery = query;
        resetPagination();
        isMovieLoading = false;
        isTvLoading = false;

        // Set synchronously, so the grids clear at once and the page loaders append to a fresh
        // empty list.
        _movieResults.setValue(new ArrayList<>());
        _tvResults.setValue(new ArrayList<>());
        _tvChannelResults.setValue(new ArrayList<>());
        historyRepository.saveSearchQuery(getApplication(), query);

        // One count per part started below. Each part must call its callback exactly once,
        // including when it fails or is skipped, or the state stays LOADING.
        AtomicInteger searchesToComplete = new AtomicInteger(3);
        activeSearch = searchesToComplete;

        // When the playlist is already loaded, the channel part completes synchronously inside
        // this call.
        searchLiveTvChannels(query, () -> onSearchPartDone(searchesToComplete));
        loadMoreMovies(() -> onSearchPartDone(searchesToComplete));
        loadMoreTvShows(() -> onSearchPartDone(searchesToComplete));
    }

    /**
     * Only the call that brings the count to zero schedules the check. The check is skipped if a
     * later search or showHistory has replaced activeSearch in the meantime.
     */
    private void onSearchPartDone(AtomicInteger counter) {
        if (counter.decrementAndGet() == 0) {
            // Runs on the main thread after values already posted by the parts are applied.
            mainHandler.post(() -> {
                if (counter == activeSearch) checkIfResultsAreEmpty();
            });
        }
    }

    public void loadMoreMovies(Runnable onComplete) {
        // A skipped call still runs onComplete, so the search countdown can reach zero.
        if (isMovieLoading || moviePage > totalMoviePages) {
            if (onComplete != null) onComplete.run();
            return;
        }
        isMovieLoading = true;
        // Captured so the callbacks can tell whether the search changed while the request was in
        // flight.
        final String queryForThisCall = currentQuery;
        final AtomicInteger searchForThisCall = activeSearch;
        contentRepository.searchMovies(queryForThisCall, moviePage, currentFilters, new ContentRepository.DetailsCallback<PaginatedResponse<Movie>>() {
            @Override
            public void onDataNotAvailable(String error) {
                // The flag is released only for the current search, because a newer search has
                // already reset it.
                if (Objects.equals(queryForThisCall, currentQuery) && searchForThisCall == activeSearch) isMovieLoading = false;
                if (onComplete != null) onComplete.run();
            }

            @Override
            public void onDetailsLoaded(PaginatedResponse<Movie> response) {
                // Response for an older search: discarded without touching the paging state.
                if (!Objects.equals(queryForThisCall, currentQuery) || searchForThisCall != activeSearch) {
                    if (onComplete != null) onComplete.run();
                    return;
                }
                // The total is refreshed from every page, not just the first.
                totalMoviePages = response.getTotalPages();
                // Appends to a copy instead of changing the stored list, so observers always
                // receive a new list instance.
                List<Movie> currentList = _movieResults.getValue() != null ?
                        new ArrayList<>(_movieResults.getValue()) : new ArrayList<>();
                currentList.addAll(filterValidContent(response.getResults()));
                _movieResults.setValue(currentList);
                // The page advances only on success, so a failed page is requested again on the
                // next scroll.
                moviePage++;
                isMovieLoading = false;
                if (onComplete != null) onComplete.run();
            }
        });
    }

    /**
     * Works like loadMoreMovies for TV shows, with its own page, total and loading flag.
     */
    public void loadMoreTvShows(Runnable onComplete) {
        if (isTvLoading || tvPage > totalTvPages) {
            if (onComplete != null) onComplete.run();
            return;
        }
        isTvLoading = true;
        final String queryForThisCall = currentQuery;
        final AtomicInteger searchForThisCall = activeSearch;
        contentRepository.searchTvShows(queryForThisCall, tvPage, currentFilters, new ContentRepository.DetailsCallback<PaginatedResponse<TvShow>>() {
            @Override
            public void onDataNotAvailable(String error) {
                if (Objects.equals(queryForThisCall, currentQuery) && searchForThisCall == activeSearch) isTvLoading = false;
                if (onComplete != null) onComplete.run();
            }

            @Override
            public void onDetailsLoaded(PaginatedResponse<TvShow> response) {
                if (!Objects.equals(queryForThisCall, currentQuery) || searchForThisCall != activeSearch) {
                    if (onComplete != null) onComplete.run();
                    return;
                }
                totalTvPages = response.getTotalPages();
                List<TvShow> currentList = _tvResults.getValue() != null ?
                        new ArrayList<>(_tvResults.getValue()) : new ArrayList<>();
                currentList.addAll(filterValidContent(response.getResults()));
                _tvResults.setValue(currentList);
                tvPage++;
                isTvLoading = false;
                if (onComplete != null) onComplete.run();
            }
        });
    }

    /**
     * Searches the playlist at once if it is loaded, otherwise loads it first. If loading fails,
     * the channel results are emptied and the part still completes.
     */
    private void searchLiveTvChannels(String query, Runnable onComplete) {
        if (PlaylistManager.getInstance().isLoaded()) {
            executeChannelSearch(query);
            if (onComplete != null) onComplete.run();
        } else {
            AppConfigManager.getInstance(getApplication()).getAppConfig();
            PlaylistManager.getInstance().loadData(getApplication(), new PlaylistManager.LoadCallback() {
                @Override
                public void onSuccess() {
                    executeChannelSearch(query);
                    if (onComplete != null) onComplete.run();
                }

                @Override
                public void onError(String message) {
                    _tvChannelResults.postValue(new ArrayList<>());
                    if (onComplete != null) onComplete.run();
                }

                @Override
                public void onUpdateStarted() { /* No-op */ }
            });
        }
    }

    private void executeChannelSearch(String query) {
        List<Channel> results = new ArrayList<>();
        // Case-insensitive substring match: query "News" matches a channel named "World news 24".
        // Channels with no name are skipped.
        String lowerCaseQuery = query.toLowerCase();
        for (Channel channel : PlaylistManager.getInstance().getAllChannels()) {
            if (channel.getName() != null && channel.getName().toLowerCase().contains(lowerCaseQuery)) {
                results.add(channel);
            }
        }
        _tvChannelResults.postValue(results);
    }

    /**
     * Reads the current value of all three lists. Posting the state lets this method run from any
     * thread.
     */
    private void checkIfResultsAreEmpty() {
        boolean noMovies = (_movieResults.getValue() == null || _movieResults.getValue().isEmpty());
        boolean noTv = (_tvResults.getValue() == null || _tvResults.getValue().isEmpty());
        boolean noChannels = (_tvChannelResults.getValue() == null || _tvChannelResults.getValue().isEmpty());
        if (noMovies && noTv && noChannels) {
            _uiState.postValue(UiState.NO_RESULTS);
        } else {
            _uiState.postValue(UiState.SHOWING_RESULTS);
        }
    }

    private void resetPagination() {
        moviePage = 1;
        tvPage = 1;
        totalMoviePages = 1;
        totalTvPages = 1;
        isMovieLoading = false;
        isTvLoading = false;
    }

    /**
     * Keeps only items with a non-zero id, a non-null poster path and a non-null title or name.
     * Items of any other type are dropped, and a null source gives an empty list. An empty poster
     * path still passes, and the adapter then shows the placeholder.
     */
    private <T> List<T> filterValidContent(List<T> source) {
        List<T> validContent = new ArrayList<>();
        if (source == null) return validContent;
        for (T item : source) {
            boolean isValid = false;
            if (item instanceof Movie) {
                Movie movie = (Movie) item;
                isValid = movie.getId() != 0 && movie.getPosterPath() != null && movie.getTitle() != null;
            } else if (item instanceof TvShow) {
                TvShow tvShow = (TvShow) item;
                isValid = tvShow.getId() != 0 && tvShow.getPosterPath() != null && tvShow.getName() != null;
            }
            if (isValid) {
                validContent.add(item);
            }
        }
        return validContent;
    }
}
