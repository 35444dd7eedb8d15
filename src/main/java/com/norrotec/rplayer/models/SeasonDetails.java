package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the TMDB season reply (tv/{id}/season/{n}).
 */
public class SeasonDetails {
    @SerializedName("name")
    private String name;

    @SerializedName("episodes")
    private List<Episode> episodes;

    public String getName() { return name; }
    public List<Episode> getEpisodes() { return episodes; }
}
