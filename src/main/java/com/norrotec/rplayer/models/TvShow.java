package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;
import com.norrotec.rplayer.features.api.TmdbApiService;

import java.util.List;

/**
 * Gson model of a TMDB TV show, as found in list results and in the details reply. Only the
 * details reply fills seasons, counts, type, status, tagline, genres and the appended credits,
 * similar, videos and external ids; in list results they stay 0 or null. Images are set afterwards
 * from a separate request.
 */
public class TvShow {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("overview")
    private String overview;

    @SerializedName("poster_path")
    private String posterPath;

    @SerializedName("backdrop_path")
    private String backdropPath;

    /**
     * "yyyy-MM-dd" as TMDB sends it, or empty/null when unknown.
     */
    @SerializedName("first_air_date")
    private String firstAirDate;

    @SerializedName("vote_average")
    private double voteAverage;

    @SerializedName("adult")
    private boolean adult;

    /**
     * Episode lengths in minutes; may be empty.
     */
    @SerializedName("episode_run_time")
    private List<Integer> episodeRunTime;

    @SerializedName("number_of_seasons")
    private int numberOfSeasons;

    @SerializedName("number_of_episodes")
    private int numberOfEpisodes;

    /**
     * For example "Scripted", "Reality" or "Miniseries".
     */
    @SerializedName("type")
    private String type;

    @SerializedName("status")
    private String status;

    @SerializedName("tagline")
    private String tagline;

    @SerializedName("genres")
    private List<Genre> genres;

    /**
     * All seasons as TMDB lists them, season 0 ("Specials") included.
     */
    @SerializedName("seasons")
    private List<Season> seasons;

    @SerializedName("external_ids")
    private ExternalIds externalIds;

    @SerializedName("credits")
    private Actor.Credits<Actor> credits;

    @SerializedName("similar")
    private PaginatedResponse<TvShow> similar;

    @SerializedName("videos")
    private TmdbApiService.ApiResponse<Video> videos;

    @SerializedName("images")
    private ImagesResponse images;

    public static class ExternalIds {
        /**
         * null when TMDB knows no IMDb id.
         */
        @SerializedName("imdb_id")
        public String imdbId;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getOverview() { return overview; }
    public String getPosterPath() { return posterPath; }
    public String getBackdropPath() { return backdropPath; }
    public String getFirstAirDate() { return firstAirDate; }
    public double getVoteAverage() { return voteAverage; }
    public boolean isAdult() { return adult; }
    public List<Integer> getEpisodeRunTime() { return episodeRunTime; }
    public int getNumberOfSeasons() { return numberOfSeasons; }
    public int getNumberOfEpisodes() { return numberOfEpisodes; }
    public String getType() { return type; }
    public String getStatus() { return status; }
    public String getTagline() { return tagline; }
    public List<Genre> getGenres() { return genres; }
    public List<Season> getSeasons() { return seasons; }
    public ExternalIds getExternalIds() { return externalIds; }
    public Actor.Credits<Actor> getCredits() { return credits; }
    public PaginatedResponse<TvShow> getSimilar() { return similar; }
    public TmdbApiService.ApiResponse<Video> getVideos() { return videos; }
    public ImagesResponse getImages() { return images; }

    /**
     * Replaces the English overview with a translated one.
     */
    public void setOverview(String overview) { this.overview = overview; }
    public void setImages(ImagesResponse images) { this.images = images; }
}
