/*
 * Asks the Videasy API for one provider's sources on a background thread and reports the first
 * non-empty stream URL, with its subtitles, on the main thread. extract builds the query from the
 * TMDB id, the optional year and, for shows, the season and episode. It sends the query with the
 * player's Origin and Referer, parses the JSON reply, and posts onSuccess with the player referer
 * and user agent, or onFailure with a message that starts with the server name. A movie-only
 * instance rejects other types without sending a request.
 */
package com.norrotec.rplayer.extractors;

import android.os.Handler;
import android.os.Looper;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Videasy server: asks the Videasy API for the sources of one provider ("source") and reports
 * the first stream with the subtitles that come with it. Movie-only servers fail at once for shows.
 */
public class VideasyExtractor implements MediaExtractor {
    /**
     * Sent as the Origin and, with a trailing slash, as the Referer; that Referer is also handed
     * to the callback with the stream.
     */
    private static final String PLAYER_URL = "https://player.videasy.net";
    /**
     * Sent on the API request and passed to the callback together with the stream URL.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    /**
     * The "videasy.api.url" system property overrides the base address; it is read when each
     * instance is created.
     */
    private final String apiUrl = System.getProperty("videasy.api.url", "https://api.videasy.net");
    private final String name;
    /**
     * Path segment of the provider; a source of "abc" requests apiUrl + "/abc/sources-with-title".
     */
    private final String source;
    private final boolean movieOnly;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * One thread per instance, so two extract calls on the same server run one after the other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results and failures from the background thread are delivered on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VideasyExtractor(String name, String source, boolean movieOnly) {
        this.name = name;
        this.source = source;
        this.movieOnly = movieOnly;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void extract(String tmdbId, String type, String season, String episode, String year, Callback callback) {
        // Any type other than "movie", null included, counts as a show here; this failure is
        // reported at once on the caller's thread, not through mainHandler.
        if (movieOnly && !"movie".equals(type)) {
            callback.onFailure(name + " only supports movies");
            return;
        }
        executor.execute(() -> {
            try {
                // HttpUrl.parse returns null for an unparsable base, and the resulting
                // NullPointerException is caught below and reported as a failure.
                HttpUrl.Builder url = HttpUrl.parse(apiUrl + "/" + source + "/sources-with-title").newBuilder()
                        .addQueryParameter("mediaType", "movie".equals(type) ? "movie" : "tv")
                        .addQueryParameter("tmdbId", tmdbId);
                // The year is added only when given.
                if (year != null) url.addQueryParameter("year", year);
                if (!"movie".equals(type)) {
                    url.addQueryParameter("seasonId", season).addQueryParameter("episodeId", episode);
                }
                Request request = new Request.Builder()
                        .url(url.build())
                        .header("User-Agent", USER_AGENT)
                        .header("Origin", PLAYER_URL)
                        .header("Referer", PLAYER_URL + "/")
                        .build();
                String body;
                try (Response response = client.newCall(request).execute()) {
                    // A non-2xx status becomes a failure that carries the status code.
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new Exception("API call failed: " + response.code());
                    }
                    // The body is read inside the try-with-resources block, before the response is
                    // closed.
                    body = response.body().string();
                }

                JSONObject json = new JSONObject(body);
                JSONArray sources = json.optJSONArray("sources");
                String streamUrl = null;
                // Stops at the first entry with a non-empty url: [{"url":""},{"url":"x.m3u8"}]
                // picks x.m3u8. A missing array or all-empty urls leads to "No sources".
                for (int i = 0; sources != null && i < sources.length() && streamUrl == null; i++) {
                    String u = sources.getJSONObject(i).optString("url");
                    if (!u.isEmpty()) streamUrl = u;
                }
                if (streamUrl == null) throw new Exception("No sources");

                List<SubtitleInfo> subtitles = new ArrayList<>();
                JSONArray subs = json.optJSONArray("subtitles");
                for (int i = 0; subs != null && i < subs.length(); i++) {
                    JSONObject sub = subs.getJSONObject(i);
                    String subUrl = sub.optString("url");
                    // The label defaults to "Unknown"; the code is "lang" if present, else the
                    // label, so {"url":u,"language":"English"} gives "English" for both.
                    String language = sub.optString("language", "Unknown");
                    // Entries without a url are skipped; missing subtitles give an empty list, not
                    // a failure.
                    if (!subUrl.isEmpty()) {
                        subtitles.add(new SubtitleInfo(sub.optString("lang", language), language, subUrl, name));
                    }
                }

                // The lambda below needs an effectively final copy of the loop variable.
                String stream = streamUrl;
                mainHandler.post(() -> callback.onSuccess(stream, PLAYER_URL + "/", USER_AGENT, subtitles));
            } catch (Exception e) {
                // An exception without a message yields a text such as "name: null".
                mainHandler.post(() -> callback.onFailure(name + ": " + e.getMessage()));
            }
        });
    }

    @Override
    public void destroy() {
        // Interrupts a running request; callbacks already posted to mainHandler are not removed
        // and still run.
        executor.shutdownNow();
    }
}
