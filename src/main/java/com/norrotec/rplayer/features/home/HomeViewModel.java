/*
 * Holds the home screen's load state, content and hero-slider list as LiveData for the UI to
 * observe. The constructor calls loadHomeContent, which sets LOADING and asks ContentRepository
 * for all home content. On success it publishes the content, builds the slider and sets SUCCESS;
 * on failure it sets ERROR. The slider is built in two stages: up to seven random TMDB backdrops
 * are picked on the calling thread, then a worker thread fetches today's sports matches from the
 * app API. The matches are posted back to the main thread and placed ahead of the picks, so the
 * slider list can arrive after SUCCESS is already set.
 */
package com.norrotec.rplayer.features.home;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.TimeUtils;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SliderItem;
import com.norrotec.rplayer.models.TvShow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeViewModel extends AndroidViewModel {

    /**
     * The screen moves LOADING to SUCCESS or LOADING to ERROR on each load.
     */
    public enum UiState { LOADING, SUCCESS, ERROR }

    /**
     * Each underscore field is the private writable side; the matching public field exposes it
     * read-only to observers.
     */
    private final MutableLiveData<UiState> _uiState = new MutableLiveData<>();
    public final LiveData<UiState> uiState = _uiState;

    private final MutableLiveData<ContentRepository.HomeContent> _homeContent = new MutableLiveData<>();
    public final LiveData<ContentRepository.HomeContent> homeContent = _homeContent;

    private final MutableLiveData<List<SliderItem>> _sliderItems = new MutableLiveData<>();
    public final LiveData<List<SliderItem>> sliderItems = _sliderItems;

    private final ContentRepository repository;
    /**
     * Caps only the TMDB picks; sports matches are added on top of this count.
     */
    private static final int MAX_SLIDER_ITEMS = 7;
    /**
     * Backdrop prefix with the larger "w1280" size segment, built from the same property and
     * default host as the poster prefix.
     */
    private static final String TMDB_IMAGE_BASE_URL = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w1280";

    public HomeViewModel(@NonNull Application application) {
        super(application);
        repository = new ContentRepository(application);
        // Loading starts as soon as the model exists, and LiveData hands the latest value to
        // observers that attach later.
        loadHomeContent();
    }

    /**
     * Collects movies first, then shows, skipping any without a backdrop. Each becomes a slider
     * item with its full image URL, name, id as a string and a "movie" or "tv" tag.
     */
    private void processSliderItems(ContentRepository.HomeContent content) {
        List<SliderItem> baseSliderItems = new ArrayList<>();

        if (content.popularMovies != null) {
            for (Movie movie : content.popularMovies) {
                if (movie.getBackdropPath() != null && !movie.getBackdropPath().isEmpty()) {
                    baseSliderItems.add(new SliderItem(TMDB_IMAGE_BASE_URL + movie.getBackdropPath(), movie.getTitle(), String.valueOf(movie.getId()), "movie"));
                }
            }
        }
        if (content.popularTvShows != null) {
            for (TvShow show : content.popularTvShows) {
                if (show.getBackdropPath() != null && !show.getBackdropPath().isEmpty()) {
                    baseSliderItems.add(new SliderItem(TMDB_IMAGE_BASE_URL + show.getBackdropPath(), show.getName(), String.valueOf(show.getId()), "tv"));
                }
            }
        }

        // Shuffling before the cut gives a different random subset on each load.
        Collections.shuffle(baseSliderItems);
        // For example, 4 eligible items take all 4, and 20 take the first 7 after shuffling.
        int maxToTake = Math.min(baseSliderItems.size(), MAX_SLIDER_ITEMS);
        // subList is only a view of the shuffled list, so it is copied before the worker thread
        // uses it.
        List<SliderItem> tmdbSelection = new ArrayList<>(baseSliderItems.subList(0, maxToTake));

        // Trigger the Live Sports Background Task
        fetchAndPrependSportsToSlider(tmdbSelection);
    }

    /**
     * Loads today's sports matches in the background and puts them in front of the given slider items.
     */
    private void fetchAndPrependSportsToSlider(List<SliderItem> tmdbSelection) {
        // 1. Spin up a background thread for the slow Network/Parsing tasks
        ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

        // 2. A Handler attached to the Main (UI) thread for the final push
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        // 3. Launch the background task
        backgroundExecutor.execute(() -> {

            // ----- ALL HEAVY WORK HAPPENS IN THE BACKGROUND -----
            ArrayList<SliderItem> sportsMatches = new ArrayList<>();
            // Any exception here, whether network, timeout or JSON, lands in the catch. Matches
            // parsed before the failure stay in sportsMatches, and the post to the main thread
            // still runs.
            try {
                // The date string is day, month and year joined by underscores, formatted with
                // ASCII digits.
                String todayDate = new SimpleDateFormat("dd_MM_yyyy", Locale.US).format(new Date());
                // The language code picks the translated title and league; "en" applies when the
                // preference was never saved.
                String languageCode = getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("content_language_api_code", "en");
                // The endpoint hangs off whatever API base URL DomainHelper currently returns.
                String url = DomainHelper.getApiBaseUrlNative() + "get_sports_db.php";

                // A new client is built for each fetch, with 10 second connect and read timeouts
                // and the two app interceptors in the order added.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .addInterceptor(new SecurityInterceptor())
                        .addInterceptor(new FallbackDomainInterceptor())
                        .build();

                // JSON POST body carrying a secret field and today's date in the dd_MM_yyyy form.
                RequestBody body = RequestBody.create("{\"secret\":\"API_SECRET_PLACEHOLDER\", \"date\":\"" + todayDate + "\"}", MediaType.parse("application/json; charset=utf-8"));
                Request request = new Request.Builder().url(url).post(body).build();

                // try-with-resources closes the response, and with it the body, even when parsing
                // throws.
                try (Response twoStageLiveResponse = client.newCall(request).execute()) {
                    if (twoStageLiveResponse.isSuccessful() && twoStageLiveResponse.body() != null) {
                        String responseData = twoStageLiveResponse.body().string();
                        // Expected shape is {"data":{"matches":[...]}}. A missing "data" or
                        // "matches" simply yields no sports items.
                        JSONObject root = new JSONObject(responseData);
                        JSONObject data = root.optJSONObject("data");

                        if (data != null) {
                            JSONArray matches = data.optJSONArray("matches");
                            if (matches != null) {
                                for (int i = 0; i < matches.length(); i++) {
                                    // getJSONObject throws if an entry isn't an object, which ends
                                    // parsing for the remaining entries.
                                    JSONObject obj = matches.getJSONObject(i);

                                    String title = getLocalizedString(obj, "title", languageCode);
                                    String bgUrl = obj.optString("background", "");
                                    String startTime = obj.optString("start_time", "");

                                    // Drops matches with a blank background image, and those that
                                    // TimeUtils reports as "ENDED" for their start time.
                                    if (bgUrl.trim().isEmpty() || "ENDED".equals(TimeUtils.getDynamicMatchStatus(startTime))) continue;

                                    String matchId = obj.optString("id");
                                    String league = getLocalizedString(obj, "league", languageCode);
                                    String leagueLogo = obj.optString("league_logo", "");
                                    String team1Logo = obj.optString("team1_logo", "");
                                    String team2Logo = obj.optString("team2_logo", "");

                                    ArrayList<String> channels = new ArrayList<>();
                                    JSONArray channelsArray = obj.optJSONArray("channels");
                                    if (channelsArray != null) {
                                        // Each channel entry is read as a string, one per element.
                                        for (int j = 0; j < channelsArray.length(); j++) channels.add(channelsArray.optString(j));
                                    }

                                    // Sport items use the longer constructor that also carries the
                                    // league, logos, start time and channel list.
                                    sportsMatches.add(new SliderItem(bgUrl, title, matchId, "sport", league, leagueLogo, startTime, channels, team1Logo, team2Logo));
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // Return whatever TMDB items we already have if network fails
            }

            // 4. Network/Parsing is done. Package the data and send it back to the Main Thread!
            mainThreadHandler.post(() -> {
                // Runs on the main looper, which LiveData.setValue requires.
                setMergedSliderItems(sportsMatches, tmdbSelection);
            });
        });
        // Lets the queued task finish, then releases the worker thread.
        backgroundExecutor.shutdown();
    }

    // Handles both plain Strings and JSON Objects for translated text
    private String getLocalizedString(JSONObject obj, String key, String langCode) {
        // The value may be a plain string or an object keyed by language. For example,
        // {"en":"Final","fr":"Finale"} gives "Finale" for "fr" and "Final" for "de". An object
        // without "en", or a missing or non-string value, gives "Unknown".
        Object rawVal = obj.opt(key);
        if (rawVal instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) rawVal;
            if (jsonObj.has(langCode)) {
                return jsonObj.optString(langCode);
            } else {
                return jsonObj.optString("en", "Unknown"); // Fallback to English
            }
        } else if (rawVal instanceof String) {
            return (String) rawVal;
        }
        return "Unknown";
    }

    // A tiny helper method to push the items to the UI
    private void setMergedSliderItems(List<SliderItem> sportsMatches, List<SliderItem> tmdbSelection) {
        // Sports matches come first, then the TMDB picks; 2 live matches and 7 picks make a 9-item
        // slider.
        List<SliderItem> finalSliderList = new ArrayList<>();
        // Add Live Sports first
        finalSliderList.addAll(sportsMatches);
        // Add the rest of the shuffled TMDB items
        finalSliderList.addAll(tmdbSelection);

        _sliderItems.setValue(finalSliderList);
    }

    public void loadHomeContent() {
        // Ignores calls while a load is running. The state starts as null, so the first call goes
        // through.
        if (_uiState.getValue() == UiState.LOADING) return;
        _uiState.setValue(UiState.LOADING);

        repository.fetchAllHomeContent(new ContentRepository.LoadDataCallback() {
            @Override
            public void onDataLoaded(ContentRepository.HomeContent data) {
                // Content is published before the slider is built, so lists can render while the
                // sports fetch is still running.
                _homeContent.setValue(data);
                processSliderItems(data);
                _uiState.setValue(UiState.SUCCESS);
            }
            @Override
            public void onDataLoadFailed(String errorMessage) {
                // Only the state changes; previously published content and slider items stay as
                // they were.
                _uiState.setValue(UiState.ERROR);
            }
        });
    }
}
