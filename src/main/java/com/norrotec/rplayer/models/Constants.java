/*
 * Holds TMDB request paths and buildUrl, which turns any of them into a full URL by adding the
 * base address, the API key and fixed language and adult-content parameters. Some paths already
 * carry a query string and some do not; buildUrl handles both.
 */
package com.norrotec.rplayer.models;

/**
 * Holds only static members; the private constructor throws, so even reflective instantiation
 * fails.
 */
public final class Constants {
    /**
     * The trailing slash lets endpoints be appended without a separator. Read through the setting
     * tmdb.base.url; with its default every URL built here contains api.themoviedb.org, so
     * RequestNetworkController sends it through the pinned client.
     */
    public static final String BASE_URL = System.getProperty("tmdb.base.url", "https://api.themoviedb.org/3/");
    /**
     * Paths must not start with a slash, since BASE_URL already ends with one and the two are
     * joined directly.
     */
    public static final String ANIME_ENDPOINT = "discover/tv?with_keywords=210024";
    public static final String POPULAR_TV_ENDPOINT = "discover/tv?sort_by=popularity.desc&without_genres=10767|10763";

    public static final String KIDS_MOVIES_ENDPOINT = "discover/movie?with_keywords=286758|297442";

    /**
     * A path without a query string, which buildUrl completes with "?".
     */
    public static final String ON_THE_AIR_TV_ENDPOINT = "tv/on_the_air";
    public static final String HINDI_TV_ENDPOINT = "discover/tv?with_origin_country=IN&with_original_language=hi&sort_by=popularity.desc";
    public static final String TOP_RATED_MOVIES_ENDPOINT = "movie/top_rated";
    public static final String POPULAR_MOVIES_ENDPOINT = "movie/now_playing";

    public static final String BEST_TV_ENDPOINT = "discover/tv?sort_by=vote_count.desc";

    public static final String UPCOMING_MOVIES_ENDPOINT = "movie/upcoming";

    public static final String AIRING_TODAY_TV_ENDPOINT = "tv/airing_today";
    public static final String TOP_RATED_TV_ENDPOINT = "tv/top_rated";
    public static final String SPANISH_TV_ENDPOINT = "discover/tv?with_original_language=es&sort_by=popularity.desc";
    public static final String CHINESE_TV_ENDPOINT = "discover/tv?with_origin_country=CN&with_original_language=zh&sort_by=popularity.desc";
    public static final String KDRAMA_ENDPOINT = "discover/tv?with_origin_country=KR&with_original_language=ko&sort_by=popularity.desc&without_genres=99|10770|10764|10767|10763";
    public static final String TURKISH_ENDPOINT = "discover/tv?with_origin_country=TR&with_original_language=tr&sort_by=popularity.desc";
    public static final String BOLLYWOOD_ENDPOINT = "discover/movie?with_origin_country=IN&with_original_language=hi";


    // Dizi Kategorileri için Endpoint'ler
    public static final String ACTION_ADVENTURE_TV_ENDPOINT = "discover/tv?with_genres=10759&sort_by=popularity.desc";
    public static final String ANIMATION_TV_ENDPOINT = "discover/tv?with_genres=16&sort_by=popularity.desc";
    public static final String COMEDY_TV_ENDPOINT = "discover/tv?with_genres=35&sort_by=popularity.desc";
    public static final String DRAMA_TV_ENDPOINT = "discover/tv?with_genres=18&sort_by=popularity.desc";
    public static final String CARTOON_TV_ENDPOINT = "discover/tv?with_genres=10762&sort_by=popularity.desc";
    public static final String CRIME_TV_ENDPOINT = "discover/tv?with_genres=80&sort_by=popularity.desc";
    public static final String SCIFI_FANTASY_TV_ENDPOINT = "discover/tv?with_genres=10765&sort_by=popularity.desc";

    // Movie Kategorileri için Endpoint'ler
    public static final String ACTION_MOVIES_ENDPOINT = "discover/movie?with_genres=28&sort_by=popularity.desc";
    public static final String COMEDY_MOVIES_ENDPOINT = "discover/movie?with_genres=35&sort_by=popularity.desc";
    public static final String ROMANCE_MOVIES_ENDPOINT = "discover/movie?with_genres=10749&sort_by=popularity.desc";
    public static final String SCIFI_MOVIES_ENDPOINT = "discover/movie?with_genres=878&sort_by=popularity.desc";
    public static final String HORROR_MOVIES_ENDPOINT = "discover/movie?with_genres=27&sort_by=popularity.desc";


    /**
     * Computed once when Constants is first initialized, so the key stays fixed for the life of
     * the process and appears in every URL that buildUrl returns.
     */
    public static final String API_KEY_PARAM = "api_key=" + com.norrotec.rplayer.models.Keys.apiKey();
    /**
     * Starts with "&" because it always follows API_KEY_PARAM.
     */
    public static final String COMMON_PARAMS = "&language=en-US&include_adult=false";

    private Constants() {
        throw new UnsupportedOperationException();
    }

    public static String buildUrl(String endpoint) {
        // Endpoint içinde önceden parametre varsa sadece & ekle, yoksa ? ve sonra & ekle
        String connector = endpoint.contains("?") ? "&" : "?";
        // Nothing is encoded here, so an endpoint must already be valid URL text.
        return BASE_URL + endpoint + connector + API_KEY_PARAM + COMMON_PARAMS;
    }
}
