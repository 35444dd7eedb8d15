package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a TMDB show's "seasons" list. Season 0 holds the specials.
 */
public class Season {
    @SerializedName("season_number")
    private int seasonNumber;

    @SerializedName("name")
    private String name;

    @SerializedName("poster_path")
    private String posterPath;

    public int getSeasonNumber() { return seasonNumber; }
    public String getName() { return name; }
    public String getPosterPath() { return posterPath; }
}
