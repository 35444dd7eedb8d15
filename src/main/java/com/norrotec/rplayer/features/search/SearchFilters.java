package com.norrotec.rplayer.features.search;

/**
 * A simple data class to hold the state of the advanced search filters.
 */
public class SearchFilters {

    /**
     * Adult content is excluded by default and a null year means no year filter, so a new instance
     * is the "no filters" state.
     */
    private Boolean includeAdult = false;
    // A null year means no year filter
    private Integer movieYear;
    private Integer tvFirstAirYear;

    public SearchFilters() {}

    // --- Getters ---
    public Boolean getIncludeAdult() {
        return includeAdult;
    }

    public Integer getMovieYear() {
        return movieYear;
    }

    public Integer getTvFirstAirYear() {
        return tvFirstAirYear;
    }

    // --- Setters ---
    public void setIncludeAdult(Boolean includeAdult) {
        this.includeAdult = includeAdult;
    }

    public void setMovieYear(Integer movieYear) {
        this.movieYear = movieYear;
    }

    public void setTvFirstAirYear(Integer tvFirstAirYear) {
        this.tvFirstAirYear = tvFirstAirYear;
    }
}
