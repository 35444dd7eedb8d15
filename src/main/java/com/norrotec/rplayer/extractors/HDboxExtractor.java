/*
 * Turns a title or an encoded dub reference into a playable stream URL plus subtitles, using a
 * remote JSON API on one background thread and reporting on the main thread. extract first obtains
 * a session token from a set-cookie header, because buildRequest attaches it to every later call.
 * It then searches by cleaned title, or skips the search for a "DUB||id||path" string. It reads
 * the detail record to collect dubs and choose a subject, lists the streams, and picks one by the
 * stored quality preference. Captions are fetched last and are optional. The static availableDubs
 * and availableQualities lists are written by the extract path through main-thread posts, and
 * callers read them afterwards.
 */
package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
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

public class HDboxExtractor implements MediaExtractor {
    private static final String TAG = "HDboxExtractor";
    private final OkHttpClient client;
    private final ExecutorService executor;
    private final Handler mainHandler;

    /**
     * Each base address can be overridden by a JVM system property that is read once at class
     * load. CAPTION_API and DETAIL_API read the same property, so overriding it moves both
     * endpoints together.
     */
    private static final String BASE_API = System.getProperty("hdbox.api.url", "https://h5-api.aoneroom.com") + "/wefeed-h5api-bff";
    private static final String CAPTION_API = System.getProperty("hdbox.site.url", "https://123movienow.cc") + "/wefeed-h5api-bff/subject/caption";
    private static final String DETAIL_API = System.getProperty("hdbox.site.url", "https://123movienow.cc") + "/wefeed-h5api-bff/subject/play";

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; SM-G981B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.162 Mobile Safari/537.36";
    /**
     * Session token shared by all requests of this instance. It is null until fetchTokenIfNeeded
     * finds a token cookie, and it is never reset afterwards, so a token once found is reused for
     * the life of the instance.
     */
    private String currentToken = null;

    public HDboxExtractor() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        // The single worker thread runs concurrent extract calls one after another, so the token
        // fetch and the pipeline of one call never overlap with another call on this instance.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public String getName() { return "HDbox"; }

    public static class DubInfo {
        public final String name;
        public final String code;
        public final String subjectId;
        public final String detailPath;

        public DubInfo(String name, String code, String subjectId, String detailPath) {
            this.name = name;
            this.code = code;
            this.subjectId = subjectId;
            this.detailPath = detailPath;
        }
    }

    public static class StreamQuality {
        public final String resolution;
        public final String url;

        public StreamQuality(String resolution, String url) {
            this.resolution = resolution;
            this.url = url;
        }
    }

    /**
     * These lists are static, so every instance shares them. Each update clears the list and
     * refills it rather than appending.
     */
    public static final List<DubInfo> availableDubs = new ArrayList<>();
    public static final List<StreamQuality> availableQualities = new ArrayList<>();

    // --- Helper to update available dubs ---
    public static void setAvailableDubs(List<DubInfo> dubs) {
        // Clearing first means the list holds only the dubs from the latest detail response; an
        // empty input empties it.
        availableDubs.clear();
        availableDubs.addAll(dubs);
    }

    // --- Build Request and attach headers ---
    private Request buildRequest(String url, RequestBody body, String refererUrl) {
        String clientInfo = "{\"timezone\":\"" + TimeZone.getDefault().getID() + "\"}";
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .addHeader("x-client-info", clientInfo)
                .addHeader("x-source", "null")
                .addHeader("origin", "https://123movienow.cc")
                .addHeader("user-agent", USER_AGENT);

        if (refererUrl != null && !refererUrl.isEmpty()) {
            builder.addHeader("referer", refererUrl);
        } else {
            builder.addHeader("referer", "https://123movienow.cc/");
        }

        // With no token the auth header and cookies are left out, so the request goes out
        // anonymously. With a token, the same value is sent both as a bearer header and inside two
        // cookies.
        if (currentToken != null && !currentToken.isEmpty()) {
            builder.addHeader("authorization", "Bearer " + currentToken);
            builder.addHeader("cookie", "token=" + currentToken + "; wefeed_token=\"%22" + currentToken + "%22\"; wefeed_i18n_lang=en");
        }

        if (body != null) {
            builder.post(body);
        } else {
            builder.get();
        }
        return builder.build();
    }

    // --- Helper to fetch token ---
    private void fetchTokenIfNeeded() throws IOException {
        if (currentToken != null) return;
        Request request = new Request.Builder()
                .url(BASE_API + "/country-code")
                .addHeader("accept", "application/json")
                .addHeader("origin", "https://123movienow.cc")
                .addHeader("referer", "https://123movienow.cc/")
                .addHeader("user-agent", USER_AGENT)
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            List<String> cookies = response.headers("set-cookie");
            for (String cookie : cookies) {
                if (cookie.contains("token=")) {
                    int start = cookie.indexOf("token=") + "token=".length();
                    int end = cookie.indexOf(";", start);
                    currentToken = cookie.substring(start, end == -1 ? cookie.length() : end);
                    break;
                }
            }
        }
    }

    // --- Helper to sanitize titles for precise string matching ---
    private String sanitizeTitleForComparison(String title) {
        // Keeps only Unicode letters and digits and lowercases the rest, so "Spider-Man: No Way
        // Home" becomes "spidermannowayhome". A null title becomes the empty string, and an empty
        // search title later disables title matching.
        if (title == null) return "";
        // Strip out non-alphanumeric characters and force lowercase
        return title.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase();
    }

    @Override
    public void extract(String tmdbId, String type, String season, String episode, String year, Callback callback) {
        // OkHttp's execute blocks, so the whole pipeline runs on the worker thread. Results and
        // errors reach the caller only through mainHandler posts.
        executor.execute(() -> {
            try {
                fetchTokenIfNeeded();

                // Any type other than "movie", including null, is treated as a series (2).
                int subjectType = "movie".equals(type) ? 1 : 2;

                // A missing season or episode, including the literal text "null", becomes "0".
                // This is what a movie request ends up sending.
                String s = (season == null || season.equals("null") || season.isEmpty()) ? "0" : season;
                String e = (episode == null || episode.equals("null") || episode.isEmpty()) ? "0" : episode;

                String searchTitle = tmdbId;
                String targetId = null;
                String targetDetailPath = null;

                // Handle an explicitly requested dub
                if (tmdbId != null && tmdbId.startsWith("DUB||")) {
                    // Splitting on the literal "||" turns "DUB||42||some-path" into ["DUB", "42",
                    // "some-path"]. With fewer than three parts neither target is set, and the
                    // null check after the search branch throws.
                    String[] parts = tmdbId.split("\\|\\|");
                    if (parts.length >= 3) {
                        targetId = parts[1];
                        targetDetailPath = parts[2];
                    }
                } else {
                    // 1. Strip internal tags
                    if (searchTitle != null) {
                        // Cuts a trailing quality or "retran" tag and everything after it, e.g.
                        // "Dune_1080P_x" becomes "Dune".
                        searchTitle = searchTitle.replaceAll("_(360P|480P|720P|1080P|retran).*$", "").trim();
                    }

                    // Strip appended TV episode/season formats like " - S1E2"
                    if (subjectType == 2 && searchTitle != null) {
                        // Case-insensitively cuts a season and episode suffix, so "Show - S1E2
                        // extra" becomes "Show".
                        searchTitle = searchTitle.replaceAll("(?i)\\s*(?:-|\\s)*S\\d+E\\d+.*$", "").trim();
                    }

                    // 2. Search MovieBox
                    JSONObject searchJson = new JSONObject();
                    searchJson.put("keyword", searchTitle);
                    // Only the first page of up to 28 results is examined; a match on a later page
                    // is never found.
                    searchJson.put("page", 1);
                    searchJson.put("perPage", 28);
                    searchJson.put("subjectType", subjectType);

                    Request searchRequest = buildRequest(BASE_API + "/subject/search",
                            RequestBody.create(searchJson.toString(), MediaType.parse("application/json; charset=utf-8")), null);

                    String searchBody;
                    try (Response searchResponse = client.newCall(searchRequest).execute()) {
                        if (!searchResponse.isSuccessful() || searchResponse.body() == null) {
		            final String bodyString = searchResponse.body() != null ? searchResponse.body().string() : "(Empty body)";
		            final int code = searchResponse.code();
		            // Any non-2xx status ends the pipeline through the outer catch with this
		            // message.
		            throw new Exception("Search API failed with HTTP " + code);
		        }
                        searchBody = searchResponse.body().string();
                    }

                    JSONObject searchResult = new JSONObject(searchBody);
                    // getJSONObject and getJSONArray throw when data or items is missing, and that
                    // also lands in the outer catch.
                    JSONArray items = searchResult.getJSONObject("data").getJSONArray("items");

                    // Strictly compare search results
                    String sanitizedSearchTitle = sanitizeTitleForComparison(searchTitle);
                    // -1 means no usable year, which leaves yearMatch true for every result.
                    int targetYear = -1;
                    if (year != null && !year.isEmpty() && !year.equals("null")) {
                        try { targetYear = Integer.parseInt(year); } catch (NumberFormatException ignored) {}
                    }

                    String validDetailPath = null;
                    String fallbackDetailPath = null;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String resultTitle = sanitizeTitleForComparison(item.optString("title", ""));
                        String resultDate = item.optString("releaseDate", "");

                        // A result qualifies when its cleaned title contains the cleaned search
                        // title. For "dune" with year 2021: "Dune Prophecy" dated 2024 is rejected
                        // (3 years apart). "Dune: Part One" dated 2021 becomes the fallback.
                        // "Dune" dated 2021 is an exact match, is chosen, and stops the loop.
                        boolean titleMatch = !sanitizedSearchTitle.isEmpty() && resultTitle.contains(sanitizedSearchTitle);
                        boolean yearMatch = true;

                        // Dates shorter than four characters are not checked and count as a year
                        // match. A non-numeric year prefix rejects the result.
                        if (targetYear != -1 && !resultDate.isEmpty() && resultDate.length() >= 4) {
                            try {
                                int resultYear = Integer.parseInt(resultDate.substring(0, 4));
                                yearMatch = Math.abs(resultYear - targetYear) <= 1;
                            } catch (NumberFormatException ignored) {
                                yearMatch = false;
                            }
                        }

                        if (titleMatch && yearMatch) {
                            if (resultTitle.equals(sanitizedSearchTitle)) {
                                validDetailPath = item.optString("detailPath", null);
                                break;
                            }
                            // Only the first partial match is kept, so the result order decides
                            // the fallback.
                            if (fallbackDetailPath == null) {
                                fallbackDetailPath = item.optString("detailPath", null);
                            }
                        }
                    }
                    if (validDetailPath == null) {
                        validDetailPath = fallbackDetailPath;
                    }

                    if (validDetailPath != null) {
                        targetDetailPath = validDetailPath;
                    }
                }

                // This is reached without a path when no result qualified or the dub string was
                // malformed.
                if (targetDetailPath == null) {
                    throw new Exception("No match found in search results");
                }

                // 3. Get Detail (to extract Dubs/Languages)
                Request detailRequest = buildRequest(BASE_API + "/detail?detailPath=" + targetDetailPath, null, null);
                String detailBody;
                try (Response detailResponse = client.newCall(detailRequest).execute()) {
                    if (!detailResponse.isSuccessful() || detailResponse.body() == null) {
                        final String bodyString = detailResponse.body() != null ? detailResponse.body().string() : "(Empty body)";
                        final int code = detailResponse.code();
                        throw new Exception("Detail API failed with HTTP " + code);
                    }
                    detailBody = detailResponse.body().string();
                }

                JSONObject detailJson = new JSONObject(detailBody);
                JSONObject dataObj = detailJson.getJSONObject("data");
                // The subject is optional here. Without it, only an explicit dub, which already
                // has an id, can go on.
                JSONObject subjectObj = dataObj.optJSONObject("subject");
                
                List<DubInfo> extractedDubs = new ArrayList<>();
                // Captured before targetId may be filled from the subject, so the branch below can
                // tell an explicit dub from a search result.
                boolean dubRequested = targetId != null;
                if (subjectObj != null) {
                    // For a search lookup, the subject's own id and path become the default
                    // target. A dub chosen below can replace them.
                    if (targetId == null) {
                        targetId = subjectObj.optString("subjectId", null);
                        targetDetailPath = subjectObj.optString("detailPath", null);
                    }
                    
                    JSONArray dubsArray = subjectObj.optJSONArray("dubs");
                    if (dubsArray != null) {
                        for (int i = 0; i < dubsArray.length(); i++) {
                            JSONObject dObj = dubsArray.getJSONObject(i);
                            DubInfo info = new DubInfo(
                                    dObj.optString("lanName", "Unknown"),
                                    dObj.optString("lanCode", ""),
                                    dObj.optString("subjectId", ""),
                                    dObj.optString("detailPath", "")
                            );
                            extractedDubs.add(info);
                            
                            // Auto-select Original/English if no dub explicitly requested
                            if (!dubRequested) {
                                // Any dub flagged original, coded "en" or named with "Original"
                                // overrides the target. The loop does not stop, so when several
                                // qualify the last one in the array wins.
                                if (dObj.optBoolean("original", false) || "en".equalsIgnoreCase(dObj.optString("lanCode", "")) || dObj.optString("lanName", "").contains("Original")) {
                                    targetId = info.subjectId;
                                    targetDetailPath = info.detailPath;
                                }
                            }
                        }
                    }
                } else if (targetId == null) {
                    throw new Exception("No subject found in detail response");
                }

                // Pass Dubs to UI
                mainHandler.post(() -> setAvailableDubs(extractedDubs));

                // 4. Get Play Streams
                String referer = "https://123movienow.cc/spa/videoPlayPage/movies/" + targetDetailPath
                        + "?id=" + targetId + "&type=" + (subjectType == 1 ? "/movie/detail" : "/tv/detail")
                        + "&detailSe=" + s + "&detailEp=" + e + "&lang=en";

                // The play request is sent to DETAIL_API with the chosen subject id, season,
                // episode and path.
                Request playRequest = buildRequest(DETAIL_API + "?subjectId=" + targetId + "&se=" + s + "&ep=" + e + "&detailPath=" + targetDetailPath, null, referer);

                String playBody;
                try (Response playResponse = client.newCall(playRequest).execute()) {
                    if (!playResponse.isSuccessful() || playResponse.body() == null) {
                        final String bodyString = playResponse.body() != null ? playResponse.body().string() : "(Empty body)";
                        final int code = playResponse.code();
                        throw new Exception("Play API failed with HTTP " + code);
                    }
                    playBody = playResponse.body().string();
                }

                JSONObject playJson = new JSONObject(playBody);
                // A missing data or streams key throws into the outer catch, the same as an HTTP
                // failure.
                JSONArray streams = playJson.getJSONObject("data").getJSONArray("streams");

                List<StreamQuality> parsedQualities = new ArrayList<>();
                // Keeps the first stream for each resolution label. A later stream with the same
                // label is dropped, even if its URL differs.
                List<String> seenResolutions = new ArrayList<>(); // Used to guarantee uniqueness

                String selectedStreamUrl = null;
                String selectedStreamId = "";
                String firstStreamId = "";

                // The preference comes from shared preferences when a context is available.
                // Otherwise it stays at "1080p".
                Context context = com.norrotec.rplayer.features.channels.PlaylistManager.getContext();
                SharedPreferences prefs = null;
                String preferredQuality = "1080p";
                if (context != null) {
                    prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
                    preferredQuality = prefs.getString("preferred_moviebox_quality", "1080p");
                }

                for (int i = 0; i < streams.length(); i++) {
                    JSONObject streamObj = streams.getJSONObject(i);
                    String url = streamObj.optString("url", "");
                    // The label is the resolutions field plus "p", e.g. 720 gives "720p". A
                    // missing field gives "0p".
                    String resText = streamObj.optString("resolutions", "0") + "p";

                    if (!url.isEmpty() && !seenResolutions.contains(resText)) {
                        seenResolutions.add(resText);
                        if (parsedQualities.isEmpty()) {
                            // Records the id of the first kept stream so the fallback below can
                            // request captions for it.
                            firstStreamId = streamObj.optString("id", "");
                        }
                        parsedQualities.add(new StreamQuality(resText, url));

                        // The comparison ignores case, so a stored "1080P" still matches. Each
                        // label is kept once, so at most one stream is selected here.
                        if (resText.equalsIgnoreCase(preferredQuality)) {
                            selectedStreamUrl = url;
                            selectedStreamId = streamObj.optString("id", "");
                        }
                    }
                }

                // Fallback if the preferred quality is not found
                if (selectedStreamUrl == null && !parsedQualities.isEmpty()) {
                    selectedStreamUrl = parsedQualities.get(0).url;
                    selectedStreamId = firstStreamId;
                }

                if (selectedStreamUrl == null) {
                    // Streams with empty URLs are skipped above, so an array of only such entries
                    // also ends here.
                    throw new Exception("No playable streams found");
                }

                // --- Fetch Captions using Discovered Stream ID ---
                List<SubtitleInfo> externalSubtitles = new ArrayList<>();
                // Captions need the chosen stream id. An empty id skips them, and playback goes
                // ahead without subtitles.
                if (!selectedStreamId.isEmpty()) {
                    String captionUrl = CAPTION_API + "?format&id=" + selectedStreamId + "&subjectId=" + targetId + "&detailPath=" + targetDetailPath;
                    // Any caption failure, including an HTTP error or bad JSON, is caught locally.
                    // It never reaches the outer catch, so playback is still reported.
                    try (Response captionResponse = client.newCall(buildRequest(captionUrl, null, referer)).execute()) {
                        if (captionResponse.isSuccessful() && captionResponse.body() != null) {
                            String captionBody = captionResponse.body().string();
                            JSONObject captionJson = new JSONObject(captionBody);
                            JSONArray captionsArray = captionJson.getJSONObject("data").optJSONArray("captions");
                            if (captionsArray != null) {
                                for (int i = 0; i < captionsArray.length(); i++) {
                                    JSONObject capObj = captionsArray.getJSONObject(i);
                                    String cUrl = capObj.optString("url", "");
                                    if (!cUrl.isEmpty()) {
                                        // Format the label cleanly (e.g., "en" -> "English")
                                        String langCode = capObj.optString("lan", "");
                                        // getDisplayLanguage returns an empty name for an empty
                                        // code, and then the lanName field is used. Otherwise the
                                        // first letter is upper-cased, so "en" gives "English".
                                        Locale loc = new Locale(langCode);
                                        String langName = loc.getDisplayLanguage(Locale.ENGLISH);
                                        if (langName == null || langName.isEmpty()) {
                                            langName = capObj.optString("lanName", "Unknown");
                                        } else {
                                            langName = langName.substring(0, 1).toUpperCase() + langName.substring(1);
                                        }

                                        externalSubtitles.add(new SubtitleInfo(
                                                capObj.optString("lan", ""),
                                                langName,
                                                cUrl,
                                                "MovieBox"
                                        ));
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Silently ignore caption errors so it doesn't break the main playback flow
                        ex.getMessage();
                    }
                }

                // --- Pass values to final variables for the UI thread ---
                final String finalUrl = selectedStreamUrl;
                final String finalReferer = referer;
                // The copies hand the posted lambda lists that the worker thread no longer
                // touches.
                final List<StreamQuality> finalParsedQualities = new ArrayList<>(parsedQualities);

                final List<SubtitleInfo> finalSubtitles = new ArrayList<>(externalSubtitles);
                // Both the dubs and this result are posted in order to the same main looper, so
                // the dub list is updated before onSuccess runs.
                mainHandler.post(() -> publishResult(finalParsedQualities, callback, finalUrl, finalReferer, finalSubtitles));

            } catch (Exception e) {
                e.getMessage();
                final Exception finalError = e;
                // Every pipeline failure ends here. It reaches the callback on the main thread as
                // "MovieBox Error: " plus the exception message.
                mainHandler.post(() -> notifyFailure(callback, finalError));
            }
        });
    }

    // --- Store the qualities and report the selected stream ---
    public static void publishResult(List<StreamQuality> finalParsedQualities, Callback callback, String finalUrl, String finalReferer, List<SubtitleInfo> finalSubtitles) {
        // The qualities are replaced before onSuccess, so the callback can read the new list. The
        // user agent reported is the same one the requests sent.
        availableQualities.clear();
        availableQualities.addAll(finalParsedQualities);
        callback.onSuccess(finalUrl, finalReferer, USER_AGENT, finalSubtitles);
    }

    // --- Report an extraction error ---
    public static void notifyFailure(Callback callback, Exception e) {
        // The exception message may be null, in which case the text ends in "null".
        callback.onFailure("MovieBox Error: " + e.getMessage());
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts a running pipeline. After this the executor rejects new tasks, so
        // this instance cannot run extract again.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }
}
