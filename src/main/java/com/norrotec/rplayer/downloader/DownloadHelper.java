/*
 * Drives the download sheet for movies and shows. It offers a server list, waits while a stream
 * URL and subtitles are gathered, then shows options for quality, subtitles and audio, and finally
 * starts a media3 download. Two results must both arrive before the options appear: the stream's
 * quality list (isHlsParseDone) and the subtitle lookup (isApiSubtitlesDone). checkAndShowOptions
 * runs after each of them and acts only once both flags are set. Network callbacks run off the
 * main thread and dialog work is posted to the UI thread; the flow state lives in fields that
 * resetState clears each time the sheet opens, and the two callback classes read some of them
 * back.
 */
package com.norrotec.rplayer.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.extractors.ExtractionCoordinator;
import com.norrotec.rplayer.extractors.HDboxExtractor;
import com.norrotec.rplayer.extractors.SubtitleFetcher;
import com.norrotec.rplayer.helpers.DialogUtils;
import com.norrotec.rplayer.helpers.LanguagesUtil;
import com.norrotec.rplayer.models.HlsQuality;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.features.player.QualityAdapter;

/**
 * Coordinator class for the download features.
 */
public class DownloadHelper {

    private static final String TAG = "DownloadHelper";

    /**
     * Serves both as the UI-thread host and as the Context for preferences, inflating, toasts and
     * the service; the callback classes read it directly.
     */
    final Activity activity;

    private final OkHttpClient httpClient;
    final ExtractionCoordinator extractionCoordinator;
    private final SubtitleFetcher subtitleFetcher;
    final SubtitleDownloader subtitleDownloader;
    private final SharedPreferences userData;

    private TextView subtitleChoiceText;

    /**
     * Runs the 7-second playlist timeout on the main looper; resetState and onDubSelected clear it
     * so that a timer from an earlier attempt cannot force the fallback in a new one.
     */
    private final Handler hlsTimeoutHandler = new Handler(Looper.getMainLooper());

    AlertDialog downloadDialog;

    /**
     * Completion flags for the two parallel halves of the flow: checkAndShowOptions waits for both
     * done flags, and isSubtitleFetchRunning stops a second subtitle fetch from starting while one
     * is in flight.
     */
    private boolean isApiSubtitlesDone = false;
    private boolean isSubtitleFetchRunning = false;
    boolean isHlsParseDone = false;
    /**
     * Stream data handed in by setPreFetchedData. When the tapped server's name matches
     * preFetchedServerName and the URL is non-empty, extraction is skipped and these values are
     * used; resetState leaves them as set.
     */
    private String preFetchedServerName = null;
    private String preFetchedUrl = null;
    private String preFetchedReferer = null;
    private String preFetchedUserAgent = null;
    private List<SubtitleInfo> preFetchedSubtitles = null;

    /**
     * Position, in getAvailableExtractors, of the server the user tapped;
     * attemptDownloadExtraction and the audio row look the server up again by this index.
     */
    int currentExtractorIndex = 0;
    private String currentDubName = null;
    /**
     * HDbox dub key of the form DUB||subjectId||detailPath, built by onDubSelected and passed as
     * the extraction title.
     */
    private String currentDubPayload = null;

    /**
     * Subtitles from the API lookup, kept apart from the extractor's; checkAndShowOptions merges
     * both lists into fetchedSubtitles, extractor subtitles first.
     */
    private final List<SubtitleInfo> apiSubtitlesResult = new ArrayList<>();
    List<SubtitleInfo> extractorSubtitlesResult = new ArrayList<>();
    private List<SubtitleInfo> fetchedSubtitles;
    List<HlsQuality> fetchedQualities;
    private List<HlsAudioTrack> fetchedAudioTracks;

    private String currentTargetYear = null;
    /**
     * Playlist URL that startDownloads downloads when it is set; it is left null for HDbox so that
     * the chosen quality's own URL is used instead.
     */
    String currentMasterUrl = null;
    String currentReferer = null;
    String currentUserAgent = null;
    private String currentCookie = null;
    private String currentBaseShowTitle = null;

    /**
     * Subtitles the user picked for the next download; the start button passes a copy of this
     * list, not the list itself.
     */
    private final List<SubtitleInfo> subtitlesToDownload = new ArrayList<>();
    /**
     * Subtitles keyed by language code, else by display name, else by Unknown, in first-seen
     * order.
     */
    private Map<String, List<SubtitleInfo>> groupedSubtitles;
    HlsAudioTrack selectedAudioTrack = null;
    private HlsQuality selectedQuality;

    public DownloadHelper(Activity activity) {
        this.activity = activity;
        this.httpClient = new OkHttpClient();

        this.extractionCoordinator = new ExtractionCoordinator(activity);
        this.subtitleFetcher = new SubtitleFetcher(activity, activity.getCacheDir());
        this.subtitleDownloader = new SubtitleDownloader(activity);

        // The user_data preferences supply default_subtitle_lang, which preselects subtitles in
        // initializeSubtitleSelection.
        this.userData = activity.getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    /**
     * The subtitle list is copied, so later changes to the caller's list do not reach this helper,
     * and a null list becomes an empty one so handleExtractionResult can add it without a check.
     */
    public void setPreFetchedData(String serverName, String url, String referer, String userAgent,
                                  List<SubtitleInfo> subtitles) {
        this.preFetchedServerName = serverName;
        this.preFetchedUrl = url;
        this.preFetchedReferer = referer;
        this.preFetchedUserAgent = userAgent;
        if (subtitles != null) {
            this.preFetchedSubtitles = new ArrayList<>(subtitles);
        } else {
            this.preFetchedSubtitles = new ArrayList<>();
        }
    }

    public void startDirectDownload(String url, String title, String referer, String userAgent) {
        startDirectDownload(url, "", title, referer, userAgent);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread; the media3 prepare is started
     * from there.
     */
    public void startDirectDownload(String url, String artworkUri, String title, String referer,
                                    String userAgent) {
        activity.runOnUiThread(() -> {
            runDirectDownload(url, artworkUri, title, referer, userAgent);
        });
    }

    private void runDirectDownload(String url, String artworkUri, String title, String referer,
                                   String userAgent) {
        // The millisecond timestamp gives each direct download its own request id.
        String stableId = "direct_" + System.currentTimeMillis();
        // A URL containing .mp4 anywhere, query included, is treated as progressive MP4; every
        // other URL is treated as HLS.
        String resolvedMime = url.contains(".mp4") ? "video/mp4" : "application/x-mpegURL";
        // Artwork is stored only when it is an http or https URL, otherwise as empty; the IMDb id
        // and duration stay empty for direct downloads.
        Bundle meta = createVideoMetadata(title,
                artworkUri == null || !artworkUri.startsWith("http://") && !artworkUri.startsWith("https://")
                        ? "" : artworkUri,
                "", "", resolvedMime);
        if (referer != null)
            meta.putString("referer", referer);
        if (userAgent != null)
            meta.putString("user_agent", userAgent);

        // Media entry for the stream URL with the resolved MIME type
        MediaItem mediaEntry = new MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(resolvedMime).build();

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // Without a caller user agent the data source sends Mozilla/5.0, and the Referer header is
        // set only when a referer is given.
        dataSourceFactory.setUserAgent(userAgent != null ? userAgent : "Mozilla/5.0");
        dataSourceFactory.setAllowCrossProtocolRedirects(true);
        if (referer != null) {
            dataSourceFactory.setDefaultRequestProperties(Collections.singletonMap("Referer", referer));
        }

        // The media3 helper loads the stream's structure in the background and then calls
        // DirectDownloadCallback, which builds and queues the request.
        androidx.media3.exoplayer.offline.DownloadHelper.forMediaItem(activity, mediaEntry, new DefaultRenderersFactory(activity), dataSourceFactory)
                .prepare(new DirectDownloadCallback(this, stableId, meta, title));
    }

    /**
     * Serializes the metadata Bundle into the byte array stored as the DownloadRequest's data; the
     * Parcel is recycled once marshall has returned its bytes.
     */
    final byte[] bundleToBytes(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    public void startMovieDownloadFlow(String title, String tmdbId, String imdbId, String artworkUrl,
                                       String duration, String targetYear) {
        showDownloadDialog(title, tmdbId, imdbId, "movie", null, null, artworkUrl, duration, targetYear);
    }

    public void startShowDownloadFlow(String title, String showTitle, String tmdbId, String imdbId,
                                      String season, String episode, String artworkUrl,
                                      String duration, String targetYear) {
        // Stored before showDownloadDialog runs, because that method captures it ahead of
        // resetState and restores it afterwards.
        this.currentBaseShowTitle = showTitle;
        showDownloadDialog(title, tmdbId, imdbId, "tv", season, episode, artworkUrl, duration, targetYear);
    }

    private void showDownloadDialog(String title, String tmdbId, String imdbId, String videoType,
                                    String season, String episode, String artworkUrl, String duration,
                                    String targetYear) {
        // Read here, outside the posted block, because resetState clears currentBaseShowTitle
        // before the next step restores it; movies get null.
        String baseShowTitle = "tv".equals(videoType) ? this.currentBaseShowTitle : null;
        activity.runOnUiThread(() -> {
            resetState();
            this.currentTargetYear = targetYear;
            this.currentBaseShowTitle = baseShowTitle;

            // The sheet's ViewFlipper children used by this class are: 0 the server list, 1 while
            // extraction or download preparation runs, 2 the options view, 3 the error view.
            View view = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_download, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            downloadDialog = builder.create();
            if (downloadDialog.getWindow() != null) {
                downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            ViewFlipper viewFlipper = view.findViewById(R.id.sheet_view_flipper);
            LinearLayout container = view.findViewById(R.id.sheet_server_container);
            container.removeAllViews();

            List<ExtractionCoordinator.ExtractorDefinition> extractors = extractionCoordinator
                    .getAvailableExtractors();
            for (int i = 0; i < extractors.size(); i++) {
                // Copied into a final local so that each click listener keeps its own row index
                // instead of the loop counter.
                final int index = i;
                String name = extractors.get(i).getName();
                View item = activity.getLayoutInflater().inflate(R.layout.item_download_server, container,
                        false);
                ((TextView) item.findViewById(R.id.server_name)).setText(name);
                item.setOnClickListener(
                        v -> onServerItemClick(viewFlipper, index, title, tmdbId, imdbId, videoType, season,
                                episode, artworkUrl, duration));
                container.addView(item);
            }

            viewFlipper.setDisplayedChild(0);
            downloadDialog.show();
        });
    }

    private void onServerItemClick(ViewFlipper viewFlipper, int index, String title, String tmdbId,
                                   String imdbId, String videoType,
                                   String season, String episode, String artworkUrl, String duration) {
        // Switches to the waiting child before any work starts.
        viewFlipper.setDisplayedChild(1);
        this.currentExtractorIndex = index;
        attemptDownloadExtraction(title, tmdbId, imdbId, videoType, season, episode, artworkUrl, duration);
    }

    final void attemptDownloadExtraction(String title, String tmdbId, String imdbId, String videoType,
            String season, String episode, String artworkUrl, String duration) {
        List<ExtractionCoordinator.ExtractorDefinition> extractors = extractionCoordinator
                .getAvailableExtractors();
        ExtractionCoordinator.ExtractorDefinition selected = extractors.get(currentExtractorIndex);
        String serverName = selected.getName();

        // Shortcut: when the tapped server is the one whose stream was pre-fetched, no extractor
        // and no subtitle API run, and handleExtractionResult uses the stored URL, headers and
        // subtitles.
        if (preFetchedServerName != null && preFetchedServerName.equals(serverName) && preFetchedUrl != null
                && !preFetchedUrl.isEmpty()) {
            activity.runOnUiThread(() -> {
                handleExtractionResult(serverName, title, artworkUrl, tmdbId, imdbId, season, episode,
                        duration);
            });
            return;
        }

        // Started at most once per flow: after it completes, isApiSubtitlesDone stays true, so a
        // later retry such as a dub change reuses the subtitles already found.
        if (!isSubtitleFetchRunning && !isApiSubtitlesDone) {
            isSubtitleFetchRunning = true;
            fetchSubtitlesParallel(title, tmdbId, imdbId, season, episode, serverName, artworkUrl,
                    duration);
        }

        // For TV shows, use the bare show title when one is known.
        String baseTitle = title;
        if ("tv".equals(videoType) && currentBaseShowTitle != null) {
            baseTitle = currentBaseShowTitle;
        }

        // For HDbox, pass the "DUB||" payload as the title so the extractor can read
        // subjectId and detailPath that were stored when dubs were loaded.
        // Other extractors receive the TMDB id.
        String extractionTitle;
        if ("HDbox".equals(serverName)) {
            extractionTitle = (currentDubPayload != null) ? currentDubPayload : baseTitle;
        } else {
            extractionTitle = tmdbId;
        }

        // ExtractorResultCallback receives this helper along with the request fields, so that the
        // extraction result can come back into the flow.
        extractionCoordinator.extractSpecific(selected.index, extractionTitle, videoType, season, episode,
                currentTargetYear,
                new ExtractorResultCallback(this, serverName, title, artworkUrl, tmdbId, imdbId, season,
                        episode, duration, videoType));
    }

    /**
     * Runs alongside extraction. The success path and the failure path both mark the subtitle half
     * done and call checkAndShowOptions, so a failed lookup still lets the options appear with
     * extractor subtitles only.
     */
    private void fetchSubtitlesParallel(String title, String tmdbId, String imdbId, String season,
            String episode, String serverName, String artworkUrl, String duration) {
        SubtitleFetcher.SubtitleCallback cb = new SubtitleFetcher.SubtitleCallback() {
            @Override
            public void onSubtitlesLoaded(List<SubtitleInfo> subtitles) {
                if (subtitles != null)
                    apiSubtitlesResult.addAll(subtitles);
                isApiSubtitlesDone = true;
                isSubtitleFetchRunning = false;
                checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
            }

            @Override
            public void onSubtitlesFailed(Exception e) {
                isApiSubtitlesDone = true;
                isSubtitleFetchRunning = false;
                checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
            }
        };

        // The show lookup needs both a season and an episode; any other case uses the movie
        // lookup.
        if (season != null && episode != null) {
            subtitleFetcher.fetchShowSubtitles(title, tmdbId, season, episode, imdbId, null,
                    serverName, currentTargetYear, cb);
        } else {
            subtitleFetcher.fetchMovieSubtitles(title, tmdbId, imdbId, null, serverName,
                    currentTargetYear, cb);
        }
    }

    /**
     * Continues the flow from pre-fetched data. The stored subtitles become the extractor
     * subtitles, and the subtitle half is marked done because this path never starts the API
     * lookup.
     */
    private void handleExtractionResult(String serverName, String title, String artworkUrl, String tmdbId,
            String imdbId, String season, String episode, String duration) {

        extractorSubtitlesResult = new ArrayList<>();
        if (preFetchedSubtitles != null)
            extractorSubtitlesResult.addAll(preFetchedSubtitles);

        isApiSubtitlesDone = true;
        isSubtitleFetchRunning = false;

        // Special case: HDbox returns multiple quality streams directly via
        // availableQualities
        if ("HDbox".equals(serverName) && !HDboxExtractor.availableQualities.isEmpty()) {
            fetchedQualities = new ArrayList<>();
            for (HDboxExtractor.StreamQuality sq : HDboxExtractor.availableQualities) {
                fetchedQualities.add(new HlsQuality(sq.resolution, 0, sq.url));
            }
            // Each quality is a stream of its own, so no master URL is kept: the chosen quality's
            // URL is the one downloaded.
            currentMasterUrl = null;
            currentReferer = preFetchedReferer;
            currentUserAgent = preFetchedUserAgent;
            isHlsParseDone = true;
            checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
            return;
        }

        // For HLS servers: retrieve the WebView cookie for the stream URL, else for the referer
        String cookie = null;
        // Any exception from the WebView cookie store leaves cookie null, and the playlist is then
        // requested without a Cookie header.
        try {
            CookieManager cm = CookieManager.getInstance();
            cookie = cm.getCookie(preFetchedUrl);
            if (cookie == null && preFetchedReferer != null) {
                cookie = cm.getCookie(preFetchedReferer);
            }
        } catch (Exception ignored) {
        }

        fetchHlsQualities(title, preFetchedUrl, preFetchedReferer, preFetchedUserAgent,
                cookie,
                artworkUrl, tmdbId, imdbId, season, episode, duration);
    }

    /**
     * Falls back to the direct URL if the playlist has not been parsed yet
     * while the dialog is still showing.
     */
    private void retryHlsQualitiesIfDialogShowing(String title, String artworkUrl, String tmdbId,
            String imdbId, String season, String episode,
            String duration, String masterUrl) {
        // Acts only while the playlist is unparsed and the sheet is open, so the timer does
        // nothing after a finished parse or a closed sheet.
        if (!isHlsParseDone && downloadDialog != null && downloadDialog.isShowing()) {
            handleHlsFallback(title, artworkUrl, tmdbId, imdbId, season, episode, duration, masterUrl);
        }
    }

    /**
     * Records the stream URL, referer, user agent and cookie for startDownloads, then fetches the
     * playlist with the same headers. A master playlist yields the quality and audio lists; any
     * other result falls back to a single Direct / Auto entry for the URL itself.
     */
    final void fetchHlsQualities(String title, String m3u8Url, String referer, String userAgent,
                                 String cookie, String artworkUrl, String tmdbId, String imdbId,
                                 String season, String episode, String duration) {

        this.currentReferer = referer;
        this.currentCookie = cookie;
        currentMasterUrl = m3u8Url;

        // A missing, blank or literal "null" user agent is replaced with a VLC string, which
        // startDownloads later sends as well.
        if (userAgent == null || userAgent.trim().isEmpty()
                || userAgent.equalsIgnoreCase("null"))
            userAgent = "VLC/3.0.18 LibVLC/3.0.18";
        currentUserAgent = userAgent;

        // If neither the success path nor the failure path has set isHlsParseDone 7 seconds later,
        // the direct fallback is used.
        hlsTimeoutHandler.postDelayed(() -> {
            retryHlsQualitiesIfDialogShowing(title, artworkUrl, tmdbId, imdbId, season, episode, duration,
                    m3u8Url);
        }, 7000);

        Request.Builder builder = new Request.Builder()
                .url(m3u8Url)
                .addHeader("User-Agent", userAgent)
                .addHeader("Accept", "*/*");

        // Origin is built from the referer's scheme, "://" and host, dropping path and query; a
        // referer that lacks either part sends a Referer without an Origin.
        if (referer != null && !referer.isEmpty()) {
            builder.addHeader("Referer", referer);
            try {
                Uri refUri = Uri.parse(referer);
                if (refUri.getScheme() != null && refUri.getHost() != null) {
                    builder.addHeader("Origin", refUri.getScheme() + "://" + refUri.getHost());
                }
            } catch (Exception ignored) {
            }
        }

        if (cookie != null && !cookie.isEmpty()) {
            builder.addHeader("Cookie", cookie);
        }

        httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures and the timeout both go through handleHlsFallback, which checks the
                // flag again before acting.
                if (isHlsParseDone)
                    return;
                handleHlsFallback(title, artworkUrl, tmdbId, imdbId, season, episode, duration, m3u8Url);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The flag is checked both before and after reading the body, so a response that
                // arrives after the timeout fallback is dropped instead of replacing the qualities
                // already shown.
                if (isHlsParseDone) {
                    response.close();
                    return;
                }
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    handleHlsFallback(title, artworkUrl, tmdbId, imdbId, season, episode, duration, m3u8Url);
                    return;
                }

                // The URL after redirects is the base for resolving relative variant paths.
                String finalUrl = response.request().url().toString();
                String playlist = response.body().string();
                if (isHlsParseDone)
                    return;
                // Only a master playlist has EXT-X-STREAM-INF lines; a media playlist leaves
                // fetchedQualities unset and reaches the single-entry fallback below.
                if (playlist.contains("#EXT-X-STREAM-INF")) {
                    fetchedQualities = parseHlsMasterPlaylist(playlist, finalUrl);
                    fetchedAudioTracks = parseHlsAudioTracks(playlist);
                }

                // This also covers a master playlist whose variant lines all failed to parse.
                if (fetchedQualities == null || fetchedQualities.isEmpty()) {
                    fetchedQualities = new ArrayList<>();
                    fetchedQualities.add(new HlsQuality("Direct / Auto", 0, m3u8Url));
                }

                isHlsParseDone = true;
                checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
            }
        });
    }

    private void handleHlsFallback(String title, String artworkUrl, String tmdbId, String imdbId,
            String season, String episode, String duration, String masterUrl) {
        if (isHlsParseDone)
            return;

        // The flag check above runs on the calling thread, while the fallback itself is applied on
        // the UI thread.
        activity.runOnUiThread(() -> applyDirectFallback(masterUrl, title, artworkUrl, tmdbId, imdbId, season,
                episode, duration));
    }

    private void applyDirectFallback(String url, String title, String artworkUrl, String tmdbId,
            String imdbId, String season, String episode, String duration) {
        // A single quality named Direct / Auto points at the master URL; its label has no digits,
        // so StreamDownloadCallback sets no height limit for it.
        fetchedQualities = new ArrayList<>();
        fetchedQualities.add(new HlsQuality("Direct / Auto", 0, url));
        isHlsParseDone = true;
        checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
    }

    /**
     * Synchronized because it is reached from the OkHttp callback thread and from other callbacks.
     * Whichever half finishes second passes the flag check and shows the options.
     */
    final synchronized void checkAndShowOptions(String title, String artworkUrl, String tmdbId,
            String imdbId, String season, String episode,
            String duration) {
        if (!isHlsParseDone || !isApiSubtitlesDone)
            return;

        // Rebuilt on each call from both sources, extractor subtitles first, so that grouping sees
        // the merged list.
        fetchedSubtitles = new ArrayList<>();
        if (extractorSubtitlesResult != null)
            fetchedSubtitles.addAll(extractorSubtitlesResult);
        if (apiSubtitlesResult != null)
            fetchedSubtitles.addAll(apiSubtitlesResult);

        // Without at least one quality, or with a null title, no options are shown and the sheet
        // stays on the waiting child.
        if (fetchedQualities == null || fetchedQualities.isEmpty() ||
                title == null) {
            return;
        }

        groupSubtitles();
        showAdvancedDownloadOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
    }

    private void groupSubtitles() {
        // LinkedHashMap keeps first-seen language order; the selection dialog sorts the keys on
        // its own. For example, a subtitle with an empty code and the display name English is
        // grouped under English.
        groupedSubtitles = new LinkedHashMap<>();
        if (fetchedSubtitles != null && !fetchedSubtitles.isEmpty()) {
            for (SubtitleInfo subtitle : fetchedSubtitles) {
                // Use the language code as the main key.
                String langKey = subtitle.languageCode;

                // If the code is empty, use the extracted name as a fallback.
                if (langKey == null || langKey.isEmpty()) {
                    langKey = subtitle.originalDisplayName;
                }
                if (langKey == null || langKey.trim().isEmpty()) {
                    langKey = "Unknown"; // Handle cases where name is also missing
                }

                // If this is a new language for our map, create a new list for it.
                if (!groupedSubtitles.containsKey(langKey)) {
                    groupedSubtitles.put(langKey, new ArrayList<>());
                }
                // Add the subtitle file to its correct language group.
                groupedSubtitles.get(langKey).add(subtitle);
            }
        }
    }

    /**
     * Maps a height to a label by bands after stripping all non-digits. For example, 1080 and 1440
     * both give 1080p - FHD, 576 gives 480p - SD, and 240 falls through to 240p. If no digits
     * remain, or they overflow an int, the sd_quality string is returned.
     */
    private String getFriendlyQualityName(String resolution) {
        try {
            int height = Integer.parseInt(resolution.replaceAll("[^0-9]", ""));
            if (height >= 2000)
                return "4K - UHD";
            if (height >= 1000)
                return "1080p - FHD";
            if (height >= 700)
                return "720p - HD";
            if (height >= 400)
                return "480p - SD";
            if (height >= 300)
                return "360p";
            return resolution + "p";
        } catch (NumberFormatException e) {
            return activity.getString(R.string.sd_quality);
        }
    }

    /**
     * For each EXT-X-STREAM-INF line, the next non-blank line that does not start with # is its
     * URI. The RESOLUTION height (1280x720 gives 720) becomes the label through
     * getFriendlyQualityName, and the URI is resolved against baseUrl, so a relative path lands
     * beside the master playlist.
     */
    private List<HlsQuality> parseHlsMasterPlaylist(String masterContent, String baseUrl) {
        List<HlsQuality> variants = new ArrayList<>();
        String[] lines = masterContent.split("\n");
        Pattern resPattern = Pattern.compile("RESOLUTION=(\\d+x\\d+)");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                String variantUrl = null;
                for (int j = i + 1; j < lines.length; j++) {
                    String next = lines[j].trim();
                    if (!next.isEmpty() && !next.startsWith("#")) {
                        variantUrl = next;
                        break;
                    }
                }
                // A tag with no URI after it is skipped, and a URI that cannot form a URL is
                // dropped by the empty catch.
                if (variantUrl != null) {
                    try {
                        Matcher matcher = resPattern.matcher(line);
                        String resValue = matcher.find() ? matcher.group(1)
                                : activity.getString(R.string.unknown_quality);

                        // A value without an x gives a height of "?", which getFriendlyQualityName
                        // turns into the sd_quality label.
                        String heightStr = resValue.contains("x") ? resValue.split("x")[1] : "?";
                        URL url = new URL(new URL(baseUrl), variantUrl);
                        variants.add(new HlsQuality(getFriendlyQualityName(heightStr), 0, url.toString()));
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reversed so that the variant listed last in the playlist comes first;
        // showAdvancedDownloadOptions preselects index 0.
        Collections.reverse(variants);
        return variants;
    }

    /**
     * Collects EXT-X-MEDIA audio renditions: a missing NAME becomes Unknown and a missing LANGUAGE
     * becomes an empty code. Renditions that repeat both name and language, such as the same track
     * listed under several audio groups, are kept once.
     */
    private List<HlsAudioTrack> parseHlsAudioTracks(String masterContent) {
        List<HlsAudioTrack> audioTracks = new ArrayList<>();
        String[] lines = masterContent.split("\n");
        Pattern namePattern = Pattern.compile("NAME=\"([^\"]+)\"");
        Pattern langPattern = Pattern.compile("LANGUAGE=\"([^\"]+)\"");

        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-MEDIA:TYPE=AUDIO")) {
                Matcher nameMatcher = namePattern.matcher(line);
                Matcher langMatcher = langPattern.matcher(line);

                String name = nameMatcher.find() ? nameMatcher.group(1) : "Unknown";
                String lang = langMatcher.find() ? langMatcher.group(1) : "";

                boolean duplicate = false;
                for (HlsAudioTrack t : audioTracks) {
                    if (t.name.equals(name) && t.languageCode.equals(lang)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate)
                    audioTracks.add(new HlsAudioTrack(name, lang));
            }
        }
        return audioTracks;
    }

    /**
     * Child 2 of the sheet: the qualities (the first one chosen at first), the subtitle choice, the
     * audio choice (HDbox's dubs, else the playlist's audio renditions) and the start button.
     */
    private void showAdvancedDownloadOptions(String title, String artworkUrl, String tmdbId, String imdbId,
            String season, String episode, String duration) {
        // Skipped when the sheet was closed while loading.
        activity.runOnUiThread(() -> {
            if (downloadDialog == null || !downloadDialog.isShowing())
                return;
            // The first quality stays selected until the user taps another row in the list.
            selectedQuality = fetchedQualities.get(0);
            RecyclerView qualityList = downloadDialog.findViewById(R.id.sheet_quality_recyclerview);
            qualityList.setLayoutManager(new LinearLayoutManager(activity));
            qualityList.setAdapter(new QualityAdapter(fetchedQualities, quality -> selectedQuality = quality));

            subtitleChoiceText = downloadDialog.findViewById(R.id.sheet_subtitle_choice_text);
            initializeSubtitleSelection();
            updateSubtitleDisplay();
            downloadDialog.findViewById(R.id.sheet_subtitle_selection_row)
                    .setOnClickListener(v -> showSubtitleSelectionDialog());

            // Dubs come from HDboxExtractor's static list and apply only while the HDbox server is
            // selected; otherwise the playlist's audio renditions are offered. The row is hidden
            // when neither exists.
            boolean hasDubs = "HDbox".equals(extractionCoordinator.getAvailableExtractors()
                    .get(currentExtractorIndex).getName()) && !HDboxExtractor.availableDubs.isEmpty();
            boolean hasAudioTracks = fetchedAudioTracks != null && !fetchedAudioTracks.isEmpty();
            TextView audioChoiceText = downloadDialog.findViewById(R.id.sheet_audio_choice_text);
            audioChoiceText.setVisibility(hasDubs || hasAudioTracks ? View.VISIBLE : View.GONE);
            // Label priority: the chosen dub, then the chosen audio track, then the generic audio
            // string.
            audioChoiceText.setText(currentDubName != null ? currentDubName
                    : selectedAudioTrack != null ? selectedAudioTrack.name : activity.getString(R.string.audio));
            audioChoiceText.setOnClickListener(v -> {
                if (hasDubs)
                    showAudioSelectionDialog(title, tmdbId, imdbId, season, episode, artworkUrl, duration);
                else
                    showHlsAudioSelectionDialog();
            });

            ViewFlipper viewFlipper = downloadDialog.findViewById(R.id.sheet_view_flipper);
            // The subtitle choice is copied so that later edits in the sheet cannot change a
            // download already started. The sheet returns to child 1 until the prepare callback
            // closes it or shows the error.
            downloadDialog.findViewById(R.id.sheet_start_download_button).setOnClickListener(v -> {
                viewFlipper.setDisplayedChild(1);
                startDownloads(selectedQuality, new ArrayList<>(subtitlesToDownload), title, artworkUrl, tmdbId,
                        imdbId, season, episode, duration);
            });
            viewFlipper.setDisplayedChild(2);
        });
    }

    /**
     * Each dub name gets a dubbed or subtitled suffix when it contains dub or sub, ignoring case;
     * dub is checked first, so a name containing both is marked dubbed.
     */
    private void showAudioSelectionDialog(String title, String tmdbId, String imdbId, String season,
            String episode, String artworkUrl, String duration) {
        List<HDboxExtractor.DubInfo> availableDubs = HDboxExtractor.availableDubs;
        List<String> displayNames = new ArrayList<>();
        // Label dubbed and subtitled variants
        for (HDboxExtractor.DubInfo dub : availableDubs) {
            String name = dub.name;
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.contains("dub")) {
                name = name + " (" + activity.getString(R.string.dubbed_content) + ")";
            } else if (lower.contains("sub")) {
                name = name + " (" + activity.getString(R.string.subtitled_content) + ")";
            }
            displayNames.add(name);
        }

        // The stored dub name gets the same suffix, so that it equals its entry in displayNames
        // and can be passed as the previous selection; a name already containing the suffix text
        // is left unchanged.
        String previousSelection = currentDubName;
        if (previousSelection != null) {
            String lower = previousSelection.toLowerCase(Locale.ROOT);
            if (lower.contains("dub")
                    && !previousSelection.contains(activity.getString(R.string.dubbed_content))) {
                previousSelection = previousSelection + " (" + activity.getString(R.string.dubbed_content) + ")";
            } else if (lower.contains("sub")
                    && !previousSelection.contains(activity.getString(R.string.subtitled_content))) {
                previousSelection = previousSelection + " (" + activity.getString(R.string.subtitled_content)
                        + ")";
            }
        }

        DialogUtils.showCustomSelectionDialog(
                activity,
                activity.getString(R.string.audio),
                displayNames,
                previousSelection,
                (position, name) -> onDubSelected(availableDubs, position, title, tmdbId, imdbId, season,
                        episode, artworkUrl, duration));
    }

    /**
     * Changing the dub reruns extraction for the new payload. The pre-fetched server and URL are
     * cleared so the shortcut in attemptDownloadExtraction is not taken, the pending timeout is
     * removed, and the quality state is reset so checkAndShowOptions waits for the new result.
     * Subtitles are kept because isApiSubtitlesDone stays true.
     */
    private void onDubSelected(List<HDboxExtractor.DubInfo> dubs, int position, String title, String tmdbId,
            String imdbId, String season, String episode, String artworkUrl, String duration) {
        currentDubName = dubs.get(position).name;
        HDboxExtractor.DubInfo dub = dubs.get(position);
        currentDubPayload = "DUB||" + dub.subjectId + "||" + dub.detailPath;
        preFetchedServerName = null;
        preFetchedUrl = null;
        ViewFlipper flipper = downloadDialog.findViewById(R.id.sheet_view_flipper);
        if (flipper != null)
            flipper.setDisplayedChild(1);
        hlsTimeoutHandler.removeCallbacksAndMessages(null);
        isHlsParseDone = false;
        fetchedQualities = null;
        // The video type is rebuilt from whether both season and episode are present.
        attemptDownloadExtraction(title, tmdbId, imdbId, season != null && episode != null ? "tv" : "movie",
                season, episode, artworkUrl, duration);
    }

    /**
     * The previous selection defaults to the first track's name; StreamDownloadCallback later
     * reads the chosen track to set the preferred audio language.
     */
    private void showHlsAudioSelectionDialog() {
        List<String> displayNames = new ArrayList<>();
        for (HlsAudioTrack track : fetchedAudioTracks) {
            displayNames.add(track.name);
        }

        String previousSelection = (selectedAudioTrack != null) ? selectedAudioTrack.name
                : displayNames.get(0);

        DialogUtils.showCustomSelectionDialog(
                activity,
                activity.getString(R.string.audio),
                displayNames,
                previousSelection,
                (position, name) -> {
                    selectedAudioTrack = fetchedAudioTracks.get(position);
                    if (downloadDialog != null) {
                        TextView choiceText = downloadDialog.findViewById(R.id.sheet_audio_choice_text);
                        if (choiceText != null)
                            choiceText.setText(selectedAudioTrack.name);
                    }
                });
    }

    /**
     * Preselects every subtitle in the group whose key equals the saved default_subtitle_lang;
     * when no group has that key, nothing is preselected.
     */
    private void initializeSubtitleSelection() {
        subtitlesToDownload.clear();
        String savedLangCode = userData.getString("default_subtitle_lang", null);

        if (savedLangCode != null && groupedSubtitles != null && groupedSubtitles.containsKey(savedLangCode)) {
            subtitlesToDownload.addAll(groupedSubtitles.get(savedLangCode));
        }
    }

    /**
     * Regroups when grouping is missing but subtitles exist, then offers All, None and one entry
     * per group key in sorted key order; a key with no known language name is shown as it is.
     */
    private void showSubtitleSelectionDialog() {
        if (groupedSubtitles == null || groupedSubtitles.isEmpty()) {
            if (fetchedSubtitles != null && !fetchedSubtitles.isEmpty()) {
                groupSubtitles();
            }
        }
        if (groupedSubtitles == null || groupedSubtitles.isEmpty()) {
            Toast.makeText(activity, R.string.no_subtitles_found, Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> displayOptions = new ArrayList<>();
        ArrayList<String> languageCodes = new ArrayList<>(groupedSubtitles.keySet());
        Collections.sort(languageCodes);

        displayOptions.add(activity.getString(R.string.download_subtitle_all));
        displayOptions.add(activity.getString(R.string.download_subtitle_none));

        for (String langCode : languageCodes) {
            String displayName = LanguagesUtil.getLanguageNameFromCode(activity, langCode);
            displayOptions.add(displayName != null ? displayName : langCode);
        }

        // The label currently shown on the subtitle row is passed as the previous selection.
        String previousSelection = subtitleChoiceText.getText().toString();

        DialogUtils.showCustomSelectionDialog(
                activity,
                activity.getString(R.string.dialog_title_select_subtitle_download),
                displayOptions,
                previousSelection,
                (position, name) -> applySubtitleSelection(languageCodes, position, name));
    }

    /**
     * Positions follow displayOptions: 0 is All, 1 is None and leaves the list empty, and from 2
     * on each position maps to languageCodes[position - 2], so with sorted keys en and fr,
     * position 3 selects fr.
     */
    private void applySubtitleSelection(ArrayList<String> languageCodes, int position, String name) {
        subtitlesToDownload.clear();

        if (position == 0) {
            subtitlesToDownload.addAll(fetchedSubtitles);
        } else if (position > 1) {
            String selectedGroupKey = languageCodes.get(position - 2);
            if (groupedSubtitles.containsKey(selectedGroupKey)) {
                subtitlesToDownload.addAll(groupedSubtitles.get(selectedGroupKey));
            }
        }
        updateSubtitleDisplay();
    }

    /**
     * Shows None for an empty choice, All when the chosen count equals the fetched count, and
     * otherwise the language name of the first chosen subtitle, or its display name when the code
     * has no known name.
     */
    private void updateSubtitleDisplay() {
        if (subtitleChoiceText == null)
            return;

        if (subtitlesToDownload.isEmpty()) {
            subtitleChoiceText.setText(R.string.download_subtitle_none);
        } else if (fetchedSubtitles != null && !fetchedSubtitles.isEmpty()
                && subtitlesToDownload.size() == fetchedSubtitles.size()) {
            subtitleChoiceText.setText(R.string.download_subtitle_all);
        } else {
            String langCode = subtitlesToDownload.get(0).languageCode;
            String langName = LanguagesUtil.getLanguageNameFromCode(activity, langCode);
            subtitleChoiceText.setText(langName != null ? langName : subtitlesToDownload.get(0).originalDisplayName);
        }
    }

    /**
     * Starts the download service in the foreground; both prepare callbacks call this after
     * queuing a request.
     */
    final void startService() {
        Intent intent = new Intent(activity, DownloadControlService.class);
        ContextCompat.startForegroundService(activity, intent);
    }

    /**
     * The request id depends only on tmdbId and, for shows, the season and episode, so downloading
     * the same title again gives the same id, e.g. show_123_s1_e2.
     */
    private void startDownloads(HlsQuality quality, List<SubtitleInfo> subsToDownload, String title,
            String artworkUrl, String tmdbId, String imdbId,
            String season, String episode, String duration) {

        String stableId = (season != null && episode != null)
                ? "show_" + tmdbId + "_s" + season + "_e" + episode
                : "movie_" + tmdbId;

        // With a master URL the whole playlist is handed to media3, and StreamDownloadCallback
        // picks the chosen height from it; for HDbox the master URL is null and the chosen
        // quality's own URL is used.
        String downloadUrl = (currentMasterUrl != null) ? currentMasterUrl : quality.playlistUrl;
        String resolvedMime = downloadUrl.contains(".mp4") ? "video/mp4" : "application/x-mpegURL";
        Bundle meta = createVideoMetadata(title,
                artworkUrl == null || !artworkUrl.startsWith("http://") && !artworkUrl.startsWith("https://")
                        ? "" : artworkUrl,
                imdbId, duration, resolvedMime);
        if (currentReferer != null)
            meta.putString("referer", currentReferer);
        if (currentUserAgent != null)
            meta.putString("user_agent", currentUserAgent);
        if (currentCookie != null)
            meta.putString("cookie", currentCookie);

        // Media entry for the stream URL with the resolved MIME type
        MediaItem mediaEntry = new MediaItem.Builder().setUri(Uri.parse(downloadUrl)).setMimeType(resolvedMime).build();

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // Sends the same user agent, Referer and Origin as the playlist request in
        // fetchHlsQualities.
        dataSourceFactory.setUserAgent(currentUserAgent);
        dataSourceFactory.setAllowCrossProtocolRedirects(true);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        if (currentReferer != null) {
            headers.put("Referer", currentReferer);
            try {
                Uri refUri = Uri.parse(currentReferer);
                if (refUri.getScheme() != null && refUri.getHost() != null) {
                    headers.put("Origin", refUri.getScheme() + "://" + refUri.getHost());
                }
            } catch (Exception ignored) {
            }
        }
        dataSourceFactory.setDefaultRequestProperties(headers);

        // Once media3 has loaded the tracks, StreamDownloadCallback applies the quality and audio
        // choice, then queues the request and the subtitles.
        androidx.media3.exoplayer.offline.DownloadHelper.forMediaItem(activity, mediaEntry, new DefaultRenderersFactory(activity), dataSourceFactory)
                .prepare(new StreamDownloadCallback(this, resolvedMime, quality, stableId, meta, subsToDownload));
    }

    // --- Metadata Helpers ---

    private Bundle createVideoMetadata(String title, String artworkUri, String imdbId,
            String duration, String mimeType) {
        // Builds the metadata with the keys title, artworkUri, duration, imdb_id and mime_type;
        // bundleToBytes later stores it in the request.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("artworkUri", artworkUri);
        bundle.putString("duration", duration);
        bundle.putString("imdb_id", imdbId);
        bundle.putString("mime_type", mimeType);
        return bundle;
    }

    /**
     * Extracts a numeric resolution height from a quality name string.
     */
    final int extractHeightFromName(String name) {
        // The substring checks run before the digit fallback, so 720p60 gives 720 rather than
        // 72060 and 4K - UHD gives 2160. A label with no digits, such as Direct / Auto, or with
        // digits too long for an int, gives 0, which means no height limit.
        if (name == null)
            return 0;

        if (name.contains("4K"))
            return 2160;
        if (name.contains("1080"))
            return 1080;
        if (name.contains("720"))
            return 720;
        if (name.contains("480"))
            return 480;
        if (name.contains("360"))
            return 360;
        if (name.contains("240"))
            return 240;

        try {
            String digits = name.replaceAll("[^0-9]", "");
            if (!digits.isEmpty())
                return Integer.parseInt(digits);
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * Shows the message on child 3 only while the sheet is open; it can be called from any thread.
     */
    final void showErrorState(String errorMsg) {
        activity.runOnUiThread(() -> {
            if (downloadDialog != null && downloadDialog.isShowing()) {
                TextView statusText = downloadDialog.findViewById(R.id.sheet_error_text);
                ViewFlipper flipper = downloadDialog.findViewById(R.id.sheet_view_flipper);
                if (statusText != null)
                    statusText.setText(errorMsg);
                if (flipper != null)
                    flipper.setDisplayedChild(3);
            }
        });
    }

    /**
     * Clears the per-flow state when the sheet opens; the pre-fetched values, referer, user agent
     * and cookie are not touched here.
     */
    private void resetState() {
        // Cancels any playlist timeout left over from a previous sheet.
        hlsTimeoutHandler.removeCallbacksAndMessages(null);
        isApiSubtitlesDone = false;
        isSubtitleFetchRunning = false;
        isHlsParseDone = false;

        currentExtractorIndex = 0;
        currentMasterUrl = null;

        currentDubName = null;
        currentDubPayload = null;
        currentBaseShowTitle = null;

        currentTargetYear = null;

        apiSubtitlesResult.clear();
        extractorSubtitlesResult.clear();
        fetchedSubtitles = null;
        fetchedQualities = null;
        fetchedAudioTracks = null;
        selectedAudioTrack = null;
    }

    /**
     * A name and language pair read from an EXT-X-MEDIA audio line; the language may be empty but
     * is never null when built by parseHlsAudioTracks.
     */
    public static class HlsAudioTrack {
        public final String name;
        public final String languageCode;

        public HlsAudioTrack(String name, String languageCode) {
            this.name = name;
            this.languageCode = languageCode;
        }
    }
}
