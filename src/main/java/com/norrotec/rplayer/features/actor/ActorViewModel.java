/*
 * Loads one actor through ContentRepository and exposes the UI state, the actor, and sorted movie
 * and TV credit lists as LiveData. On success it filters each credit list down to entries with
 * both a poster and an overview, keeps them as master lists, sorts them in place by the current
 * SortOrder and publishes copies. Changing the order re-sorts the same masters and publishes
 * again, with no new fetch. Loading happens at most once per view model, after the first actor has
 * arrived.
 */
package com.norrotec.rplayer.features.actor;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SortOrder;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.SortComparator;

public class ActorViewModel extends AndroidViewModel {

    // --- Enum for UI State ---
    public enum UiState {
        LOADING,
        SUCCESS,
        ERROR
    }

    private final ContentRepository repository;

    // --- LiveData for Actor Details ---
    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    /**
     * Each mutable holder stays private, and only the read-only LiveData view is exposed, so only
     * this class can post values.
     */
    public final LiveData<UiState> uiState = _uiState;

    private final MutableLiveData<Actor> _actor = new MutableLiveData<>();
    public final LiveData<Actor> actor = _actor;

    // --- LiveData for Credits ---
    private List<Movie> masterMovieList = new ArrayList<>();
    private List<TvShow> masterTvList = new ArrayList<>();

    private final MutableLiveData<List<Movie>> _sortedMovieList = new MutableLiveData<>();
    public final LiveData<List<Movie>> sortedMovieList = _sortedMovieList;

    private final MutableLiveData<List<TvShow>> _sortedTvList = new MutableLiveData<>();
    public final LiveData<List<TvShow>> sortedTvList = _sortedTvList;

    /**
     * The initial order falls through to the default branch of both comparators, so credits first
     * appear by descending vote average.
     */
    private SortOrder currentSortOrder = SortOrder.POPULARITY_DESC;

    public ActorViewModel(@NonNull Application application) {
        super(application);
        this.repository = new ContentRepository(application);
    }

    /**
     * Static entry points that take the view model as an explicit first argument and delegate to
     * its instance comparators, which read currentSortOrder.
     */
    public static int compareTvShows(ActorViewModel actorViewModel, TvShow tvShow, TvShow tvShow2) {
        return actorViewModel.compareTvShowsByOrder(tvShow, tvShow2);
    }

    public static int compareMovies(ActorViewModel actorViewModel, Movie movie, Movie movie2) {
        return actorViewModel.compareMoviesByOrder(movie, movie2);
    }

    /**
     * Keeps only movies with a non-empty poster path and overview. Missing credits or cast give an
     * empty list, so a 10-movie cast with 3 posterless entries yields 7.
     */
    private List<Movie> filterValidMovies(Actor actor) {
        List<Movie> list = new ArrayList<>();
        if (actor.getMovieCredits() != null && actor.getMovieCredits().cast != null) {
            for (Movie movie : actor.getMovieCredits().cast) {
                if (movie.getPosterPath() != null && !movie.getPosterPath().isEmpty() &&
                        movie.getOverview() != null && !movie.getOverview().isEmpty()) {
                    list.add(movie);
                }
            }
        }
        return list;
    }

    private List<TvShow> filterValidTvShows(Actor actor) {
        List<TvShow> list = new ArrayList<>();
        if (actor.getTvCredits() != null && actor.getTvCredits().cast != null) {
            for (TvShow tvShow : actor.getTvCredits().cast) {
                if (tvShow.getPosterPath() != null && !tvShow.getPosterPath().isEmpty() &&
                        tvShow.getOverview() != null && !tvShow.getOverview().isEmpty()) {
                    list.add(tvShow);
                }
            }
        }
        return list;
    }

    /**
     * Both release-date orders push items without a date to the end. For example "2015-03-01"
     * against a null date returns -1, so the dated movie comes first whether the order is
     * ascending or descending.
     */
    private int compareMoviesByOrder(Movie movie, Movie movie2) {
        switch (this.currentSortOrder) {
            case RELEASE_DATE_ASC:
            case RELEASE_DATE_DESC: {
                String str = "";
                String releaseDate = movie.getReleaseDate() != null ? movie.getReleaseDate() : str;
                String releaseDate2 = movie2.getReleaseDate() != null ? movie2.getReleaseDate() : str;
                if (releaseDate.isEmpty() && releaseDate2.isEmpty()) {
                    return 0;
                }
                if (releaseDate.isEmpty()) {
                    return 1;
                }
                if (releaseDate2.isEmpty()) {
                    return -1;
                }
                // Dates are compared as strings, which matches chronological order only when they
                // share a fixed-width year-first format. DESC swaps the operands, so "2020-01-01"
                // sorts before "2015-06-30".
                return this.currentSortOrder == SortOrder.RELEASE_DATE_DESC ? releaseDate2.compareTo(releaseDate) : releaseDate.compareTo(releaseDate2);
            }
            case VOTE_AVERAGE_DESC:
                return Double.compare(movie2.getVoteAverage(), movie.getVoteAverage());
            // Every order not named above, including POPULARITY_DESC, sorts by vote average,
            // highest first.
            default:
                return Double.compare(movie2.getVoteAverage(), movie.getVoteAverage());
        }
    }

    /**
     * Mirrors compareMoviesByOrder, using first-air date instead of release date.
     */
    private int compareTvShowsByOrder(TvShow tvShow, TvShow tvShow2) {
        switch (this.currentSortOrder) {
            case RELEASE_DATE_ASC:
            case RELEASE_DATE_DESC: {
                String str = "";
                String firstAirDate = tvShow.getFirstAirDate() != null ? tvShow.getFirstAirDate() : str;
                String firstAirDate2 = tvShow2.getFirstAirDate() != null ? tvShow2.getFirstAirDate() : str;
                if (firstAirDate.isEmpty() && firstAirDate2.isEmpty()) {
                    return 0;
                }
                if (firstAirDate.isEmpty()) {
                    return 1;
                }
                if (firstAirDate2.isEmpty()) {
                    return -1;
                }
                return this.currentSortOrder == SortOrder.RELEASE_DATE_DESC ? firstAirDate2.compareTo(firstAirDate) : firstAirDate.compareTo(firstAirDate2);
            }
            case VOTE_AVERAGE_DESC:
                return Double.compare(tvShow2.getVoteAverage(), tvShow.getVoteAverage());
            default:
                return Double.compare(tvShow2.getVoteAverage(), tvShow.getVoteAverage());
        }
    }

    private void processAndSortLists(Actor actor) {
        this.masterMovieList = filterValidMovies(actor);
        this.masterTvList = filterValidTvShows(actor);
        sortAndPublishLists();
    }

    /**
     * The masters are sorted in place, then copies are published, so later re-sorts never mutate a
     * list the UI already holds.
     */
    private void sortAndPublishLists() {
        sortMovieList(this.masterMovieList);
        sortTvList(this.masterTvList);
        this._sortedMovieList.setValue(new ArrayList<>(this.masterMovieList));
        this._sortedTvList.setValue(new ArrayList<>(this.masterTvList));
    }

    private void sortMovieList(List<Movie> list) {
        // The second argument (0 here, 1 for TV) is the only thing that differs between the two
        // sort calls.
        Collections.sort(list, new SortComparator(this, 0));
    }

    private void sortTvList(List<TvShow> list) {
        Collections.sort(list, new SortComparator(this, 1));
    }

    public SortOrder getCurrentSortOrder() {
        return this.currentSortOrder;
    }

    /**
     * Returns at once if an actor is already loaded, even for a different id. After a failure
     * _actor stays null, so a later call retries.
     */
    public void loadActorDetails(String str) {
        if (this._actor.getValue() != null) {
            return;
        }
        this._uiState.setValue(UiState.LOADING);
        this.repository.fetchActorDetails(str, new ContentRepository.DetailsCallback<Actor>() {
            @Override
            public void onDataNotAvailable(String str2) {
                ActorViewModel.this._uiState.setValue(UiState.ERROR);
            }

            @Override
            public void onDetailsLoaded(Actor actor) {
                // The actor is published before the lists are built and before SUCCESS, so
                // observers see the header data no later than the content becoming visible.
                ActorViewModel.this._actor.setValue(actor);
                ActorViewModel.this.processAndSortLists(actor);
                ActorViewModel.this._uiState.setValue(UiState.SUCCESS);
            }
        });
    }

    public void setSortOrder(SortOrder sortOrder) {
        if (sortOrder != this.currentSortOrder) {
            this.currentSortOrder = sortOrder;
            sortAndPublishLists();
        }
    }
}
