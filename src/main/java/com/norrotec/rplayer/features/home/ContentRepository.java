/*
 * Loads catalog data for the home, movies, TV and explore screens, plus detail, search and
 * translation data, from a TMDB-style API, and fetches an encrypted app config. fetchAppConfig
 * downloads the config on the shared pool over a certificate-pinned OkHttp client, unwraps the
 * JSON wrapper, decrypts and parses the payload, and falls back to a cached payload when any step
 * fails. Each screen loader builds one blocking task per row. Each task fills one field of a
 * content holder, and executeParallelTasks runs them on the same five-thread pool and posts a
 * single success or failure to the main thread once all have finished. Detail, search and
 * translation methods instead enqueue Retrofit calls and answer from Retrofit's callbacks. The
 * translation methods report null rather than an error when no translation is wanted or available.
 */
package com.norrotec.rplayer.features.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norrotec.rplayer.features.api.TmdbApiService;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;
import com.norrotec.rplayer.features.search.SearchFilters;
import com.norrotec.rplayer.helpers.CryptoManager;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.AppConfig;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.ImagesResponse;
import com.norrotec.rplayer.models.Keys;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.PaginatedResponse;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.TvShow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * An instance holds one application Context, one API service and one five-thread pool for its
 * whole life. Each fetch method builds fresh Calls and holders, so the methods may be called
 * repeatedly and independently.
 */
public class ContentRepository {
    private final Context context;
    private final TmdbApiService apiService;
    /**
     * Shared by fetchAppConfig and every task from executeParallelTasks. With thirteen TV tasks,
     * at most five run at once and the rest wait in the pool's queue.
     */
    private final ExecutorService executor;
    private final Gson gson = new Gson();
    /**
     * Only fetchAppConfig and executeParallelTasks post through this handler, so their callbacks
     * run on the main looper. The enqueue-based methods below call back from Retrofit's own
     * callbacks instead.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());


    static {

        // Runs once, when the class is initialized and before any instance exists, so that the
        // four native methods below can be bound. If the library can't be loaded, that first use
        // of the class fails with UnsatisfiedLinkError.
        System.loadLibrary("reezn");

    }

    // Native method for getting the primary config server domain
    private native String getPrimaryDomainNative();
    // Native method for getting the fallback config server domain
    private native String getFallbackDomainNative();
    // Native method for getting primary domain certificate pin
    private native String getReeznPinNative();
    // Native method for getting fallback domain certificate pin
    private native String getNorrotecPinNative();

    /**
     * Result holder for fetchAllHomeContent. Each field is written by exactly one pool task. The
     * holder is handed to the callback only after the latch in executeParallelTasks reaches zero,
     * so every write is visible by then.
     */
    public static class HomeContent {
        public List<Movie> popularMovies;
        public List<TvShow> popularTvShows;
        public List<TvShow> bestTvShows;
        public List<TvShow> topRatedTvShows;
        public List<Movie> kidsMovies;
        public List<TvShow> animeShows;
        public List<TvShow> koreanDramas;
        public List<Movie> bollywoodMovies;
        public List<TvShow> turkishShows;
    }
    /**
     * Result holder for fetchAllMoviesContent, filled with the same one-task-per-field pattern.
     */
    public static class MoviesContent {
        public List<Movie> nowPlaying;
        public List<Movie> upcoming;
        public List<Movie> topRated;
        public List<Movie> action;
        public List<Movie> comedy;
        public List<Movie> horror;
        public List<Movie> romance;
        public List<Movie> sciFi;
    } public static class TvShowsContent {
        public List<TvShow> airingToday;
        public List<TvShow> onTheAir;
        public List<TvShow> topRated;

        public List<TvShow> actionAdventure;
        public List<TvShow> animation;
        public List<TvShow> comedy;
        public List<TvShow> crime;
        public List<TvShow> drama;
        public List<TvShow> sciFiFantasy;

        public List<TvShow> chinese;
        public List<TvShow> spanish;
        public List<TvShow> hindi;
        public List<TvShow> cartoon;
    }
    /**
     * Through executeParallelTasks, the screen loaders call exactly one of these two methods, on
     * the main thread.
     */
    public interface LoadDataCallback { void onDataLoaded(HomeContent content); void onDataLoadFailed(String message); }

    public interface LoadMoviesCallback { void onDataLoaded(MoviesContent content); void onDataLoadFailed(String message); }
    public interface LoadTvShowsCallback { void onDataLoaded(TvShowsContent content); void onDataLoadFailed(String message); }
    /**
     * Shared by the detail, search and translation methods. The translation methods signal
     * "nothing to show" with onDetailsLoaded(null) and never call onDataNotAvailable.
     */
    public interface DetailsCallback<T> { void onDetailsLoaded(T data); void onDataNotAvailable(String message); }

    public interface AppConfigCallback { void onConfigLoaded(AppConfig config); void onConfigFailed(String message); }

    /**
     * The arguments come in the order trending, genres, people, which is not the order in which
     * fetchExplorePageContent queues its requests.
     */
    public interface ExplorePageCallback { void onDataLoaded(List<TvShow> trending, List<Genre> genres, List<Actor> people); void onDataLoadFailed(String message); }

    /**
     * Gson target for the downloaded config body. fetchAppConfig reads only payload and requires
     * it to be present and non-empty.
     */
    public static class EncryptedPayloadWrapper {
        @SerializedName("signature")
        public String signature;
        @SerializedName("payload")
        public String payload;
        @SerializedName("updated")
        public String updated;

        /**
         * Gson can still call this private no-argument constructor reflectively, so instances come
         * only from parsing.
         */
        private EncryptedPayloadWrapper() {}
    }

    /**
     * Storing the application context keeps the repository from holding an Activity. The API
     * service is read from AppConfigManager once, here, and this instance keeps that reference.
     */
    public ContentRepository(Context context) {
        this.context = context.getApplicationContext();
        this.apiService = AppConfigManager.getApiService();
        // The pool is sized at five threads. It is never handed out, so every blocking call in
        // this class queues here.
        this.executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Does all its work on the pool, including the blocking download. It calls exactly one of
     * onConfigLoaded or onConfigFailed, posted to the main thread.
     */
    public void fetchAppConfig(AppConfigCallback callback) {
        executor.execute(() -> {
            SharedPreferences prefs = context.getSharedPreferences("secure_app_cache", Context.MODE_PRIVATE);
            try {
                // The config URL comes from the native helper. Any exception from here down lands
                // in the catch block and the cache path.
                String url = DomainHelper.getConfigUrlNative();
                // Trimming removes surrounding whitespace before Gson parses the body. A non-2xx
                // status, a pin mismatch or a timeout throws IOException instead and goes straight
                // to the cache path.
                String rawData = fetchFromNetwork(url).trim();

                EncryptedPayloadWrapper wrapper = gson.fromJson(rawData, EncryptedPayloadWrapper.class);
                // A body that parses to null, or a wrapper with a missing or empty payload, is
                // turned into an exception so that it also falls back to the cache.
                if (wrapper == null || wrapper.payload == null || wrapper.payload.isEmpty()) {
                    throw new IOException("Invalid network response.");
                }

                // The payload is trimmed here, and the same trimmed string is what gets cached, so
                // a later cache decrypt sees exactly this input.
                String decryptedJson = CryptoManager.getInstance(context).decrypt(wrapper.payload.trim());

                // A null from decrypt is turned into an exception, which sends it to the cache
                // fallback rather than passing null to Gson.
                if (decryptedJson == null) throw new IOException("Payload decryption returned null.");

                AppConfig config = gson.fromJson(decryptedJson, AppConfig.class);
                if (config == null) throw new IOException("Failed to deserialize AppConfig from decrypted string.");

                // The payload is cached only once it decrypts and parses, so a payload that can't
                // be read never replaces the last good one.
                prefs.edit().putString("cached_payload", wrapper.payload.trim()).apply();

                // The config object is effectively final, so the posted lambda can capture it and
                // deliver it on the main thread.
                mainThreadHandler.post(() -> callback.onConfigLoaded(config));

            } catch (Exception e) {
                // Reached on any failure above. It reads the same preferences file that the
                // success path writes to.
                String cachedPayload = prefs.getString("cached_payload", null);
                // With no cached payload, control skips to the final line and reports the original
                // failure's message.
                if (cachedPayload != null) {
                    try {
                        String decryptedJson = CryptoManager.getInstance(context).decrypt(cachedPayload);
                        // If the cached payload decrypts to null or parses to null, the cache is
                        // kept and the original network error is reported below. Only a thrown
                        // exception clears the cache.
                        if (decryptedJson != null) {
                            AppConfig config = gson.fromJson(decryptedJson, AppConfig.class);
                            if (config != null) {
                                mainThreadHandler.post(() -> callback.onConfigLoaded(config));
                                return;
                            }
                        }
                    } catch (Exception cacheEx) {
                        // An exception while reading the cache deletes the cached payload, so the
                        // next call doesn't try it again. The caller then gets "Cache corrupted."
                        // instead of the network error.
                        prefs.edit().remove("cached_payload").apply();
                        mainThreadHandler.post(() -> callback.onConfigFailed("Cache corrupted."));
                        return;
                    }
                }
                // Reports the message of the first failure, for example "HTTP Error: 503".
                mainThreadHandler.post(() -> callback.onConfigFailed(e.getMessage()));
            }
        });
    }

    /**
     * Builds a new client on every call and blocks until the response arrives, so it must run off
     * the main thread, as it does inside fetchAppConfig. The pins, interceptors and 30-second
     * timeouts therefore apply only to the config download, not to apiService.
     */
    private String fetchFromNetwork(String urlString) throws IOException {
        // Each of the two native-supplied hosts accepts a connection only if its certificate chain
        // matches that host's pin. Hosts not listed here are not pinned by this pinner.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add(getPrimaryDomainNative(), getReeznPinNative())
                .add(getFallbackDomainNative(), getNorrotecPinNative())
                .build();

        // As application interceptors, these two run in the order added, SecurityInterceptor
        // first, before the request reaches the network.
        OkHttpClient client = new OkHttpClient.Builder()

                .addInterceptor(new SecurityInterceptor())
                .addInterceptor(new FallbackDomainInterceptor())
                .certificatePinner(certificatePinner)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder().url(urlString).build();
        // Try-with-resources closes the response, which is why the body is read into a String
        // before the block exits.
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status becomes an IOException that carries the code. For example, a 404
            // becomes "HTTP Error: 404", which fetchAppConfig catches.
            if (!response.isSuccessful()) throw new IOException("HTTP Error: " + response.code());
            if (response.body() == null) throw new IOException("Empty response body");
            return response.body().string();
        }
    }

    /**
     * Returns "en-US" when the user has never stored a preference. The translation methods treat
     * "en-US" as "no translation needed".
     */
    private String getAppLanguage() {
        SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        return prefs.getString("content_language_api_code", "en-US");
    }

    /**
     * Turns a Retrofit call into a Runnable that blocks on execute(). On success, the Runnable
     * hands the results list to the consumer, which stores it in a holder field. A non-2xx status,
     * a null body or an I/O error becomes a RuntimeException, which executeParallelTasks counts as
     * a failure. A Retrofit Call can be executed only once, so each fetch builds new tasks.
     */
    private <T> Runnable createApiTask(Call<TmdbApiService.ApiResponse<T>> call, Consumer<List<T>> consumer) {
        return () -> {
            try {
                retrofit2.Response<TmdbApiService.ApiResponse<T>> response = call.execute();
                if (response.isSuccessful() && response.body() != null) {
                    consumer.accept(response.body().results);
                } else { throw new RuntimeException("API Call Failed"); }
            } catch (Exception e) { throw new RuntimeException(e); }
        };
    }

    /**
     * Same contract as createApiTask, for endpoints whose body is a PaginatedResponse rather than
     * an ApiResponse.
     */
    private <T> Runnable createPaginatedTask(Call<PaginatedResponse<T>> call, Consumer<List<T>> consumer) {
        return () -> {
            try {
                retrofit2.Response<PaginatedResponse<T>> response = call.execute();
                if (response.isSuccessful() && response.body() != null) {
                    consumer.accept(response.body().results);
                } else { throw new RuntimeException("API Call Failed"); }
            } catch (Exception e) { throw new RuntimeException(e); }
        };
    }

    /**
     * The latch starts at the task count, and every submitted task counts it down exactly once.
     * The count-down happens whether the task ran, threw or was skipped. After the first failure,
     * tasks that haven't started yet skip their work, but they still count down, so the latch
     * always reaches zero. Tasks already running are not stopped. A separate thread does the
     * waiting, so neither the caller nor a pool thread blocks. For example, with nine home tasks
     * and the third one failing, all nine count down and only the failure callback is posted. An
     * empty list posts success at once.
     */
    private void executeParallelTasks(List<Runnable> tasks, Runnable successCallback, Consumer<String> failureCallback) {
        final CountDownLatch latch = new CountDownLatch(tasks.size());
        final AtomicBoolean anyTaskFailed = new AtomicBoolean(false);
        for (Runnable task : tasks) {
            // The failure flag is checked just before a task starts. The count-down sits after the
            // try/catch, so a task's exception can't skip it.
            executor.submit(() -> { if (!anyTaskFailed.get()) { try { task.run(); } catch (Exception e) { anyTaskFailed.set(true); } } latch.countDown(); });
        }
        new Thread(() -> {
            // The flag is read again on the main thread, after every task has counted down. This
            // way exactly one of the two callbacks runs.
            try { latch.await(); mainThreadHandler.post(() -> { if (anyTaskFailed.get()) { failureCallback.accept("An error occurred during network execution."); } else { successCallback.run(); } });
            } catch (InterruptedException e) { mainThreadHandler.post(() -> failureCallback.accept("Execution interrupted.")); }
        }).start();
    }

    /**
     * Creates all nine Calls on the caller's thread and runs them on the pool. These rows always
     * request "en-US", whatever getAppLanguage returns.
     */
    public void fetchAllHomeContent(LoadDataCallback callback) {
        HomeContent content = new HomeContent();
        String apiKey = Keys.apiKey();
        List<Runnable> tasks = new ArrayList<>();
        // popularMovies is filled from the now-playing endpoint.
        tasks.add(createApiTask(apiService.getNowPlayingMovies(apiKey, "en-US"), data -> content.popularMovies = data));
        tasks.add(createApiTask(apiService.getDiscoverTvShows(apiKey, "en-US", "popularity.desc", null, null, null, null), data -> content.popularTvShows = data));
        tasks.add(createApiTask(apiService.getDiscoverTvShows(apiKey, "en-US", "vote_count.desc", null, null, null, "10763|10767"), data -> content.bestTvShows = data));
        tasks.add(createApiTask(apiService.getTopRatedTvShows(apiKey, "en-US"), data -> content.topRatedTvShows = data));
        tasks.add(createApiTask(apiService.getDiscoverMovies(apiKey, "en-US", "286758|297442", null, null), data -> content.kidsMovies = data));
        tasks.add(createApiTask(apiService.getDiscoverTvShows(apiKey, "en-US", null, "210024", null, null, null), data -> content.animeShows = data));
        tasks.add(createApiTask(apiService.getDiscoverTvShows(apiKey, "en-US", null, null, "KR", "ko", "10764|10767|16"), data -> content.koreanDramas = data));
        tasks.add(createApiTask(apiService.getDiscoverMovies(apiKey, "en-US", null, "IN", "hi"), data -> content.bollywoodMovies = data));
        tasks.add(createApiTask(apiService.getDiscoverTvShows(apiKey, "en-US", "popularity.desc", null, "TR", "tr", null), data -> content.turkishShows = data));

        // On failure, callback receives the generic message from executeParallelTasks, not the
        // underlying HTTP or I/O error.
        executeParallelTasks(tasks, () -> callback.onDataLoaded(content), callback::onDataLoadFailed);
    }

    /**
     * Eight parallel tasks. Only the now-playing row uses the ApiResponse wrapper; the rest use
     * PaginatedResponse and request page 1 only.
     */
    public void fetchAllMoviesContent(LoadMoviesCallback callback) {
        MoviesContent content = new MoviesContent();
        String apiKey = Keys.apiKey();
        List<Runnable> tasks = new ArrayList<>();
        tasks.add(createApiTask(apiService.getNowPlayingMovies(apiKey, "en-US"), data -> content.nowPlaying = data));
        tasks.add(createPaginatedTask(apiService.getUpcomingMovies(apiKey, "en-US", 1), data -> content.upcoming = data));
        tasks.add(createPaginatedTask(apiService.getTopRatedMovies(apiKey, "en-US", 1), data -> content.topRated = data));
        // The genre rows differ only in the genre id string passed to discoverMovies and in the
        // field they fill.
        tasks.add(createPaginatedTask(apiService.discoverMovies(apiKey, "en-US", "popularity.desc", "28", null, null, null), data -> content.action = data));
        tasks.add(createPaginatedTask(apiService.discoverMovies(apiKey, "en-US", "popularity.desc", "35", null, null, null), data -> content.comedy = data));
        tasks.add(createPaginatedTask(apiService.discoverMovies(apiKey, "en-US", "popularity.desc", "27", null, null, null), data -> content.horror = data));
        tasks.add(createPaginatedTask(apiService.discoverMovies(apiKey, "en-US", "popularity.desc", "10749", null, null, null), data -> content.romance = data));
        tasks.add(createPaginatedTask(apiService.discoverMovies(apiKey, "en-US", "popularity.desc", "878", null, null, null), data -> content.sciFi = data));

        executeParallelTasks(tasks, () -> callback.onDataLoaded(content), callback::onDataLoadFailed);
    }

    /**
     * Thirteen parallel tasks, so with five pool threads this screen takes at least three waves of
     * requests.
     */
    public void fetchAllTvShowsContent(LoadTvShowsCallback callback) {
        TvShowsContent content = new TvShowsContent();
        String apiKey = Keys.apiKey();
        List<Runnable> tasks = new ArrayList<>();
        tasks.add(createPaginatedTask(apiService.getAiringTodayTvShows(apiKey, "en-US", 1), data -> content.airingToday = data));
        tasks.add(createPaginatedTask(apiService.getOnTheAirTvShows(apiKey, "en-US", 1), data -> content.onTheAir = data));
        tasks.add(createPaginatedTask(apiService.getTopRatedTvShowsApi(apiKey, "en-US", 1), data -> content.topRated = data));
        tasks.add(createPaginatedTask(apiService.discoverTvShows(apiKey, "en-US", "popularity.desc", "10759", null, null, null, null, null), data -> content.actionAdventure = data));
        tasks.add(createPaginatedTask(apiService.discoverTvShows(apiKey, "en-US", "popularity.desc", "16", null, null, null, null, null), data -> content.animation = data));
        tasks.add(createPaginatedTask(apiService.discoverTvShows(apiKey, "en-US", "popularity.desc", "35", null, null, null, null, null), data -> content.comedy = data));
        tasks.add(createPaginatedTask(apiService.discoverTvShows(apiKey, "en-US", "popularity.desc", "80", null, null, null, null, null), data -> content.crime = data));
        tasks.add(createPaginatedTask(apiService.discoverTvShows(apiKey, "en-US", "popularity.desc", "18", null, null, null, null, null), data -> content.drama = data));
        tasks.add(createPaginatedTask(apiService.discoverTvShows(apiKey, "en-US", "popularity.desc", "10765", null, null, null, null, null), data -> content.sciFiFantasy = data));
        // These three rows go through getDiscoverTvShows and createApiTask, unlike the genre rows.
        // The spanish row passes null where the other two pass a two-letter code.
        tasks.add(createApiTask(apiService.getDiscoverTvShows(apiKey, "en-US", "popularity.desc", null, "CN", "zh", null), data -> content.chinese = data));
        tasks.add(createApiTask(apiService.getDiscoverTvShows(apiKey, "en-US", "popularity.desc", null, null, "es", null), data -> content.spanish = data));
        tasks.add(createApiTask(apiService.getDiscoverTvShows(apiKey, "en-US", "popularity.desc", null, "IN", "hi", null), data -> content.hindi = data));
        tasks.add(createPaginatedTask(apiService.discoverTvShows(apiKey, "en-US", "popularity.desc", "10762", null, null, null, null, null), data -> content.cartoon = data));

        executeParallelTasks(tasks, () -> callback.onDataLoaded(content), callback::onDataLoadFailed);
    }

    /**
     * Trending shows and people of the week plus TMDB's TV genres, in parallel. As with the other
     * screens, one failed request fails the whole page.
     */
    public void fetchExplorePageContent(ExplorePageCallback callback) {
        String apiKey = Keys.apiKey();
        // Lambdas can't assign to local variables, so each result travels out in a one-element
        // list that its task adds to. The get(0) calls run only in the success callback, after all
        // three adds have happened.
        List<List<TvShow>> trending = new ArrayList<>();
        List<List<Actor>> people = new ArrayList<>();
        List<List<Genre>> genres = new ArrayList<>();
        List<Runnable> tasks = new ArrayList<>();
        tasks.add(createApiTask(apiService.getTrendingTvShows(apiKey, "en-US"), trending::add));
        tasks.add(createApiTask(apiService.getTrendingPeople(apiKey, "en-US"), people::add));
        // Written inline because a GenreListResponse is neither an ApiResponse nor a
        // PaginatedResponse. It throws in the same way, so a genre failure fails the page too.
        tasks.add(() -> {
            try {
                retrofit2.Response<TmdbApiService.GenreListResponse> response = apiService.getTvGenres(apiKey, "en-US").execute();
                if (response.isSuccessful() && response.body() != null) {
                    genres.add(response.body().genres);
                } else { throw new RuntimeException("API Call Failed"); }
            } catch (Exception e) { throw new RuntimeException(e); }
        });

        // Reorders the results into the callback's argument order: trending, genres, people.
        executeParallelTasks(tasks, () -> callback.onDataLoaded(trending.get(0), genres.get(0), people.get(0)), callback::onDataLoadFailed);
    }

    /**
     * Chains two enqueued calls without using the pool or the handler. An image failure never
     * fails the details. The movie is then delivered without images, either way through
     * onDetailsLoaded.
     */
    public void fetchMovieDetails(String movieId, DetailsCallback<Movie> callback) {
        String API_KEY = Keys.apiKey();
        apiService.getMovieDetails(movieId, API_KEY, "en-US").enqueue(new Callback<Movie>() {
            @Override public void onResponse(Call<Movie> call, retrofit2.Response<Movie> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Movie movie = response.body();
                    // The images request is sent only after the details have arrived, with media
                    // type "movie" and the same id and key.
                    apiService.getImages("movie", movieId, API_KEY).enqueue(new Callback<ImagesResponse>() {
                        // Images are attached only on a successful response with a body. An
                        // unsuccessful image status still delivers the movie.
                        @Override public void onResponse(Call<ImagesResponse> imgCall, retrofit2.Response<ImagesResponse> imgResponse) { if (imgResponse.isSuccessful() && imgResponse.body() != null) { movie.setImages(imgResponse.body()); } callback.onDetailsLoaded(movie); }
                        @Override public void onFailure(Call<ImagesResponse> imgCall, Throwable t) { callback.onDetailsLoaded(movie); }
                    });
                } else { callback.onDataNotAvailable("Failed to load movie details."); }
            }
            // A transport failure of the details request passes the Throwable's message straight
            // through, so the message may be null.
            @Override public void onFailure(Call<Movie> call, Throwable t) { callback.onDataNotAvailable(t.getMessage()); }
        });
    }

    /**
     * Follows the same two-step flow as fetchMovieDetails, with media type "tv".
     */
    public void fetchTvShowDetails(String tvShowId, DetailsCallback<TvShow> callback) {
        String API_KEY = Keys.apiKey();
        apiService.getTvShowDetails(tvShowId, API_KEY, "en-US").enqueue(new Callback<TvShow>() {
            @Override public void onResponse(Call<TvShow> call, retrofit2.Response<TvShow> response) {
                // Any unsuccessful status, for example a 500, or a null body is reported as "Error
                // 404".
                if (response.isSuccessful() && response.body() != null) {
                    TvShow tvShow = response.body();
                    apiService.getImages("tv", tvShowId, API_KEY).enqueue(new Callback<ImagesResponse>() {
                        @Override public void onResponse(Call<ImagesResponse> imgCall, retrofit2.Response<ImagesResponse> imgResponse) { if (imgResponse.isSuccessful() && imgResponse.body() != null) { tvShow.setImages(imgResponse.body()); } callback.onDetailsLoaded(tvShow); }
                        @Override public void onFailure(Call<ImagesResponse> imgCall, Throwable t) { callback.onDetailsLoaded(tvShow); }
                    });
                } else { callback.onDataNotAvailable("Error 404"); }
            }
            @Override public void onFailure(Call<TvShow> call, Throwable t) { callback.onDataNotAvailable(t.getMessage()); }
        });
    }

    /**
     * A single enqueued call. The season number is passed through as a string, unchanged.
     */
    public void fetchSeasonDetails(String tvShowId, String seasonNumber, DetailsCallback<SeasonDetails> callback) {
        apiService.getSeasonDetails(tvShowId, seasonNumber, Keys.apiKey(), "en-US").enqueue(new Callback<SeasonDetails>() {
            @Override public void onResponse(Call<SeasonDetails> call, retrofit2.Response<SeasonDetails> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetailsLoaded(response.body());
                } else {
                    callback.onDataNotAvailable("Failed to load season details.");
                }
            }
            @Override public void onFailure(Call<SeasonDetails> call, Throwable t) {
                callback.onDataNotAvailable(t.getMessage());
            }
        });
    }

    /**
     * Reads the adult flag and year from filters before the request is built, so filters must be
     * non-null. The whole PaginatedResponse is returned, not just the results, so the caller keeps
     * its paging fields for the requested page.
     */
    public void searchMovies(String query, int page, SearchFilters filters, DetailsCallback<PaginatedResponse<Movie>> callback) {
        apiService.searchMovies(Keys.apiKey(), "en-US", query, page,
                filters.getIncludeAdult(),
                filters.getMovieYear()
        ).enqueue(new Callback<PaginatedResponse<Movie>>() {
            @Override public void onResponse(Call<PaginatedResponse<Movie>> call, retrofit2.Response<PaginatedResponse<Movie>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetailsLoaded(response.body());
                } else { callback.onDataNotAvailable("Failed to search movies."); }
            }
            @Override public void onFailure(Call<PaginatedResponse<Movie>> call, Throwable t) {
                callback.onDataNotAvailable(t.getMessage());
            }
        });
    }

    /**
     * Same as searchMovies, except that it uses the first-air-year filter instead of the movie
     * year.
     */
    public void searchTvShows(String query, int page, SearchFilters filters, DetailsCallback<PaginatedResponse<TvShow>> callback) {
        apiService.searchTvShows(Keys.apiKey(), "en-US", query, page,
                filters.getIncludeAdult(),
                filters.getTvFirstAirYear()
        ).enqueue(new Callback<PaginatedResponse<TvShow>>() {
            @Override public void onResponse(Call<PaginatedResponse<TvShow>> call, retrofit2.Response<PaginatedResponse<TvShow>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetailsLoaded(response.body());
                } else { callback.onDataNotAvailable("Failed to search TV shows."); }
            }
            @Override public void onFailure(Call<PaginatedResponse<TvShow>> call, Throwable t) {
                callback.onDataNotAvailable(t.getMessage());
            }
        });
    }

    /**
     * One request returns the actor with movie_credits and tv_credits appended, so no second call
     * is needed for filmographies.
     */
    public void fetchActorDetails(String actorId, DetailsCallback<Actor> callback) {
        String appendToResponse = "movie_credits,tv_credits";
        apiService.getActorDetails(actorId, Keys.apiKey(), "en-US", appendToResponse).enqueue(new Callback<Actor>() {
            @Override public void onResponse(Call<Actor> call, retrofit2.Response<Actor> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetailsLoaded(response.body());
                } else { callback.onDataNotAvailable("Failed to load actor details."); }
            }
            @Override public void onFailure(Call<Actor> call, Throwable t) {
                callback.onDataNotAvailable(t.getMessage());
            }
        });
    }

    /**
     * Null means "keep the original overview". When the language is "en-US", the callback runs
     * synchronously on the caller's thread before this method returns; otherwise it runs later,
     * from Retrofit.
     */
    public void fetchTranslatedMovieOverview(String movieId, DetailsCallback<String> callback) {
        String appLanguage = getAppLanguage();
        if ("en-US".equals(appLanguage)) {
            callback.onDetailsLoaded(null);
            return;
        }

        apiService.getMovieTranslation(movieId, Keys.apiKey(), appLanguage).enqueue(new Callback<Movie>() {
            @Override
            public void onResponse(Call<Movie> call, retrofit2.Response<Movie> response) {
                // An overview that is null or empty counts as no translation. For example, a 200
                // response whose overview is "" yields onDetailsLoaded(null).
                if (response.isSuccessful() && response.body() != null && response.body().getOverview() != null && !response.body().getOverview().isEmpty()) {
                    callback.onDetailsLoaded(response.body().getOverview());
                } else {
                    callback.onDetailsLoaded(null);
                }
            }
            @Override
            public void onFailure(Call<Movie> call, Throwable t) {
                // A network failure is also reported as null, so callers never see an error from
                // this method.
                callback.onDetailsLoaded(null);
            }
        });
    }

    /**
     * Same contract as fetchTranslatedMovieOverview, for TV shows.
     */
    public void fetchTranslatedTvOverview(String tvShowId, DetailsCallback<String> callback) {
        String appLanguage = getAppLanguage();
        if ("en-US".equals(appLanguage)) {
            callback.onDetailsLoaded(null);
            return;
        }

        apiService.getTvShowTranslation(tvShowId, Keys.apiKey(), appLanguage).enqueue(new Callback<TvShow>() {
            @Override
            public void onResponse(Call<TvShow> call, retrofit2.Response<TvShow> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getOverview() != null && !response.body().getOverview().isEmpty()) {
                    callback.onDetailsLoaded(response.body().getOverview());
                } else {
                    callback.onDetailsLoaded(null);
                }
            }
            @Override
            public void onFailure(Call<TvShow> call, Throwable t) {
                callback.onDetailsLoaded(null);
            }
        });
    }
    /**
     * Returns the whole translated SeasonDetails, or null for "en-US", for an unsuccessful status
     * or for a failure. Unlike the overview methods, it does not check for empty text.
     */
    public void fetchTranslatedSeasonDetails(String tvShowId, String seasonNumber, DetailsCallback<SeasonDetails> callback) {
        String appLanguage = getAppLanguage();
        if ("en-US".equals(appLanguage)) {
            callback.onDetailsLoaded(null);
            return;
        }

        apiService.getSeasonTranslation(tvShowId, seasonNumber, Keys.apiKey(), appLanguage).enqueue(new Callback<SeasonDetails>() {
            @Override
            public void onResponse(Call<SeasonDetails> call, retrofit2.Response<SeasonDetails> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetailsLoaded(response.body());
                } else {
                    callback.onDetailsLoaded(null);
                }
            }
            @Override
            public void onFailure(Call<SeasonDetails> call, Throwable t) {
                callback.onDetailsLoaded(null);
            }
        });
    }
}
