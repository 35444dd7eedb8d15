package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;
import com.norrotec.rplayer.features.api.TmdbApiService;

import java.util.List;

/**
 * Gson model of a TMDB movie, as found in list results and in the details reply. Only the details
 * reply fills runtime, budget, revenue, status, tagline, imdb id, genres and the appended credits,
 * similar and videos; in list results they stay 0 or null. Images are set afterwards from a
 * separate request.
 */
public class Movie {
    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("overview")
    private String overview;

    @SerializedName("poster_path")
    private String posterPath;

    @SerializedName("backdrop_path")
    private String backdropPath;

    /**
     * "yyyy-MM-dd" as TMDB sends it, or empty/null when unknown.
     */
    @SerializedName("release_date")
    private String releaseDate;

    @SerializedName("vote_average")
    private double voteAverage;

    @SerializedName("adult")
    private boolean adult;

    /**
     * Minutes. 0 when unknown.
     */
    @SerializedName("runtime")
    private int runtime;

    /**
     * US dollars. long, because revenues can pass the int range. 0 when unknown.
     */
    @SerializedName("budget")
    private long budget;

    @SerializedName("revenue")
    private long revenue;

    @SerializedName("status")
    private String status;

    @SerializedName("tagline")
    private String tagline;

    @SerializedName("imdb_id")
    private String imdbId;

    @SerializedName("genres")
    private List<Genre> genres;

    @SerializedName("credits")
    private Actor.Credits<Actor> credits;

    @SerializedName("similar")
    private PaginatedResponse<Movie> similar;

    @SerializedName("videos")
    private TmdbApiService.ApiResponse<Video> videos;

    @SerializedName("images")
    private ImagesResponse images;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getOverview() { return overview; }
    public String getPosterPath() { return posterPath; }
    public String getBackdropPath() { return backdropPath; }
    public String getReleaseDate() { return releaseDate; }
    public double getVoteAverage() { return voteAverage; }
    public boolean isAdult() { return adult; }
    public int getRuntime() { return runtime; }
    public long getBudget() { return budget; }
    public long getRevenue() { return revenue; }
    public String getStatus() { return status; }
    public String getTagline() { return tagline; }
    public String getImdbId() { return imdbId; }
    public List<Genre> getGenres() { return genres; }
    public Actor.Credits<Actor> getCredits() { return credits; }
    public PaginatedResponse<Movie> getSimilar() { return similar; }
    public TmdbApiService.ApiResponse<Video> getVideos() { return videos; }
    public ImagesResponse getImages() { return images; }

    /**
     * Replaces the English overview with a translated one.
     */
    public void setOverview(String overview) { this.overview = overview; }
    public void setImages(ImagesResponse images) { this.images = images; }
}
