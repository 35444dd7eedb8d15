/*
 * Declares the TMDB v3 endpoints as a Retrofit interface, where each method returns a Call whose
 * reply Gson maps onto the app's model classes. The caller passes the API key on every call and,
 * for all but the image lookup, a language; no state is kept here, and a Call does nothing until
 * it is executed or enqueued. Lists read as a single page come back in ApiResponse, and paged
 * lists come back in PaginatedResponse with a page number. Details are looked up by an id placed
 * in the path. A second set of detail calls repeats those lookups without extras, to fetch texts
 * in another language.
 */
package com.norrotec.rplayer.features.api;

import com.google.gson.annotations.SerializedName;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.ImagesResponse;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.PaginatedResponse;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.TvShow;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit description of the TMDB v3 calls that ContentRepository makes. Null query values are
 * left out of the URL, so unused discover filters are simply not sent.
 */
public interface TmdbApiService {

    /**
     * A TMDB list reply read for its first page only.
     */
    class ApiResponse<T> {
        /**
         * Only the results array is mapped, so any paging fields in the reply are dropped and
         * callers of the one-page methods see just the first page.
         */
        @SerializedName("results")
        public List<T> results;
    }

    /**
     * The genre list reply holds its entries under "genres" rather than "results", so it needs its
     * own wrapper instead of ApiResponse.
     */
    class GenreListResponse {
        @SerializedName("genres")
        public List<Genre> genres;
    }

    // --- Lists read as one page ---

    @GET("movie/now_playing")
    Call<ApiResponse<Movie>> getNowPlayingMovies(@Query("api_key") String apiKey, @Query("language") String language);

    /**
     * Same endpoint as getTopRatedTvShowsApi, but with no page parameter, so TMDB serves its first
     * page and only the results are read.
     */
    @GET("tv/top_rated")
    Call<ApiResponse<TvShow>> getTopRatedTvShows(@Query("api_key") String apiKey, @Query("language") String language);

    /**
     * Any filter passed as null is left out of the URL. For example, giving only withKeywords
     * produces a request carrying api_key, language and with_keywords alone.
     */
    @GET("discover/movie")
    Call<ApiResponse<Movie>> getDiscoverMovies(@Query("api_key") String apiKey, @Query("language") String language,
                                               @Query("with_keywords") String withKeywords,
                                               @Query("with_origin_country") String withOriginCountry,
                                               @Query("with_original_language") String withOriginalLanguage);

    /**
     * The same endpoint as discoverTvShows without genre or page filters; withoutGenres excludes
     * titles of the given genres, and a null sortBy leaves TMDB's default order.
     */
    @GET("discover/tv")
    Call<ApiResponse<TvShow>> getDiscoverTvShows(@Query("api_key") String apiKey, @Query("language") String language,
                                                 @Query("sort_by") String sortBy,
                                                 @Query("with_keywords") String withKeywords,
                                                 @Query("with_origin_country") String withOriginCountry,
                                                 @Query("with_original_language") String withOriginalLanguage,
                                                 @Query("without_genres") String withoutGenres);

    /**
     * The weekly trending window is fixed in the path; there is no day variant here.
     */
    @GET("trending/tv/week")
    Call<ApiResponse<TvShow>> getTrendingTvShows(@Query("api_key") String apiKey, @Query("language") String language);

    /**
     * Trending people are mapped onto Actor, the same model that getActorDetails fills.
     */
    @GET("trending/person/week")
    Call<ApiResponse<Actor>> getTrendingPeople(@Query("api_key") String apiKey, @Query("language") String language);

    /**
     * Returns the TV genre names in the given language, wrapped in GenreListResponse.
     */
    @GET("genre/tv/list")
    Call<GenreListResponse> getTvGenres(@Query("api_key") String apiKey, @Query("language") String language);

    // --- Paged lists ---

    @GET("movie/upcoming")
    Call<PaginatedResponse<Movie>> getUpcomingMovies(@Query("api_key") String apiKey, @Query("language") String language, @Query("page") int page);

    /**
     * page is a primitive int, so it is always sent; TMDB counts pages from 1.
     */
    @GET("movie/top_rated")
    Call<PaginatedResponse<Movie>> getTopRatedMovies(@Query("api_key") String apiKey, @Query("language") String language, @Query("page") int page);

    /**
     * Paged like the other methods in this group; the caller picks the page and reads paging data
     * from PaginatedResponse.
     */
    @GET("tv/airing_today")
    Call<PaginatedResponse<TvShow>> getAiringTodayTvShows(@Query("api_key") String apiKey, @Query("language") String language, @Query("page") int page);

    /**
     * Same paging as getAiringTodayTvShows, for series with an episode airing in the coming days.
     */
    @GET("tv/on_the_air")
    Call<PaginatedResponse<TvShow>> getOnTheAirTvShows(@Query("api_key") String apiKey, @Query("language") String language, @Query("page") int page);

    /**
     * The paged twin of getTopRatedTvShows, used when more than the first page is needed.
     */
    @GET("tv/top_rated")
    Call<PaginatedResponse<TvShow>> getTopRatedTvShowsApi(@Query("api_key") String apiKey, @Query("language") String language, @Query("page") int page);

    /**
     * page is an Integer here, unlike the int of the other paged calls, so a null page is dropped
     * from the URL and TMDB answers with page 1.
     */
    @GET("discover/movie")
    Call<PaginatedResponse<Movie>> discoverMovies(@Query("api_key") String apiKey, @Query("language") String language,
                                                  @Query("sort_by") String sortBy,
                                                  @Query("with_genres") String withGenres,
                                                  @Query("with_keywords") String withKeywords,
                                                  @Query("with_original_language") String withOriginalLanguage,
                                                  @Query("page") Integer page);

    /**
     * Carries every discover/tv filter the app uses; each null one is left out, so one method
     * serves both filtered and unfiltered browsing.
     */
    @GET("discover/tv")
    Call<PaginatedResponse<TvShow>> discoverTvShows(@Query("api_key") String apiKey, @Query("language") String language,
                                                    @Query("sort_by") String sortBy,
                                                    @Query("with_genres") String withGenres,
                                                    @Query("with_keywords") String withKeywords,
                                                    @Query("with_origin_country") String withOriginCountry,
                                                    @Query("with_original_language") String withOriginalLanguage,
                                                    @Query("without_genres") String withoutGenres,
                                                    @Query("page") Integer page);

    /**
     * query and page are always sent, while includeAdult and year are boxed so that a null drops
     * them; a null year searches all years.
     */
    @GET("search/movie")
    Call<PaginatedResponse<Movie>> searchMovies(@Query("api_key") String apiKey, @Query("language") String language,
                                                @Query("query") String query, @Query("page") int page,
                                                @Query("include_adult") Boolean includeAdult,
                                                @Query("primary_release_year") Integer year);

    /**
     * The TV search filters by first air date year instead of the movie search's primary release
     * year.
     */
    @GET("search/tv")
    Call<PaginatedResponse<TvShow>> searchTvShows(@Query("api_key") String apiKey, @Query("language") String language,
                                                  @Query("query") String query, @Query("page") int page,
                                                  @Query("include_adult") Boolean includeAdult,
                                                  @Query("first_air_date_year") Integer firstAirDateYear);

    // --- Details ---

    /**
     * Credits, similar titles and videos come in the same reply.
     */
    @GET("movie/{movie_id}?append_to_response=credits,similar,videos")
    Call<Movie> getMovieDetails(@Path("movie_id") String movieId, @Query("api_key") String apiKey, @Query("language") String language);

    /**
     * Besides what the movie details carry, external_ids is appended. Because append_to_response
     * sits in the path string, Retrofit adds api_key and language after it with '&'.
     */
    @GET("tv/{tv_id}?append_to_response=credits,similar,videos,external_ids")
    Call<TvShow> getTvShowDetails(@Path("tv_id") String tvShowId, @Query("api_key") String apiKey, @Query("language") String language);

    /**
     * type is "movie" or "tv".
     */
    @GET("{type}/{id}/images")
    Call<ImagesResponse> getImages(@Path("type") String type, @Path("id") String id, @Query("api_key") String apiKey);

    /**
     * seasonNumber goes into the path as text, so the caller turns the number into a string, for
     * example "1" for the first season.
     */
    @GET("tv/{tv_id}/season/{season_number}")
    Call<SeasonDetails> getSeasonDetails(@Path("tv_id") String tvShowId, @Path("season_number") String seasonNumber,
                                         @Query("api_key") String apiKey, @Query("language") String language);

    /**
     * appendToResponse is a parameter here, so the caller chooses the extra sections; passing null
     * drops it and only the person's base fields come back.
     */
    @GET("person/{person_id}")
    Call<Actor> getActorDetails(@Path("person_id") String personId, @Query("api_key") String apiKey,
                                @Query("language") String language, @Query("append_to_response") String appendToResponse);

    // --- The same details in the app's content language, for their translated texts ---

    @GET("movie/{movie_id}")
    Call<Movie> getMovieTranslation(@Path("movie_id") String movieId, @Query("api_key") String apiKey, @Query("language") String language);

    /**
     * With no append_to_response, only the base fields come back, in the language passed.
     */
    @GET("tv/{tv_id}")
    Call<TvShow> getTvShowTranslation(@Path("tv_id") String tvShowId, @Query("api_key") String apiKey, @Query("language") String language);

    /**
     * Calls the same URL as getSeasonDetails; only the language the caller passes makes the
     * difference.
     */
    @GET("tv/{tv_id}/season/{season_number}")
    Call<SeasonDetails> getSeasonTranslation(@Path("tv_id") String tvShowId, @Path("season_number") String seasonNumber,
                                             @Query("api_key") String apiKey, @Query("language") String language);
}
