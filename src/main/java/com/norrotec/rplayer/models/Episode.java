package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one episode in a TMDB season reply.
 */
public class Episode {
    @SerializedName("episode_number")
    private int episodeNumber;

    @SerializedName("season_number")
    private int seasonNumber;

    @SerializedName("name")
    private String name;

    @SerializedName("overview")
    private String overview;

    @SerializedName("still_path")
    private String stillPath;

    /**
     * "yyyy-MM-dd", or null for an episode without a date yet.
     */
    @SerializedName("air_date")
    private String airDate;

    /**
     * Minutes. A null in the JSON leaves it 0.
     */
    @SerializedName("runtime")
    private int runtime;

    public int getEpisodeNumber() { return episodeNumber; }
    public int getSeasonNumber() { return seasonNumber; }
    public String getName() { return name; }
    public String getOverview() { return overview; }
    public String getStillPath() { return stillPath; }
    public String getAirDate() { return airDate; }
    public int getRuntime() { return runtime; }

    /**
     * The two setters put translated text over the English one.
     */
    public void setName(String name) { this.name = name; }
    public void setOverview(String overview) { this.overview = overview; }
}
