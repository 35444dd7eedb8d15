package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a paged TMDB list reply. results is null when the key is absent.
 */
public class PaginatedResponse<T> {
    @SerializedName("results")
    public List<T> results;

    /**
     * 0 when the key is absent, for example in a videos list, which is not paged.
     */
    @SerializedName("total_pages")
    private int totalPages;

    public List<T> getResults() { return results; }
    public int getTotalPages() { return totalPages; }
}
