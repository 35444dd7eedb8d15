/*
 * Turns an id, media type and optional season and episode into a playable HLS master playlist URL
 * and a list of subtitle tracks. `extract` queues the work on one background thread.
 * `extractStreams` then calls a JSON API to get an embed path and fetches that embed page,
 * retrying once on 410. It scrapes an id, token, expiry and two flags from the page's inline
 * script, builds the playlist URL and downloads the playlist to collect subtitle entries. The
 * result, or an error message, is posted to the main thread through the callback. The scraping
 * relies on the small substring helpers at the end of the class.
 */
package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class VixSrcExtractor implements MediaExtractor {

    private static final String TAG = "VixSrcExtractor";
    /**
     * Read once when the class loads, from a system property with a fixed fallback. Every URL is
     * built as MAIN_URL + "/" + path, so the value should carry no trailing slash.
     */
    private static final String MAIN_URL = System.getProperty("vixsrc.base.url", "https://vixsrc.to");
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    private final OkHttpClient client;
    private final ExecutorService executor;
    private final Handler mainHandler;

    public VixSrcExtractor(Context context) {
        // The interceptor sets Referer to MAIN_URL on every request sent through this client,
        // replacing any Referer the request already had.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Referer", MAIN_URL).build()))
                .build();
        // One worker thread, so overlapping extract calls run one after another in submission
        // order and never in parallel.
        this.executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so that callback methods run on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public String getName() {
        return "VixSrc";
    }

    @Override
    public void extract(String tmdbId, String mediaType, String season, String episode, String year, Callback callback) {
        // Returns at once; the callback later gets exactly one of onSuccess or onFailure, posted
        // to the main thread.
        executor.execute(() -> extractStreams(mediaType, tmdbId, season, episode, callback));
    }

    /**
     * Any media type other than "movie" is treated as a series episode, and season and episode are
     * concatenated as given, so a null shows up as the text "null" in the path.
     */
    private void extractStreams(String mediaType, String tmdbId, String season, String episode, Callback callback) {
        try {
            String urlSupplement;
            if ("movie".equals(mediaType)) {
                urlSupplement = "api/movie/" + tmdbId;
            } else {
                urlSupplement = "api/tv/" + tmdbId + "/" + season + "/" + episode;
            }
            // At this point the path never holds a query, so "?lang=en" is always appended; for
            // example, movie 550 gives MAIN_URL/api/movie/550?lang=en.
            if (!urlSupplement.contains("lang=")) {
                urlSupplement += (urlSupplement.contains("?") ? "&" : "?") + "lang=en";
            }
            String url = MAIN_URL + "/" + urlSupplement;

            Request request1 = new Request.Builder()
                    .url(url)
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json, text/plain, */*")
                    .header("X-Requested-With", "XMLHttpRequest")
                    .build();
            String responseBody1;
            // A non-2xx status throws here, and the outer catch turns it into onFailure;
            // try-with-resources closes the response either way.
            try (Response response1 = client.newCall(request1).execute()) {
                if (response1.isSuccessful() && response1.body() != null) {
                    responseBody1 = response1.body().string();
                } else {
                    throw new Exception("API call failed: " + response1.code());
                }
            }
            JSONObject jsonRes = new JSONObject(responseBody1);
            // optString yields an empty string when "src" is absent. Leading slashes are stripped
            // so that "/embed/7" and "embed/7" both become MAIN_URL/embed/7.
            String srcPath = jsonRes.optString("src");
            String embedUrl = MAIN_URL + "/" + srcPath.replaceFirst("^/+", "");

            Request request2 = new Request.Builder()
                    .url(embedUrl)
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
                    .header("Accept-Language", "it-IT,it;q=0.9,en-US;q=0.8,en;q=0.7")
                    .header("X-Requested-With", "XMLHttpRequest")
                    .build();
            String embedHtml;
            try (Response response2 = client.newCall(request2).execute()) {
                // 410 means the embed link expired: fetch a fresh one and retry once
                if (response2.code() == 410) {
                    // The retry re-runs the original API request to get a new src. Only one retry
                    // is made, and any failure in it throws.
                    try (Response response1Retry = client.newCall(request1).execute()) {
                        if (response1Retry.isSuccessful() && response1Retry.body() != null) {
                            String responseBody1Retry = response1Retry.body().string();
                            JSONObject jsonResRetry = new JSONObject(responseBody1Retry);
                            srcPath = jsonResRetry.optString("src");
                            embedUrl = MAIN_URL + "/" + srcPath.replaceFirst("^/+", "");
                            
                            Request request2Retry = new Request.Builder()
                                    .url(embedUrl)
                                    .header("User-Agent", USER_AGENT)
                                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
                                    .header("Accept-Language", "it-IT,it;q=0.9,en-US;q=0.8,en;q=0.7")
                                    .header("X-Requested-With", "XMLHttpRequest")
                                    .build();
                            try (Response response2Retry = client.newCall(request2Retry).execute()) {
                                if (response2Retry.isSuccessful() && response2Retry.body() != null) {
                                    embedHtml = response2Retry.body().string();
                                } else {
                                    throw new Exception("Retry HTML failed");
                                }
                            }
                        } else {
                            throw new Exception("Retry API failed");
                        }
                    }
                } else if (response2.isSuccessful() && response2.body() != null) {
                    embedHtml = response2.body().string();
                } else {
                    throw new Exception("HTML fetch failed: " + response2.code());
                }
            }

            // substringAfter returns an empty string when a marker is missing, so an absent marker
            // leaves its value empty and the check below fails. For example, "id: '123'," yields
            // "123".
            String tokenInTotalInfo = substringAfter(embedHtml, "window.video = {");
            String idVal = substringBefore(substringAfter(tokenInTotalInfo, "id: '"), "',").trim();
            
            String parsedMasterPlaylist = substringAfter(embedHtml, "window.masterPlaylist");
            String token = substringBefore(substringAfter(parsedMasterPlaylist, "'token': '"), "',").trim();
            String expires = substringBefore(substringAfter(parsedMasterPlaylist, "'expires': '"), "',").trim();
            
            // Takes the text from the first "url:" up to the next comma, and copies the b flag
            // only if that span contains "b=1".
            String beforeUrl = substringBefore(substringAfter(embedHtml, "url:"), ",");
            boolean hasB = beforeUrl.contains("b=1");
            // Exact text match, so different spacing around "=" leaves the h flag off.
            boolean hasH = embedHtml.contains("window.canPlayFHD = true");

            // A missing value stops extraction here rather than producing an unusable playlist
            // URL.
            if (idVal.isEmpty() || token.isEmpty() || expires.isEmpty()) {
                throw new Exception("Failed to extract exact tokens");
            }

            // addQueryParameter encodes each value, and parameters keep the order added. With id
            // 123, token abc, expires 999 and both flags set, the result is
            // MAIN_URL/playlist/123?token=abc&expires=999&b=1&h=1&lang=en.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(MAIN_URL + "/playlist/" + idVal)
                    .newBuilder();
            urlBuilder.addQueryParameter("token", token);
            urlBuilder.addQueryParameter("expires", expires);
            if (hasB) urlBuilder.addQueryParameter("b", "1");
            if (hasH) urlBuilder.addQueryParameter("h", "1");
            urlBuilder.addQueryParameter("lang", "en");
            String masterUrl = urlBuilder.build().toString();

            // A separate client without the Referer interceptor; on the shared client, the embed
            // URL set as Referer below would be replaced with MAIN_URL.
            OkHttpClient manualClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            Request requestMaster = new Request.Builder()
                    .url(masterUrl)
                    .header("User-Agent", USER_AGENT)
                    .header("Referer", embedUrl)
                    .build();
            
            String m3u8Content;
            HttpUrl m3u8RequestUrl;
            try (Response responseMaster = manualClient.newCall(requestMaster).execute()) {
                if (responseMaster.isSuccessful() && responseMaster.body() != null) {
                    m3u8Content = responseMaster.body().string();
                    // The URL of the final response after any redirects, used as the base for
                    // relative playlist entries.
                    m3u8RequestUrl = responseMaster.request().url();
                } else {
                    throw new Exception("M3U8 fetch failed with code: " + responseMaster.code());
                }
            }

            List<SubtitleInfo> extractedSubtitles = new ArrayList<>();
            List<String> rewrittenLines = new ArrayList<>();
            // Splitting on an optional carriage return handles both CRLF and LF line endings.
            String[] lines = m3u8Content.split("\\r?\\n");
            Pattern uriPattern = Pattern.compile("URI=[\"']([^\"']+)[\"']");

            for (String line : lines) {
                String processedLine = line;
                if (line.startsWith("#")) {
                    // Make relative URI attributes absolute
                    Matcher matcher = uriPattern.matcher(line);
                    StringBuffer sb = new StringBuffer();
                    while (matcher.find()) {
                        String uri = matcher.group(1);
                        // Only relative URIs are rewritten, and with double quotes; a match that
                        // is not replaced keeps its original text because appendTail copies
                        // everything after the last replacement.
                        if (!uri.startsWith("http") && !uri.startsWith("data:")) {
                            HttpUrl resolvedUri = m3u8RequestUrl.resolve(uri);
                            if (resolvedUri != null) {
                                uri = resolvedUri.toString();
                            }
                            matcher.appendReplacement(sb, "URI=\"" + uri + "\"");
                        }
                    }
                    matcher.appendTail(sb);
                    processedLine = sb.toString();
                } else if (!line.trim().isEmpty() && !line.startsWith("http") && !line.startsWith("data:")) {
                    HttpUrl resolvedLine = m3u8RequestUrl.resolve(line.trim());
                    if (resolvedLine != null) {
                        processedLine = resolvedLine.toString();
                    }
                }

                // Every audio rendition is first cleared to NO, ignoring case, and then
                // English-looking ones are set back to YES. A line with neither attribute gains
                // none.
                if (processedLine.startsWith("#EXT-X-MEDIA:TYPE=AUDIO")) {
                    processedLine = processedLine.replaceAll("(?i)DEFAULT=YES", "DEFAULT=NO")
                                                 .replaceAll("(?i)AUTOSELECT=YES", "AUTOSELECT=NO");
                    boolean isEng = processedLine.toLowerCase().contains("language=\"en\"") || 
                                    processedLine.toLowerCase().contains("name=\"en\"") || 
                                    processedLine.toLowerCase().contains("english") ||
                                    processedLine.toLowerCase().contains("eng");
                    if (isEng) {
                        processedLine = processedLine.replace("DEFAULT=NO", "DEFAULT=YES")
                                                     .replace("AUTOSELECT=NO", "AUTOSELECT=YES");
                    }
                } else if (processedLine.startsWith("#EXT-X-MEDIA:TYPE=SUBTITLES")) {
                    // Each value is trimmed, or null when its attribute or closing quote is
                    // missing.
                    String name = extractBetween(processedLine, "NAME=\"", "\"");
                    String lang = extractBetween(processedLine, "LANGUAGE=\"", "\"");
                    String uri = extractBetween(processedLine, "URI=\"", "\"");
                    
                    String displayName = (name != null) ? name : "Unknown";
                    String code = (lang != null) ? lang : "";
                    if (uri != null) {
                        // A track without a URI is not listed, and a blank language code falls
                        // back to "en".
                        extractedSubtitles.add(new SubtitleInfo(code.isEmpty() ? "en" : code, displayName, uri, "VixSrc"));
                    }

                    processedLine = processedLine.replaceAll("(?i)DEFAULT=YES", "DEFAULT=NO")
                                                 .replaceAll("(?i)AUTOSELECT=YES", "AUTOSELECT=NO");
                    boolean isForced = displayName.toLowerCase().contains("forced") || 
                                       code.toLowerCase().contains("forced") ||
                                       processedLine.toLowerCase().contains("forced=yes");
                    boolean isEng = code.toLowerCase().contains("en") || 
                                    displayName.toLowerCase().contains("en") || 
                                    displayName.toLowerCase().contains("english") ||
                                    code.toLowerCase().contains("eng");
                    // Among subtitle tracks, only one that looks both forced and English is marked
                    // as default and autoselect.
                    if (isForced && isEng) {
                        processedLine = processedLine.replace("DEFAULT=NO", "DEFAULT=YES")
                                                     .replace("AUTOSELECT=NO", "AUTOSELECT=YES");
                    }
                }
                // Every line is kept in order, changed or not.
                rewrittenLines.add(processedLine);
            }

            // The rewritten playlist and subtitle count are computed but not used further
            String modifiedM3u8Content = String.join("\n", rewrittenLines);
            Base64.encodeToString(modifiedM3u8Content.getBytes(), Base64.NO_WRAP);
            extractedSubtitles.size();

            // Copied into a fresh local because embedUrl may be reassigned during the retry and so
            // cannot be captured by the lambda.
            String referer = embedUrl;
            // The callback receives the master playlist URL, the embed URL as Referer, the user
            // agent and the collected subtitles.
            mainHandler.post(() -> callback.onSuccess(masterUrl, referer, USER_AGENT, extractedSubtitles));

        } catch (Exception e) {

            // Every failure, whether network, status or JSON parsing, ends up here; an exception
            // with no message produces "VixSrc Error: null".
            mainHandler.post(() -> callback.onFailure("VixSrc Error: " + e.getMessage()));
        }
    }

    /**
     * Uses the first occurrence of the separator. It returns an empty string when the separator is
     * absent or either argument is null; for example, ("a=1,b", "=") gives "1,b".
     */
    private String substringAfter(String str, String separator) {
        if (str == null || separator == null) return "";
        int index = str.indexOf(separator);
        if (index == -1) return "";
        return str.substring(index + separator.length());
    }

    /**
     * Unlike substringAfter, it returns the whole input when the separator is absent, so a value
     * missing its closing "'," takes in the rest of the page and still passes the emptiness check.
     */
    private String substringBefore(String str, String separator) {
        if (str == null || separator == null) return "";
        int index = str.indexOf(separator);
        if (index == -1) return str;
        return str.substring(0, index);
    }

    /**
     * The suffix is searched only after the prefix. For example, ("NAME=\"Eng\" X", "NAME=\"",
     * "\"") gives "Eng".
     */
    private String extractBetween(String str, String prefix, String suffix) {
        if (str == null) return null;
        int start = str.indexOf(prefix);
        if (start == -1) return null;
        start += prefix.length();
        int end = str.indexOf(suffix, start);
        if (end == -1) return null;
        return str.substring(start, end).trim();
    }

    private String resolveUri(String baseUrl, String relative) {
        try {
            HttpUrl base = HttpUrl.parse(baseUrl);
            if (base == null) return relative;
            HttpUrl resolved = base.resolve(relative);
            return resolved != null ? resolved.toString() : relative;
        } catch (Exception e) {
            return relative;
        }
    }

    @Override
    public void destroy() {
    }
}
