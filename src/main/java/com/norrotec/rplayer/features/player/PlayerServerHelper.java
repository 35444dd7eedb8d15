/*
 * Turns the player's launch intent into an ordered list of servers for one of four modes (live
 * HLS, ready VOD, lazily resolved drama VOD, or one server per available extractor) and resolves a
 * server only when it becomes active. Results and state changes go back through ServerCallback. In
 * extractor mode, isExtracting allows one extraction at a time, and requests it drops are
 * restarted by resumeSkippedExtraction. A successful result is parked in pendingStreamResult until
 * the subtitle fetch loads or fails, then played with cachedSubtitles. initializeFromIntent must
 * run before any selection, and updateTitle, updateYear and notifyVodInfoLoaded can unblock an
 * HDbox search or a subtitle fetch that is waiting for metadata.
 */
package com.norrotec.rplayer.features.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.drama.DramaStreamExtractor;
import com.norrotec.rplayer.extractors.ExtractionCoordinator;
import com.norrotec.rplayer.extractors.SubtitleFetcher;
import com.norrotec.rplayer.models.StreamSource;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Manages server extraction, switching, and subtitle fetching.
 *
 * Handles:
 * - Initializing state from the intent according to the media type
 * - Lazy per-server extraction
 * - Subtitle fetching
 * - Server selection dialog and menu
 * - Source fallback logic
 */
public class PlayerServerHelper {

    /**
     * The helper reports every outcome through this interface. Switches call onServerSwitching
     * first, then onServerNameChanged, then onPlaySource or onError.
     */
    public interface ServerCallback {
        /**
         * Called when a playable source is ready.
         */
        void onPlaySource(String url, String referer, String userAgent,
                          List<SubtitleInfo> subtitles);

        /**
         * Called when subtitles are loaded or updated.
         */
        void onSubtitlesUpdated(List<SubtitleInfo> subtitles);

        /**
         * Called when a server is being switched (show loading).
         */
        void onServerSwitching();

        /**
         * Called with the new label before each play or extraction, so the UI shows the target
         * server even while it is still resolving.
         */
        void onServerNameChanged(String serverName);

        /**
         * Called on error.
         */
        void onError(String message);
    }

    /**
     * Used for string resources, the cache directory, dialogs, and runOnUiThread hops out of
     * extractor callbacks.
     */
    final Activity activity;
    private final PlayerUiController ui;
    final ServerCallback callback;
    private final ExtractionCoordinator extractionCoordinator;
    private final SubtitleFetcher subtitleFetcher;
    private final DramaStreamExtractor dramaStreamExtractor;

    // State
    private String tmdbId, itemType, imdbId, season, episode, title, year;
    /**
     * Set just before extractSpecific and cleared in its completion and error callbacks. While it
     * is true, startLazyExtraction returns without starting, so a second server's request is
     * dropped until resumeSkippedExtraction reissues it.
     */
    boolean isExtracting = false;
    /**
     * True from the start of a subtitle fetch until either subtitle callback runs. It blocks a
     * second fetch and makes a finished extraction wait in pendingStreamResult instead of playing.
     */
    boolean isSubtitleFetchInProgress = false;
    private boolean isLazyDramaVod = false;
    private String lazyEpisodeId;
    /**
     * One entry per selectable server, indexed by currentSourceIndex. In extractor mode it follows
     * the order of getAvailableExtractors(), and startLazyExtraction reads both lists with the
     * same index. setupLiveHls does not build it.
     */
    ArrayList<StreamSource> streamSources;
    /**
     * Indexes mediaUrls in live mode and streamSources in the other modes. It must be updated
     * before extraction starts so that callbacks can compare their index with it.
     */
    int currentSourceIndex = 0;
    private boolean isLiveHls = false;
    ArrayList<String> mediaUrls;
    ArrayList<String> mediaLabels;
    /**
     * Null means no subtitle list has been delivered yet. Once set, even to an empty list,
     * triggerSubtitleFetch never fetches again until initializeFromIntent resets it. A failed
     * fetch leaves it null, so a later trigger can retry.
     */
    List<SubtitleInfo> cachedSubtitles;
    private String referer, userAgent;

    // Pending stream result waiting for subtitles
    StreamSource pendingStreamResult;

    /**
     * Each helper owns its own coordinator, subtitle fetcher and drama extractor. cleanup() tears
     * down the coordinator and the drama extractor.
     */
    public PlayerServerHelper(Activity activity, PlayerUiController ui,
                              ServerCallback callback) {
        this.activity = activity;
        this.ui = ui;
        this.callback = callback;
        this.extractionCoordinator = new ExtractionCoordinator(activity);
        this.subtitleFetcher = new SubtitleFetcher(activity, activity.getCacheDir());
        this.dramaStreamExtractor = new DramaStreamExtractor();
    }

    // =====================================================================
    //  INITIALIZATION
    // =====================================================================

    /**
     * Initialize from the intent extras based on mediaType.
     */
    public void initializeFromIntent(android.content.Intent intent) {
        // Clears subtitle state first, so a reused helper does not play a new item with the
        // previous item's subtitles or pending stream.
        cachedSubtitles = null;
        isSubtitleFetchInProgress = false;
        pendingStreamResult = null;

        // A null or unrecognised MediaType falls through to setupVod. "offline" sets nothing up
        // and leaves the existing server lists as they are.
        String mediaType = intent.getStringExtra("MediaType");
        isLiveHls = "LiveHls".equals(mediaType);
        isLazyDramaVod = "LazyDramaVod".equals(mediaType);
        referer = intent.getStringExtra("Referer");
        userAgent = intent.getStringExtra("UserAgent");

        if (isLiveHls) {
            setupLiveHls(intent);
        } else if ("ReadyVod".equals(mediaType)) {
            setupReadyVod(intent);
        } else if (isLazyDramaVod) {
            setupLazyDramaVod(intent);
        } else if (!"offline".equals(mediaType)) {
            setupVod(intent);
        }
    }

    /**
     * Notifies the helper that VOD info has been loaded.
     * Triggers subtitle fetching now that metadata is available.
     */
    public void notifyVodInfoLoaded() {
        // Passing true skips the wait for an IMDb ID, so movies and shows without one can still
        // fetch subtitles once metadata has loaded.
        triggerSubtitleFetch(true);
    }

    /**
     * Plays mediaUrls directly without building StreamSource entries. An empty or missing list
     * returns silently, with no error callback.
     */
    private void setupLiveHls(android.content.Intent intent) {
        mediaUrls = intent.getStringArrayListExtra("MediaUrls");
        mediaLabels = intent.getStringArrayListExtra("MediaLabels");
        if (mediaUrls == null || mediaUrls.isEmpty()) return;

        if (ui.liveContainer != null) {
            ui.liveContainer.setVisibility(View.VISIBLE);
        }
        currentSourceIndex = 0;
        callback.onServerNameChanged(getLiveServerName(currentSourceIndex));
        playLiveUrl(currentSourceIndex);
    }

    private void setupReadyVod(android.content.Intent intent) {
        mediaUrls = intent.getStringArrayListExtra("MediaUrls");
        mediaLabels = intent.getStringArrayListExtra("MediaLabels");
        if (mediaUrls == null || mediaUrls.isEmpty()) {
            callback.onError("No streaming URLs found.");
            return;
        }

        // Builds a source for each URL, labelled from MediaLabels or "Server n" when labels run
        // short: with three URLs and one label, entries 2 and 3 become "Server 2" and "Server 3".
        // Marking each as SUCCESS makes later selections play immediately, with no extraction.
        streamSources = new ArrayList<>();
        for (int i = 0; i < mediaUrls.size(); i++) {
            String label = (mediaLabels != null && i < mediaLabels.size())
                    ? mediaLabels.get(i) : ("Server " + (i + 1));
            StreamSource src = new StreamSource(label);
            src.setUrl(mediaUrls.get(i));
            src.setReferer(referer);
            src.setUserAgent(userAgent);
            src.setState(StreamSource.ExtractionState.SUCCESS);
            streamSources.add(src);
        }

        currentSourceIndex = 0;
        callback.onServerNameChanged(getVodServerName(currentSourceIndex));
        StreamSource firstSource = streamSources.get(0);
        // The first play passes null subtitles, because this mode never starts its own subtitle
        // fetch.
        callback.onPlaySource(firstSource.getUrl(), firstSource.getReferer(),
                firstSource.getUserAgent(), null);
    }

    private void setupLazyDramaVod(android.content.Intent intent) {
        // When the intent carries no target URLs, fetchTargets resolves them asynchronously as the
        // two entries "Plus" and "Cloud". Setup continues on the UI thread only after they arrive.
        lazyEpisodeId = intent.getStringExtra("EpisodeId");
        mediaUrls = intent.getStringArrayListExtra("MediaUrls");
        mediaLabels = intent.getStringArrayListExtra("MediaLabels");

        if (mediaUrls == null || mediaUrls.isEmpty()) {
            if (ui.loadingView != null) ui.loadingView.setVisibility(View.VISIBLE);

            dramaStreamExtractor.fetchTargets(lazyEpisodeId, new DramaStreamExtractor.ResolveCallback() {
                @Override
                public void onSuccess(String dramaFullUrl, String extractedMp4, String extractedVtt) {
                    mediaUrls = new ArrayList<>();
                    mediaLabels = new ArrayList<>();
                    mediaUrls.add(dramaFullUrl);
                    mediaLabels.add("Plus");
                    mediaUrls.add(extractedMp4);
                    mediaLabels.add("Cloud");
                    activity.runOnUiThread(() -> proceedSetupLazyDramaVod());
                }

                @Override
                public void onError(String error) {
                    activity.runOnUiThread(() -> callback.onError(error));
                }
            });
            return;
        }

        proceedSetupLazyDramaVod();
    }

    /**
     * Each entry's URL holds the unresolved target at first, and its state is IDLE.
     * startLazyDramaExtraction replaces the URL with the resolved stream and marks it SUCCESS, so
     * reselecting that server plays it without resolving again.
     */
    final void proceedSetupLazyDramaVod() {
        streamSources = new ArrayList<>();
        for (int i = 0; i < mediaUrls.size(); i++) {
            String label = (mediaLabels != null && i < mediaLabels.size())
                    ? mediaLabels.get(i) : ("Server " + (i + 1));
            StreamSource src = new StreamSource(label);
            src.setUrl(mediaUrls.get(i)); // Store target URL temporarily
            src.setState(StreamSource.ExtractionState.IDLE);
            streamSources.add(src);
        }
        currentSourceIndex = 0;
        callback.onServerNameChanged(getVodServerName(currentSourceIndex));
        startLazyDramaExtraction(currentSourceIndex);
    }

    private void setupVod(android.content.Intent intent) {
        tmdbId = intent.getStringExtra("ItemId");
        itemType = intent.getStringExtra("ItemType");
        imdbId = intent.getStringExtra("ImdbId");
        season = intent.getStringExtra("Season");
        episode = intent.getStringExtra("Episode");
        title = intent.getStringExtra("Title");
        year = intent.getStringExtra("Year");
        String targetServerName = intent.getStringExtra("TargetServerName");

        // Build ordered source list: one entry per available extractor
        streamSources = new ArrayList<>();
        // Creates one unresolved source per extractor, in coordinator order. Position i here must
        // describe the same extractor as getAvailableExtractors().get(i).
        for (ExtractionCoordinator.ExtractorDefinition def : extractionCoordinator.getAvailableExtractors()) {
            streamSources.add(new StreamSource(def.getName()));
        }

        // Find the starting index based on targetServerName or default to first
        currentSourceIndex = 0;
        // Starts on the first server whose display name equals TargetServerName. With no match, or
        // no name given, it stays on index 0.
        if (targetServerName != null) {
            for (int i = 0; i < streamSources.size(); i++) {
                if (targetServerName.equals(streamSources.get(i).getDisplayName())) {
                    currentSourceIndex = i;
                    break;
                }
            }
        }
        
        callback.onServerNameChanged(getVodServerName(currentSourceIndex));

        // HDbox waits in startLazyExtraction until title/year are present.
        startLazyExtraction(currentSourceIndex);
    }


    // =====================================================================
    //  ACTIVE LAZY EXTRACTION
    // =====================================================================

    private void startLazyDramaExtraction(int index) {
        // Loading is shown before the state check, so an already resolved source still passes
        // through the loading state before onPlaySource replaces it.
        if (ui.loadingView != null) ui.loadingView.setVisibility(View.VISIBLE);
        ui.setLoadingStateText(activity.getString(R.string.vod_loading_servers));
        pendingStreamResult = null;

        StreamSource src = streamSources.get(index);
        if (src.getState() == StreamSource.ExtractionState.SUCCESS) {
            callback.onPlaySource(src.getUrl(), src.getReferer(), src.getUserAgent(), cachedSubtitles);
            return;
        }

        // On success the source keeps the resolved MP4 URL and the intent's referer and user
        // agent. On error its state is left unchanged, so selecting it again retries the
        // resolution. This path does not touch isExtracting or start a subtitle fetch.
        dramaStreamExtractor.resolveSingleTargetAsync(lazyEpisodeId, src.getUrl(), new DramaStreamExtractor.ResolveCallback() {
            @Override
            public void onSuccess(String fullMp4Url, String extractedMp4, String cloudVttUrl) {
                activity.runOnUiThread(() -> {
                    src.setState(StreamSource.ExtractionState.SUCCESS);
                    src.setUrl(fullMp4Url);
                    src.setReferer(referer);
                    src.setUserAgent(userAgent);
                    callback.onPlaySource(fullMp4Url, referer, userAgent, null);
                });
            }

            @Override
            public void onError(String error) {
                activity.runOnUiThread(() -> {
                    callback.onError(error);
                });
            }
        });
    }

    /**
     * Out-of-range indexes are ignored, so tryNextSource and resume paths cannot overrun the list.
     */
    private void startLazyExtraction(int index) {
        if (index < 0 || index >= streamSources.size()) return;
        StreamSource src = streamSources.get(index);
        // Relies on streamSources and the extractor list having the same order, as built in
        // setupVod.
        ExtractionCoordinator.ExtractorDefinition def = extractionCoordinator.getAvailableExtractors().get(index);

        // Check if we have the required metadata for search-based extractors
        if ("HDbox".equals(def.getName())) {
            // If title/year are missing or blanket placeholders, we cannot search effectively
            if (title == null || title.isEmpty() || title.equalsIgnoreCase("Loading...")) {
                // An HDbox search needs a real title and year. Until both exist the source is left
                // IDLE and nothing starts; updateTitle or updateYear calls back in here. The guard
                // runs before isExtracting is set, so the flag stays unchanged.
                src.setState(StreamSource.ExtractionState.IDLE); // Mark as idle so it can be retried
                return;
            }
            // Besides null and empty, the literal text "null" counts as a missing year.
            if (year == null || year.isEmpty() || year.equals("null")) {
                src.setState(StreamSource.ExtractionState.IDLE);
                return;
            }
        }

        // Only one extraction runs at a time. A request for another server made meanwhile is
        // dropped here and restarted by resumeSkippedExtraction when the running one ends.
        if (isExtracting) return;
        isExtracting = true;

        if (ui.loadingView != null) ui.loadingView.setVisibility(View.VISIBLE);
        ui.setLoadingStateText(activity.getString(R.string.vod_loading_servers));
        // Discards any parked result from an earlier server, so it cannot play once subtitles
        // arrive for this one.
        pendingStreamResult = null;

        // Starts the subtitle fetch alongside extraction. For a movie or show with no IMDb ID yet,
        // it returns at once and waits for notifyVodInfoLoaded.
        triggerSubtitleFetch(false);

        // HDbox and StreamingCommunity search by title and the other extractors take the TMDB id.
        // For a "StreamingCommunity" source with title "Heat", the extractId is "Heat"; for any
        // other name it is tmdbId.
        boolean needsName = "HDbox".equals(def.getName())
                || "StreamingCommunity".equals(def.getName());
        String extractId = needsName ? title : tmdbId;

        extractionCoordinator.extractSpecific(def.index, extractId, itemType, season, episode, this.year,
                new ExtractionCoordinator.Callback() {
                    @Override
                    public void onExtractionComplete(StreamSource s) {
                        isExtracting = false;
                        activity.runOnUiThread(() -> {
                            // The result is stored on its own entry even if the user has already
                            // moved to another server, so that server can later play from cache
                            // through the SUCCESS branches.
                            src.setState(s.getState());
                            src.setUrl(s.getUrl());
                            src.setReferer(s.getReferer());
                            src.setUserAgent(s.getUserAgent());

                            // If this is the currently active server, play it
                            if (index == currentSourceIndex) {
                                if (s != null && s.getState() == StreamSource.ExtractionState.SUCCESS) {
                                    pendingStreamResult = s;
                                    // Plays now unless a subtitle fetch is still running and
                                    // nothing is cached. If the fetch never started (waiting for
                                    // an IMDb ID), the flag is false, so the stream plays at once
                                    // with null subtitles. Otherwise the result waits in
                                    // pendingStreamResult for a subtitle callback.
                                    if (!isSubtitleFetchInProgress || cachedSubtitles != null) {
                                        playPendingStreamWithSubs();
                                    }
                                } else {
                                    callback.onError("No valid stream URL found from this server.");
                                }
                            }

                            // Retries the subtitle fetch in case it was skipped when extraction
                            // began. It returns immediately when subtitles are cached or a fetch
                            // is running.
                            triggerSubtitleFetch(false);
                            // Restarts the active server if its request was dropped while this
                            // extraction held isExtracting.
                            resumeSkippedExtraction(index);
                        });
                    }

                    @Override
                    public void onExtractionError(String error) {
                        isExtracting = false;
                        activity.runOnUiThread(() -> {
                            // Marking the entry FAILED keeps it out of the SUCCESS shortcuts, so
                            // selecting it again re-extracts. Only the active server surfaces the
                            // error, with the WEBVIEW_ERROR_PREFIX prefix.
                            src.setState(StreamSource.ExtractionState.FAILED);
                            if (index == currentSourceIndex) {
                                callback.onError(ServerConstants.WEBVIEW_ERROR_PREFIX + error);
                            }
                            resumeSkippedExtraction(index);
                        });
                    }

                    @Override
                    public void onProgress(String message) {
                        activity.runOnUiThread(() -> {
                            // Progress text is shown only for the active server, so a background
                            // extraction cannot overwrite the loading message.
                            if (index == currentSourceIndex) {
                                ui.setLoadingStateText(message);
                            }
                        });
                    }
                });
    }

    /**
     * Example: index 0 is extracting and the user picks index 2. startLazyExtraction(2) is dropped
     * by isExtracting. When index 0 finishes, finishedIndex 0 differs from current 2 and entry 2
     * is not SUCCESS, so extraction for 2 starts here. Live and drama modes never use the
     * isExtracting guard, so they are excluded.
     */
    private void resumeSkippedExtraction(int finishedIndex) {
        if (isLiveHls || isLazyDramaVod || finishedIndex == currentSourceIndex) return;
        if (streamSources == null || currentSourceIndex < 0
                || currentSourceIndex >= streamSources.size()) return;
        if (streamSources.get(currentSourceIndex).getState() != StreamSource.ExtractionState.SUCCESS) {
            startLazyExtraction(currentSourceIndex);
        }
    }

    /**
     * Falls back to the numbered resource string with a 1-based number: index 0 becomes item 1.
     */
    private String getVodServerName(int index) {
        if (streamSources != null && index < streamSources.size()) {
            return streamSources.get(index).getDisplayName();
        }
        return activity.getString(R.string.player_server_selection_item, index + 1);
    }

    /**
     * A missing label list, a short list or a null label falls back to the numbered name.
     */
    private String getLiveServerName(int index) {
        if (mediaLabels != null && index < mediaLabels.size() && mediaLabels.get(index) != null) {
            return mediaLabels.get(index);
        }
        return activity.getString(R.string.player_server_selection_item, index + 1);
    }

    // =====================================================================
    //  SUBTITLE FETCHING
    // =====================================================================

    /**
     * Fetches subtitles for the current item.
     * Called when extraction starts or completes, or when VOD info is loaded.
     */
    private void triggerSubtitleFetch(boolean hasEnrichedInfo) {
        // Stop if already fetching or cached, or if it's Live Hls
        if (cachedSubtitles != null || isSubtitleFetchInProgress || isLiveHls) return;

        // For VOD movies/series without an IMDb ID, wait for the loaded info
        if (!hasEnrichedInfo && imdbId == null) {
            // Movies and shows need an IMDb ID or loaded metadata first. Other item types,
            // including null, fetch with whatever fields are present.
            if ("movie".equals(itemType) || "tv".equals(itemType)) {
                // Wait for notifyVodInfoLoaded()
                return;
            }
        }

        // Set before the asynchronous call, so triggers from extraction start, extraction end and
        // notifyVodInfoLoaded cannot start overlapping fetches.
        isSubtitleFetchInProgress = true;
        ui.setLoadingStateText(activity.getString(R.string.vod_loading_subtitles));

        // Pass the currently selected extractor name to the subtitle fetcher
        ExtractionCoordinator.ExtractorDefinition def =
                extractionCoordinator.getAvailableExtractors().get(currentSourceIndex);

        // Both outcomes return to the UI thread and release a parked stream. On success the list
        // is cached and announced. On failure cachedSubtitles stays null, so the parked stream
        // plays with no subtitles and a later trigger may fetch again.
        SubtitleFetcher.SubtitleCallback subCallback = new SubtitleFetcher.SubtitleCallback() {
            @Override
            public void onSubtitlesLoaded(List<SubtitleInfo> subtitles) {
                activity.runOnUiThread(() -> {
                    cachedSubtitles = subtitles;
                    isSubtitleFetchInProgress = false;
                    callback.onSubtitlesUpdated(subtitles);

                    // If we were waiting for subs before playing, do it now
                    if (pendingStreamResult != null) {
                        playPendingStreamWithSubs();
                    }
                });
            }

            @Override
            public void onSubtitlesFailed(Exception error) {
                activity.runOnUiThread(() -> {
                    isSubtitleFetchInProgress = false;
                    if (pendingStreamResult != null) {
                        playPendingStreamWithSubs();
                    }
                });
            }
        };

        // Any item type other than "movie", null included, is fetched as a show with season and
        // episode.
        if ("movie".equals(itemType)) {
            subtitleFetcher.fetchMovieSubtitles(
                    title, tmdbId, imdbId, null, def.getName(), year, subCallback);
        } else {
            subtitleFetcher.fetchShowSubtitles(
                    title, tmdbId, season, episode, imdbId, null,
                    def.getName(), year, subCallback);
        }
    }

    // =====================================================================
    //  PLAY HELPERS
    // =====================================================================

    final void playPendingStreamWithSubs() {
        // A no-op when nothing is parked, so a second subtitle callback or an early call does
        // nothing.
        if (pendingStreamResult == null) return;

        callback.onPlaySource(pendingStreamResult.getUrl(),
                pendingStreamResult.getReferer(), pendingStreamResult.getUserAgent(),
                cachedSubtitles);
        // Cleared after delivery, so each extraction result is played at most once.
        pendingStreamResult = null;
    }

    /**
     * Guards the index but assumes mediaUrls is set. setupLiveHls returns before any play when the
     * list is missing.
     */
    private void playLiveUrl(int index) {
        if (index < 0 || index >= mediaUrls.size()) return;
        String url = mediaUrls.get(index);
        // Live HLS: no subtitles needed, play directly
        callback.onPlaySource(url, referer, userAgent, null);
    }

    // =====================================================================
    //  SERVER SELECTION & FALLBACK
    // =====================================================================

    public void showServerSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialogTheme);
        builder.setTitle(activity.getString(R.string.player_server_selection_title));
        // Pre-checks the active server. A missing list returns without showing the dialog.
        final int active = currentSourceIndex;

        if (isLiveHls) {
            if (mediaUrls == null) return;
            String[] names = new String[mediaUrls.size()];
            for (int i = 0; i < mediaUrls.size(); i++)
                names[i] = getLiveServerName(i);
            builder.setSingleChoiceItems(names, active, (dialog, which) -> handleServerSelection(dialog, which));
        } else {
            if (streamSources == null) return;
            String[] names = new String[streamSources.size()];
            for (int i = 0; i < streamSources.size(); i++)
                names[i] = getVodServerName(i);
            builder.setSingleChoiceItems(names, active, (dialog, which) -> handleServerSelection(dialog, which));
        }
        builder.create().show();
    }

    private void handleServerSelection(DialogInterface dialog, int which) {
        // Signals the switch first, then moves currentSourceIndex before starting work. Extraction
        // callbacks compare their index with it, so an earlier server's late result will not play.
        callback.onServerSwitching();
        currentSourceIndex = which;

        if (isLiveHls) {
            callback.onServerNameChanged(getLiveServerName(which));
            playLiveUrl(which);
        } else if (isLazyDramaVod) {
            callback.onServerNameChanged(getVodServerName(which));
            StreamSource src = streamSources.get(which);
            if (src.getState() == StreamSource.ExtractionState.SUCCESS) {
                callback.onPlaySource(src.getUrl(), src.getReferer(), src.getUserAgent(), cachedSubtitles);
            } else {
                startLazyDramaExtraction(which);
            }
        } else {
            callback.onServerNameChanged(getVodServerName(which));
            StreamSource src = streamSources.get(which);
            if (src.getState() == StreamSource.ExtractionState.SUCCESS) {
                callback.onPlaySource(src.getUrl(), src.getReferer(), src.getUserAgent(), cachedSubtitles);
            } else {
                startLazyExtraction(which);
            }
        }
        // Dismissed after the switch has started, whichever branch ran.
        dialog.dismiss();
    }

    /**
     * Matches the first server whose display name equals the given name. An unknown name does
     * nothing and sends no switching callback.
     */
    public void switchServer(String name) {
        if (name == null)
            return;
        List<String> servers = getAvailableServerNames();
        for (int i = 0; i < servers.size(); i++) {
            if (name.equals(servers.get(i))) {
                callback.onServerSwitching();
                currentSourceIndex = i;
                if (isLiveHls) {
                    callback.onServerNameChanged(getLiveServerName(i));
                    playLiveUrl(i);
                } else {
                    callback.onServerNameChanged(getVodServerName(i));
                    StreamSource src = streamSources.get(i);
                    Objects.toString(src.getState());
                    // HDbox: reset state and retry with current title/year.
                    if ("HDbox".equals(src.getDisplayName())) {
                        src.setState(StreamSource.ExtractionState.IDLE);
                        src.setUrl(null);
                        startLazyExtraction(i);
                    } else if (src.getState() == StreamSource.ExtractionState.SUCCESS) {
                        callback.onPlaySource(src.getUrl(), src.getReferer(), src.getUserAgent(), cachedSubtitles);
                    } else if (isLazyDramaVod) {
                        startLazyDramaExtraction(i);
                    } else {
                        startLazyExtraction(i);
                    }
                }
                return;
            }
        }
    }

    /**
     * Fallback: tries the next available source when current fails.
     *
     * @return true if another source is available, false if exhausted.
     */
    public boolean tryNextSource() {
        // Live mode wraps around, so fallback never reports exhaustion: with 3 URLs, index 2 moves
        // to 0 and returns true.
        if (isLiveHls) {
            if (mediaUrls == null || mediaUrls.isEmpty()) return false;
            currentSourceIndex = (currentSourceIndex + 1) % mediaUrls.size();
            callback.onServerNameChanged(getLiveServerName(currentSourceIndex));
            playLiveUrl(currentSourceIndex);
            return true;
        }

        if (isLazyDramaVod) {
            // Drama and extractor modes stop at the last server. With 4 sources, index 3 returns
            // false and the index is not changed.
            if (streamSources == null || currentSourceIndex >= streamSources.size() - 1) return false;
            currentSourceIndex++;
            callback.onServerNameChanged(getVodServerName(currentSourceIndex));
            startLazyDramaExtraction(currentSourceIndex);
            return true;
        }

        if (streamSources == null || currentSourceIndex >= streamSources.size() - 1)
            return false;

        currentSourceIndex++;
        callback.onServerNameChanged(getVodServerName(currentSourceIndex));
        StreamSource next = streamSources.get(currentSourceIndex);
        // A server already resolved in the background plays immediately with cached subtitles.
        // Otherwise it is extracted, subject to the isExtracting guard.
        if (next.getState() == StreamSource.ExtractionState.SUCCESS) {
            callback.onPlaySource(next.getUrl(), next.getReferer(), next.getUserAgent(), cachedSubtitles);
        } else {
            startLazyExtraction(currentSourceIndex);
        }
        return true;
    }

    // =====================================================================
    //  SERVER NAME GETTERS
    // =====================================================================

    public List<String> getAvailableServerNames() {
        // The order matches the source indexes, which switchServer uses to turn a matched name
        // back into currentSourceIndex.
        List<String> names = new ArrayList<>();
        if (isLiveHls) {
            if (mediaUrls != null) {
                for (int i = 0; i < mediaUrls.size(); i++)
                    names.add(getLiveServerName(i));
            }
        } else {
            if (streamSources != null) {
                for (int i = 0; i < streamSources.size(); i++)
                    names.add(getVodServerName(i));
            }
        }
        return names;
    }

    public String getCurrentServerName() {
        // Reads only streamSources, which setupLiveHls does not populate.
        if (streamSources != null && currentSourceIndex >= 0
                && currentSourceIndex < streamSources.size()) {
            return streamSources.get(currentSourceIndex).getDisplayName();
        }
        return null;
    }

    public StreamSource getCurrentStreamSource() {
        if (streamSources != null && currentSourceIndex >= 0
                && currentSourceIndex < streamSources.size()) {
            return streamSources.get(currentSourceIndex);
        }
        return null;
    }

    public boolean isCurrentServerMovieBox() {
        // True only when the active server's display name is exactly "HDbox".
        return streamSources != null && currentSourceIndex >= 0
                && currentSourceIndex < streamSources.size()
                && "HDbox".equals(
                        streamSources.get(currentSourceIndex).getDisplayName());
    }

    // =====================================================================
    //  ENRICHED METADATA UPDATES
    // =====================================================================

    public void updateImdbId(String imdbId) {
        // Only stores the ID. The waiting subtitle fetch starts when notifyVodInfoLoaded is
        // called.
        if (imdbId == null || imdbId.isEmpty()) return;
        this.imdbId = imdbId;
    }

    public void updateTitle(String title) {
        // Placeholders are ignored. A restart happens only when the title goes from unset to set
        // and the active HDbox server has not yet succeeded; later title changes are only stored.
        if (title == null || title.isEmpty() || title.equalsIgnoreCase("Loading...")) return;
        boolean wasUnset = this.title == null || this.title.isEmpty() || this.title.equalsIgnoreCase("Loading...");
        this.title = title;
        
        // If we were waiting for info (HDbox active but missing title), restart
        if (wasUnset && streamSources != null && currentSourceIndex >= 0
                && currentSourceIndex < streamSources.size()) {
            StreamSource currentSrc = streamSources.get(currentSourceIndex);
            if ("HDbox".equals(currentSrc.getDisplayName())
                    && currentSrc.getState() != StreamSource.ExtractionState.SUCCESS) {
                // Clearing the flag lets startLazyExtraction get past its one-at-a-time guard even
                // if another server's extraction has not reported back.
                isExtracting = false; // Force restart
                startLazyExtraction(currentSourceIndex);
            }
        }
    }

    public void updateYear(String year) {
        if (year == null || year.isEmpty()) return;
        // The stored year counts as unset when it is null, empty or the literal text "null". Only
        // that change to a set year restarts a waiting HDbox server.
        boolean wasUnset = this.year == null || this.year.isEmpty() || this.year.equals("null");
        this.year = year;

        // Same as above for year
        if (wasUnset && streamSources != null && currentSourceIndex >= 0
                && currentSourceIndex < streamSources.size()) {
            StreamSource currentSrc = streamSources.get(currentSourceIndex);
            if ("HDbox".equals(currentSrc.getDisplayName())
                    && currentSrc.getState() != StreamSource.ExtractionState.SUCCESS) {
                isExtracting = false; // Force restart
                startLazyExtraction(currentSourceIndex);
            }
        }
    }

    public List<SubtitleInfo> getCachedSubtitles() {
        return cachedSubtitles;
    }

    public SubtitleFetcher getSubtitleFetcher() {
        return subtitleFetcher;
    }

    /**
     * Replaces the active title and restarts extraction on the current server.
     */
    public void playMovieBoxDub(String hdboxTitle) {
        // startLazyExtraction has no SUCCESS check, so this re-searches the active server under
        // the new title even if it is already playing. It is dropped if another extraction holds
        // isExtracting.
        this.title = hdboxTitle;
        callback.onServerSwitching();
        startLazyExtraction(currentSourceIndex);
    }

    /**
     * Cleans up resources.
     */
    public void cleanup() {
        // Destroys the extraction coordinator and the drama extractor. The subtitle fetcher is not
        // torn down here.
        if (extractionCoordinator != null) {
            extractionCoordinator.destroyAll();
        }
        if (dramaStreamExtractor != null) {
            dramaStreamExtractor.destroy();
        }
    }
}
