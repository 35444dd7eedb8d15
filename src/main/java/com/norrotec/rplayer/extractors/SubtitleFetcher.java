/*
 * Gathers subtitle candidates for a movie or episode from up to five sources in parallel and hands
 * the combined list to a callback on the main thread. The two public fetch methods read per-source
 * switches and API keys from the "user_data" preferences, build request URLs, and pass them to
 * startPrimaryFetchSequence. That method launches each active source and counts completions with a
 * shared AtomicInteger. Every source appends into shared synchronized result and error lists and
 * runs the completion hook once per outcome; the last to finish calls handleFinalResult, which
 * delivers results, schedules a delayed retry or reports failure. downloadAndUnzipIfNeeded
 * separately saves one chosen subtitle URL into the cache directory, unpacking GZIP or ZIP
 * payloads.
 */
package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.norrotec.rplayer.helpers.LanguagesUtil;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SubtitleFetcher fetches subtitles from multiple providers (Wyzie, SubDL, OpenSubtitles, HDbox, VidLink)
 * and retries when no subtitles were found.
 */
public class SubtitleFetcher {

    private static final String TAG = "SubtitleFetcher";
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    /**
     * Read once when the class loads, so changing the system property later has no effect on SubDL
     * download links; each SubDL result URL is this base plus the relative path from the API.
     */
    private static final String SUBDL_DOWNLOAD_BASE = System.getProperty("subdl.download.url", "https://dl.subdl.com");
    /**
     * Counts extra rounds after the first, so one request can run up to three full rounds before
     * giving up.
     */
    private static final int MAX_RETRIES = 2;

    private final Context context;
    /**
     * Shared by every asynchronous provider call and by the blocking download method; it follows
     * plain and HTTPS redirects.
     */
    private final OkHttpClient client;
    /**
     * Bound to the main looper so every SubtitleCallback method, and every delayed retry, runs on
     * the UI thread no matter which network thread finished last.
     */
    private final Handler mainHandler;

    /**
     * Receives the outcome of one fetch request, always through mainHandler: either the merged
     * list (possibly empty) or the first error recorded in the final round.
     */
    public interface SubtitleCallback {
        void onSubtitlesLoaded(List<SubtitleInfo> subtitles);
        void onSubtitlesFailed(Exception error);
    }

    public SubtitleFetcher(Context context, File cacheDirUnused) {
        // Keeps only the application context, so a fetcher stored beyond an Activity does not keep
        // that Activity alive; it is used for preferences, language lookups, VidLink and the cache
        // directory.
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.client = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * Builds the movie URLs for the three HTTP providers and starts round zero; a provider whose
     * URL stays null is skipped, while HDbox and VidLink are decided later from excludedSource and
     * their own inputs.
     */
    public void fetchMovieSubtitles(String hdboxToken, String tmdbId, String imdbId, String languageCode, String excludedSource, String lang, SubtitleCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        boolean wyzieEnabled = prefs.getBoolean("enable_wyzie", true);
        boolean subdlEnabled = prefs.getBoolean("enable_subdl", true);
        boolean opensubEnabled = prefs.getBoolean("enable_opensubtitles", true);

        String wyzieUrl = null;
        String openSubtitlesUrl = null;
        String subdlUrl = null;

        if (wyzieEnabled) {
            String wyzieApiKey = prefs.getString("wyzie_api_key", "");
            // An empty stored Wyzie key is replaced by a fixed default value, so the request
            // always carries a key parameter.
            if (wyzieApiKey.isEmpty()) wyzieApiKey = "YOUR_WYZIE_API_KEY";
            wyzieUrl = System.getProperty("wyzie.base.url", "https://sub.wyzie.io") + "/search?id=" + tmdbId + "&format=srt" + (wyzieApiKey.isEmpty() ? "" : "&key=" + wyzieApiKey);
        }

        if (opensubEnabled && imdbId != null && !imdbId.isEmpty()) {
            // OpenSubtitles takes the bare numeric id: "tt0111161" becomes "0111161". Every "tt"
            // in the string is removed, not just a leading one.
            String cleanImdb = imdbId.replace("tt", "");
            openSubtitlesUrl = System.getProperty("opensubtitles.base.url", "https://rest.opensubtitles.org") + "/search/imdbid-" + cleanImdb;
        }

        if (subdlEnabled) {
            String subdlApiKey = prefs.getString("subdl_api_key", "");
            // SubDL is queried only with a user-supplied key; with an empty key subdlUrl stays
            // null and the source is not counted.
            if (!subdlApiKey.isEmpty()) {
                // The IMDb id is preferred when present; otherwise the TMDB id is sent, so SubDL
                // always gets one identifier.
                String idParam = (imdbId != null && !imdbId.isEmpty()) ? "imdb_id=" + imdbId : "tmdb_id=" + tmdbId;
                subdlUrl = System.getProperty("subdl.api.url", "https://api.subdl.com") + "/api/v1/subtitles?api_key=" + subdlApiKey + "&" + idParam + "&type=movie";
            }
        }

        startPrimaryFetchSequence(wyzieUrl, subdlUrl, openSubtitlesUrl, hdboxToken, tmdbId, "movie", null, null, lang, excludedSource, callback, 0);
    }

    /**
     * Same as the movie variant, but season and episode are inserted into each provider URL in
     * that provider's own format, and the media type "tv" is passed on.
     */
    public void fetchShowSubtitles(String hdboxToken, String tmdbId, String season, String episode, String imdbId, String languageCode, String excludedSource, String lang, SubtitleCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        boolean wyzieEnabled = prefs.getBoolean("enable_wyzie", true);
        boolean subdlEnabled = prefs.getBoolean("enable_subdl", true);
        boolean opensubEnabled = prefs.getBoolean("enable_opensubtitles", true);

        String wyzieUrl = null;
        String opensubUrl = null;
        String subdlUrl = null;

        if (wyzieEnabled) {
            String wyzieApiKey = prefs.getString("wyzie_api_key", "");
            if (wyzieApiKey.isEmpty()) wyzieApiKey = "YOUR_WYZIE_API_KEY";
            wyzieUrl = System.getProperty("wyzie.base.url", "https://sub.wyzie.io") + "/search?id=" + tmdbId + "&season=" + season + "&episode=" + episode + "&format=srt" + (wyzieApiKey.isEmpty() ? "" : "&key=" + wyzieApiKey);
        }

        if (opensubEnabled && imdbId != null && !imdbId.isEmpty()) {
            String cleanImdb = imdbId.replace("tt", "");
            opensubUrl = System.getProperty("opensubtitles.base.url", "https://rest.opensubtitles.org") + "/search/episode-" + episode + "/imdbid-" + cleanImdb + "/season-" + season;
        }

        if (subdlEnabled) {
            String subdlApiKey = prefs.getString("subdl_api_key", "");
            if (!subdlApiKey.isEmpty()) {
                String idParam = (imdbId != null && !imdbId.isEmpty()) ? "imdb_id=" + imdbId : "tmdb_id=" + tmdbId;
                subdlUrl = System.getProperty("subdl.api.url", "https://api.subdl.com") + "/api/v1/subtitles?api_key=" + subdlApiKey + "&" + idParam + "&season_number=" + season + "&episode_number=" + episode + "&type=tv";
            }
        }

        startPrimaryFetchSequence(wyzieUrl, subdlUrl, opensubUrl, hdboxToken, tmdbId, "tv", season, episode, lang, excludedSource, callback, 0);
    }

    /**
     * Runs one round over all active sources. It creates fresh result and error lists, so nothing
     * from an earlier round carries into a retry.
     */
    private void startPrimaryFetchSequence(String wyzieUrl, String subdlUrl, String offUrl, String hdToken, String videoId, String mediaType, String s, String e, String lang, String excludedSource, SubtitleCallback callback, int retryCount) {
        final List<SubtitleInfo> results = Collections.synchronizedList(new ArrayList<>());
        final List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
        final AtomicInteger pending = new AtomicInteger(0);

        // The count must match exactly the number of fetch calls made below, because each call
        // runs onComplete once; a mismatch would either never reach zero or finish the round
        // early.
        int count = 0;
        if (wyzieUrl != null && !wyzieUrl.isEmpty()) count++;
        if (subdlUrl != null && !subdlUrl.isEmpty()) count++;
        if (offUrl != null && !offUrl.isEmpty()) count++;
        // HDbox and VidLink are counted whenever they are not excluded, even with a missing token
        // or id; in that case their fetch methods complete at once, which keeps the count
        // balanced.
        if (!"HDbox".equalsIgnoreCase(excludedSource)) count++;
        if (!"VidLink".equalsIgnoreCase(excludedSource)) count++;

        // With nothing to wait for, the result is handled immediately on the caller's thread.
        if (count == 0) {
            handleFinalResult(wyzieUrl, subdlUrl, offUrl, hdToken, videoId, mediaType, s, e, lang, excludedSource, callback, retryCount, results, errors);
            return;
        }

        // Set before any fetch starts, because HDbox or VidLink can call onComplete synchronously;
        // setting it afterwards could let the count reach zero, or go negative, too early.
        pending.set(count);
        // Each call decrements the countdown. When it hits zero, the program knows every request has finished.
        Runnable onComplete = () -> {
            // Only the call that brings the count from 1 to 0 continues, so handleFinalResult runs
            // once per round, on whichever thread completed last.
            if (pending.decrementAndGet() == 0) {
                handleFinalResult(wyzieUrl, subdlUrl, offUrl, hdToken, videoId, mediaType, s, e, lang, excludedSource, callback, retryCount, results, errors);
            }
        };

        if (wyzieUrl != null && !wyzieUrl.isEmpty()) fetchFromWyzie(wyzieUrl, results, errors, onComplete);
        if (subdlUrl != null && !subdlUrl.isEmpty()) fetchFromSubDL(subdlUrl, results, errors, onComplete);
        if (offUrl != null && !offUrl.isEmpty()) fetchFromOpenSubtitles(offUrl, results, errors, onComplete);

        if (!"HDbox".equalsIgnoreCase(excludedSource)) {
            fetchFromHDbox(hdToken, mediaType, s, e, lang, results, errors, onComplete);
        }

        if (!"VidLink".equalsIgnoreCase(excludedSource)) {
            fetchFromVidLink(videoId, mediaType, s, e, lang, results, errors, onComplete);
        }
    }

    /**
     * Chooses among three outcomes. Any result wins, even if other sources failed. With no results
     * and retries left, the same round is scheduled again after two seconds. Otherwise the first
     * recorded error is reported, or an empty list when every source finished without error.
     */
    private void handleFinalResult(String wyzieUrl, String subdlUrl, String offUrl, String hdToken, String videoId, String mediaType, String s, String e, String lang, String excludedSource, SubtitleCallback callback, int retryCount, List<SubtitleInfo> results, List<Exception> errors) {
        if (!results.isEmpty()) {
            // The synchronized results list itself is handed over; every source of this round has
            // already finished, so nothing else writes to it afterwards.
            mainHandler.post(() -> callback.onSubtitlesLoaded(results));
        } else if (retryCount < MAX_RETRIES) {
            // Worked trace: round 0 empty, retryCount 0 < 2, retry; round 1 empty, retry; round 2
            // empty, 2 is not below 2, so the final branch reports. The retry starts from the main
            // thread after the delay.
            mainHandler.postDelayed(() -> startPrimaryFetchSequence(wyzieUrl, subdlUrl, offUrl, hdToken, videoId, mediaType, s, e, lang, excludedSource, callback, retryCount + 1), 2000);
        } else {
            mainHandler.post(() -> {
                if (!errors.isEmpty()) {
                    callback.onSubtitlesFailed(errors.get(0));
                } else {
                    callback.onSubtitlesLoaded(new ArrayList<>());
                }
            });
        }
    }

    /**
     * Parses Wyzie's JSON array of subtitles. A body that is not an array, or an unsuccessful HTTP
     * status, adds nothing to either list, so it counts as an empty answer rather than an error.
     */
    private void fetchFromWyzie(String url, List<SubtitleInfo> results, List<Exception> errors, Runnable onComplete) {
        Request request = new Request.Builder().url(url).header("User-Agent", USER_AGENT).header("Accept", "*/*").build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { 
                e.getMessage();
                errors.add(e); onComplete.run(); 
            }
            @Override public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    int code = response.code();
                    if (response.isSuccessful() && body != null) {
                        String content = body.string();
                        // Only a body starting with "[" is parsed; anything else is ignored
                        // silently.
                        if (content.trim().startsWith("[")) {
                            JSONArray array = new JSONArray(content);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                String display = obj.optString("display", "");
                                String subUrl = obj.optString("url", "");
                                
                                // Strip encoding parameters from the subtitle URL
                                if (subUrl != null && subUrl.contains("&encoding=")) {
                                    // Removes an encoding query parameter from the link:
                                    // "...?id=7&encoding=windows-1256&format=srt" becomes
                                    // "...?id=7&format=srt". The encoding is still taken from the
                                    // JSON field below and stored on the SubtitleInfo.
                                    subUrl = subUrl.replaceAll("&encoding=[a-zA-Z0-9-]+", "");
                                }

                                String encoding = obj.optString("encoding", "UTF-8");

                                // An entry needs both a display name and a link; the language code
                                // comes from matching the display name.
                                if (!display.isEmpty() && !subUrl.isEmpty()) {
                                    String langCode = LanguagesUtil.getLanguageCodeFromName(context, display);

                                    if (!isMislabeledSubtitle(langCode, encoding)) {

                                        SubtitleInfo info = new SubtitleInfo(langCode, display, subUrl, "Wyzie");
                                        info.encoding = encoding;
                                        results.add(info);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) { 
                    e.getMessage();
                    errors.add(e); 
                } finally { onComplete.run(); }
            }
        });
    }
    /**
     * Queries the SubDL API. Unlike Wyzie, an unsuccessful HTTP status and a response with a false
     * "status" flag are each recorded as errors, and parse failures are caught too; all paths
     * reach onComplete through finally.
     */
    private void fetchFromSubDL(String url, List<SubtitleInfo> results, List<Exception> errors, Runnable onComplete) {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                errors.add(e);
                onComplete.run();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    int code = response.code();
                    if (response.isSuccessful() && body != null) {
                        String content = body.string();
                        JSONObject json = new JSONObject(content);

                        if (json.optBoolean("status", false)) {
                            JSONArray subs = json.optJSONArray("subtitles");
                            if (subs != null) {
                                for (int i = 0; i < subs.length(); i++) {
                                    JSONObject sub = subs.getJSONObject(i);

                                    String subPath = sub.optString("url", "");
                                    String languageCodeFull = sub.optString("language", "").toLowerCase(java.util.Locale.ROOT);
                                    String languageName = sub.optString("lang", "");

                                    // Entries without a relative download path are dropped; the
                                    // full link is the download base plus that path.
                                    if (!subPath.isEmpty()) {
                                        String subUrl = SUBDL_DOWNLOAD_BASE + subPath;

                                        // Prefer the language name looked up from the language code
                                        String cleanLanguageName = LanguagesUtil.getLanguageNameFromCode(context, languageCodeFull);

                                        // The name looked up from the lowercased code wins;
                                        // SubDL's own "lang" text is the fallback, so the display
                                        // name can still be empty when both are blank.
                                        String finalName = (cleanLanguageName != null && !cleanLanguageName.isEmpty()) ? cleanLanguageName : languageName;

                                        if (finalName != null && !finalName.isEmpty()) {
                                            // Upper-cases only the first character: "english"
                                            // becomes "English", and a name that is already
                                            // capitalized is unchanged.
                                            finalName = finalName.substring(0, 1).toUpperCase() + finalName.substring(1);
                                        }

                                        // The code is stored exactly as SubDL sent it, lowercased,
                                        // without mapping it to another form.
                                        results.add(new SubtitleInfo(
                                                languageCodeFull,
                                                finalName,
                                                subUrl,
                                                "SubDL"
                                        ));

                                    }
                                }
                            }
                        } else {
                            String error = json.optString("error", "Unknown API error");
                            errors.add(new Exception("SubDL API Error: " + error));
                        }
                    } else {
                        errors.add(new IOException("SubDL HTTP error: " + code));
                    }
                } catch (Exception e) {
                    errors.add(e);
                } finally {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * Parses the OpenSubtitles REST array. optString without a default yields "" for a missing
     * key, so entries lacking a code or link fail the check below and are skipped.
     */
    private void fetchFromOpenSubtitles(String url, List<SubtitleInfo> results, List<Exception> errors, Runnable onComplete) {
        Request request = new Request.Builder().url(url).header("User-Agent", USER_AGENT).header("Accept", "*/*").build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { 
                e.getMessage();
                errors.add(e); onComplete.run(); 
            }
            @Override public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        String content = body.string();
                        if (content.trim().startsWith("[")) {
                            JSONArray array = new JSONArray(content);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                String langCode = obj.optString("ISO639");
                                String subUrl = obj.optString("SubDownloadLink");
                                String subFileName = obj.optString("LanguageName");
                                String encoding = obj.optString("SubEncoding", "UTF-8");
                                // Skip Arabic subtitles whose codepage cannot hold Arabic script
                                if (!langCode.isEmpty() && !subUrl.isEmpty() && !isMislabeledSubtitle(langCode, encoding)) {
                                    // The OpenSubtitles language name becomes the display text,
                                    // and the reported SubEncoding (default UTF-8) is kept for
                                    // later decoding.
                                    SubtitleInfo info = new SubtitleInfo(langCode, subFileName, subUrl, "OpenSubtitles");
                                    info.encoding = encoding;
                                    results.add(info);
                                }
                            }
                        }
                    }
                } catch (Exception e) { 
                    e.getMessage();
                    errors.add(e); 
                } finally { onComplete.run(); }
            }
        });
    }

    /**
     * Takes subtitles from the HDbox extractor instead of a subtitle API. Without a token the
     * source counts as finished at once. Each callback path destroys the extractor and then
     * completes, so an extractor is never left behind after its answer.
     */
    private void fetchFromHDbox(String token, String mediaType, String s, String e, String lang, List<SubtitleInfo> results, List<Exception> errors, Runnable onComplete) {
        if (token == null || token.isEmpty()) { onComplete.run(); return; }
        HDboxExtractor extractor = new HDboxExtractor();
        extractor.extract(token, mediaType, s, e, lang, new MediaExtractor.Callback() {
            // The variant without a subtitle list only completes the source; it adds no results.
            @Override public void onSuccess(String videoUrl, String videoType, String sourceName) { 
                extractor.destroy(); onComplete.run(); 
            }
            @Override public void onSuccess(String videoUrl, String videoType, String sourceName, List<SubtitleInfo> subtitles) {
                if (subtitles != null && !subtitles.isEmpty()) {
                    for (SubtitleInfo sub : subtitles) {
                        // A missing code, or one longer than three characters, is treated as a
                        // name rather than a code and replaced by the code matched from the
                        // display name; if no match is found the original value stays.
                        if (sub.languageCode == null || sub.languageCode.length() > 3) {
                            String detectedCode = LanguagesUtil.getLanguageCodeFromName(context, sub.originalDisplayName);
                            if (detectedCode != null && !detectedCode.isEmpty()) {
                                sub.languageCode = detectedCode;
                            }
                        }
                    }
                    // The extractor's own list objects, with any corrected codes, are added to the
                    // shared results.
                    results.addAll(subtitles);
                }
                extractor.destroy();
                onComplete.run();
            }
            @Override public void onFailure(String error) { errors.add(new Exception(error)); extractor.destroy(); onComplete.run(); }
        });
    }

    /**
     * Works like the HDbox path, but with the VidLink extractor, keyed by the video id and built
     * with the application context.
     */
    private void fetchFromVidLink(String videoId, String mediaType, String s, String e, String lang, List<SubtitleInfo> results, List<Exception> errors, Runnable onComplete) {
        if (videoId == null || videoId.isEmpty()) { onComplete.run(); return; }
        VidLinkExtractor extractor = new VidLinkExtractor(context);
        extractor.extract(videoId, mediaType, s, e, lang, new MediaExtractor.Callback() {
            @Override public void onSuccess(String videoUrl, String videoType, String sourceName) { 
                extractor.destroy(); onComplete.run(); 
            }
            @Override public void onSuccess(String videoUrl, String videoType, String sourceName, List<SubtitleInfo> subtitles) {
                if (subtitles != null && !subtitles.isEmpty()) {
                    for (SubtitleInfo sub : subtitles) {
                        if (sub.languageCode == null || sub.languageCode.length() > 3) {
                            String detectedCode = LanguagesUtil.getLanguageCodeFromName(context, sub.originalDisplayName);
                            if (detectedCode != null && !detectedCode.isEmpty()) {
                                sub.languageCode = detectedCode;
                            }
                        }
                    }
                    results.addAll(subtitles);
                }
                extractor.destroy();
                onComplete.run();
            }
            @Override public void onFailure(String error) { errors.add(new Exception(error)); extractor.destroy(); onComplete.run(); }
        });
    }
    /**
     * Blocks the calling thread on a synchronous request, so it must run off the main thread.
     * Returns a file URI for the cached subtitle and reuses an existing cache file for the same
     * URL without downloading again.
     */
    public String downloadAndUnzipIfNeeded(String url) throws IOException {
        String lower = url.toLowerCase(java.util.Locale.ROOT);
        // Checks run in this order: ".vtt", ".ssa", ".ass", else ".srt"; a URL such as
        // ".../movie.ass?x=1" gets ".ass". A match anywhere in the URL counts, query string
        // included.
        String ext = lower.contains(".vtt") ? ".vtt" : lower.contains(".ssa") ? ".ssa" : lower.contains(".ass") ? ".ass" : ".srt";
        // The cache name depends only on the URL's hash and extension, so two URLs with the same
        // hash and extension share one file.
        File targetFile = new File(context.getCacheDir(), "sub_" + Math.abs(url.hashCode()) + ext);
        if (targetFile.exists()) {
            return targetFile.toURI().toString();
        }
        Request request = new Request.Builder().url(url).header("User-Agent", USER_AGENT).header("Accept", "*/*").build();
        try (Response response = client.newCall(request).execute()) {
            int code = response.code();
            if (!response.isSuccessful() || response.body() == null) throw new IOException("Download failed");

            byte[] data = response.body().bytes();
            int size = data.length;

            // Format is judged by the leading bytes rather than the extension or headers: the GZIP
            // signature, then the ZIP local-file signature, otherwise the bytes are written as
            // they are.
            if (data.length >= 2 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b) {
                // It's GZIP compressed
                try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
                     GZIPInputStream gzis = new GZIPInputStream(bis);
                     FileOutputStream out = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = gzis.read(buffer)) > 0) out.write(buffer, 0, read);
                }
            } else if (data.length >= 4 && data[0] == 0x50 && data[1] == 0x4B && data[2] == 0x03 && data[3] == 0x04) {
                // It's ZIP compressed; the first file entry is extracted
                try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
                     ZipInputStream zipInputStream = new ZipInputStream(bis)) {
                    // Entries are read in order; the first non-directory entry is written to the
                    // target file and the loop stops, so any later entries in the archive are
                    // ignored.
                    ZipEntry entry = zipInputStream.getNextEntry();
                    while (entry != null) {

                        if (!entry.isDirectory()) {
                            try (FileOutputStream out = new FileOutputStream(targetFile)) {
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = zipInputStream.read(buffer)) > 0) out.write(buffer, 0, len);
                            }
                            break;
                        }
                        entry = zipInputStream.getNextEntry();
                    }
                }
            } else {
                // It's raw text (SRT, VTT, etc.)
                try (FileOutputStream out = new FileOutputStream(targetFile)) {
                    out.write(data);
                }

            }
        } catch (Exception ex) {
            ex.getMessage();
            // Deletes a partly written file before rethrowing, so a later call does not find it
            // and return a broken cache hit.
            targetFile.delete();
            throw ex;
        }
        return targetFile.toURI().toString();
    }

    // Checks if a subtitle's language tag conflicts with its actual character encoding
    private boolean isMislabeledSubtitle(String langCode, String encoding) {
        // Null input never filters anything out.
        if (langCode == null || encoding == null) return false;

        String lang = langCode.toLowerCase(java.util.Locale.ROOT);
        String enc = encoding.toUpperCase(java.util.Locale.ROOT);

        // Arabic language tag: "ar", "ara" or a name containing "arabic"
        if (lang.equals("ar") || lang.equals("ara") || lang.contains("arabic")) {
            // Windows codepages other than 1256 cannot represent Arabic script
            return enc.contains("1250") || enc.contains("1251") || enc.contains("1252") || enc.contains("1253")
                    || enc.contains("1254") || enc.contains("1255") || enc.contains("1257") || enc.contains("1258");
        }
        // Any non-Arabic tag is accepted whatever its encoding.
        return false;
    }

}
