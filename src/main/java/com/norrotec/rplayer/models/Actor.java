package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a TMDB person. The same class serves as a cast entry of a movie or show (id,
 * name, profile path) and as the person details reply, where movie_credits and tv_credits are
 * appended.
 */
public class Actor {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("profile_path")
    private String profilePath;

    @SerializedName("place_of_birth")
    private String placeOfBirth;

    @SerializedName("movie_credits")
    private Credits<Movie> movieCredits;

    @SerializedName("tv_credits")
    private Credits<TvShow> tvCredits;

    /**
     * A TMDB credits object: the cast of a title (T = Actor), or the titles a person played in
     * (T = Movie or TvShow). The crew list is not read.
     */
    public static class Credits<T> {
        @SerializedName("cast")
        public List<T> cast;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getProfilePath() { return profilePath; }
    public String getPlaceOfBirth() { return placeOfBirth; }
    public Credits<Movie> getMovieCredits() { return movieCredits; }
    public Credits<TvShow> getTvCredits() { return tvCredits; }
}
