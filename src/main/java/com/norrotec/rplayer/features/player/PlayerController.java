/*
 * Drives the one ExoPlayer of the player screen. play and playOffline each build a
 * MediaSource.Factory and a MediaItem and hand both to start, which keeps them so that
 * loadManualSubtitles can rebuild the item with subtitle files and prepare it again at the same
 * position. A Player.Listener feeds state back: ready resets the failure count and hides loading,
 * while every error goes to onSourceFailed, which asks PlayerServerHelper for the next source. A
 * main-thread Handler repeats progress updates while playing, and an AtomicLong shared with the
 * wrapped text renderers shifts subtitles on the playback thread. After release the player cannot
 * be used again.
 */
package com.norrotec.rplayer.features.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.FileTypes;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.MediaClock;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.RendererConfiguration;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadUtil;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the ExoPlayer of the player screen: builds the media source for a stream (request headers,
 * ClearKey keys, side-loaded subtitles) or for a finished download, applies quality, audio,
 * subtitle and speed choices, and moves to the next server when a stream fails.
 */
public class PlayerController {

    /**
     * While playing, the time shown in the UI is refreshed twice a second.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final ReeznPlayer activity;
    private final PlayerUiController ui;
    private final PlayerServerHelper serverHelper;
    private final ExoPlayer player;
    /**
     * Bound to the main looper, so progress updates and subtitle results posted from the executor
     * reach the player and views on the main thread, where the player is used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read by the text renderer on the playback thread, so it is atomic.
     */
    private final AtomicLong subtitleOffsetUs = new AtomicLong(0);
    /**
     * Kept as one instance so that removeCallbacks can find and cancel a pending update; a new
     * method reference each time would not match the posted one.
     */
    private final Runnable progressUpdater = this::updateProgress;
    /**
     * Fetches side-loaded subtitle files one request at a time, so the last choice is applied last.
     */
    private final ExecutorService subtitleExecutor = Executors.newSingleThreadExecutor();

    /**
     * Stored by start together with currentItem, so loadManualSubtitles can rebuild the source the
     * same way, with the same headers and DRM.
     */
    private MediaSource.Factory mediaSourceFactory;
    /**
     * Null before the first start and again after release; loadManualSubtitles and its posted task
     * both check it.
     */
    private MediaItem currentItem;
    /**
     * Streams that failed in a row; reset once one plays or the user switches.
     */
    private int failedAttempts = 0;
    /**
     * Set in onPause and cleared in onResume. The OR keeps an earlier true when onPause runs twice
     * without an onResume in between.
     */
    private boolean resumeOnStart = false;

    public PlayerController(ReeznPlayer activity, PlayerUiController ui, PlayerServerHelper serverHelper,
                            PlayerGestureHelper gestureHelper) {
        this.activity = activity;
        this.ui = ui;
        this.serverHelper = serverHelper;

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity) {
            @Override
            protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper,
                                              int extensionRendererMode, ArrayList<Renderer> out) {
                // The size before the call marks where super starts appending, so only the text
                // renderers it adds get wrapped and earlier renderers in the list stay as they
                // are.
                int first = out.size();
                super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out);
                // Subtitle renderers see the playback clock moved by the user's offset.
                for (int i = first; i < out.size(); i++) {
                    // Every wrapper reads the same AtomicLong, so one applySubtitleOffset call
                    // moves all text renderers at once.
                    out.set(i, new OffsetTextRenderer(out.get(i), subtitleOffsetUs));
                }
            }
        };
        player = new ExoPlayer.Builder(activity, renderersFactory)
                .setTrackSelector(new DefaultTrackSelector(activity))
                .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                ui.updatePlayPauseIcon(isPlaying);
                // Removing before posting keeps a single update loop running; when playback stops,
                // the loop stays cancelled.
                handler.removeCallbacks(progressUpdater);
                if (isPlaying) handler.post(progressUpdater);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    // A stream that reaches ready counts as working, so a later failure starts a
                    // full round through the servers again.
                    failedAttempts = 0;
                    ui.hideLoading();
                    // Refreshes at once so that the duration, unknown until ready, shows even when
                    // the player is paused.
                    updateProgress();
                } else if (playbackState == Player.STATE_BUFFERING) {
                    ui.showLoading(true);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Every playback error, whatever its cause, is treated as a failed stream and
                // moves on to the next server.
                onSourceFailed();
            }
        });
        ui.playerView.setPlayer(player);
        // The gesture helper is optional; without one the player still works, with no gesture
        // control.
        if (gestureHelper != null) gestureHelper.setPlayer(player);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Plays a stream. The referer and user agent go with every request of it; the ClearKey pair
     * (hex key id and key) makes the stream play through the ClearKey DRM.
     */
    public void play(String url, String referer, String userAgent, List<SubtitleInfo> subtitles,
                     boolean isLive, long startPositionMs, String clearKeyId, String clearKeyValue) {
        // A missing address counts as a failed server, so the next one is tried instead of
        // preparing an empty item.
        if (url == null || url.isEmpty()) {
            onSourceFailed();
            return;
        }
        ui.hideError();
        ui.showLoading(true);

        Map<String, String> headers = new HashMap<>();
        // The Referer header is added only when given and, as a default request property, goes
        // with every HTTP request of this source, including playlist and segment requests.
        if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);
        if (userAgent != null && !userAgent.isEmpty()) httpFactory.setUserAgent(userAgent);
        // DefaultDataSource opens local schemes such as file or content itself and sends network
        // addresses through httpFactory with its headers.
        DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(activity, httpFactory));

        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        // Live channels (LiveHls) and the servers' streams (StaticHls) are HLS; an address that names
        // no type of its own, like a signed playlist link, is played as HLS.
        String mediaType = activity.getIntent().getStringExtra("MediaType");
        Uri uri = Uri.parse(url);
        if ((isLive || mediaType == null || "StaticHls".equals(mediaType))
                && Util.inferContentType(uri) == C.CONTENT_TYPE_OTHER && FileTypes.inferFileTypeFromUri(uri) == FileTypes.UNKNOWN) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        // Both parts are required; when either is missing or empty, the stream plays with no DRM.
        if (clearKeyId != null && !clearKeyId.isEmpty() && clearKeyValue != null && !clearKeyValue.isEmpty()) {
            byte[] license;
            try {
                // Non-hex digits make Integer.parseInt in base64Url throw, which ends here as a
                // failed source.
                license = clearKeyResponse(clearKeyId, clearKeyValue);
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                onSourceFailed(); // Keys that are not hex can't open the stream.
                return;
            }
            // LocalMediaDrmCallback answers each key request with the same prebuilt license bytes,
            // so no license server is contacted.
            DrmSessionManager drm = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(new LocalMediaDrmCallback(license));
            // The provider returns the same manager for any item, so the item rebuilt by
            // loadManualSubtitles through the kept factory still plays with the keys.
            factory.setDrmSessionManagerProvider(mediaItem -> drm);
            item.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build());
        }
        // A live stream ignores startPositionMs and starts at the default position, which start
        // selects through C.TIME_UNSET.
        start(factory, item.build(), isLive ? C.TIME_UNSET : startPositionMs);
    }

    /**
     * Plays a finished download from the download cache, without network.
     */
    public void playOffline(DownloadRequest request, String mimeType, List<SubtitleInfo> subtitles, long startPositionMs) {
        // Reads only what the download cache holds, and writing is turned off by the null sink
        // factory.
        CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory()
                .setCache(DownloadUtil.getInstance(activity).getDownloadCache())
                // Local subtitle files are read through the upstream; nothing is written back.
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(activity))
                .setCacheWriteDataSinkFactory(null);
        // The caller's MIME type replaces the one in the request's item, so the source factory
        // picks the matching format, for example HLS for a downloaded playlist.
        MediaItem item = request.toMediaItem().buildUpon().setMimeType(mimeType).build();
        start(new DefaultMediaSourceFactory(cacheFactory), item, startPositionMs);
    }

    private void start(MediaSource.Factory factory, MediaItem item, long startPositionMs) {
        mediaSourceFactory = factory;
        currentItem = item;
        try {
            MediaSource source = factory.createMediaSource(item);
            // C.TIME_UNSET lets the player choose the default position. Any other value is a
            // position in milliseconds; for example, 90000 resumes at 1:30.
            if (startPositionMs == C.TIME_UNSET) {
                player.setMediaSource(source);
            } else {
                player.setMediaSource(source, startPositionMs);
            }
            player.prepare();
            // The player starts on its own once enough is buffered; the listener then switches the
            // icon and starts the progress loop.
            player.setPlayWhenReady(true);
        } catch (RuntimeException e) {
            // A stream type this build can't play (no factory for it) counts as a failed stream.
            onSourceFailed();
        }
    }

    /**
     * Adds the given subtitle files to the playing stream, keeping its position. Files from the
     * web are fetched first, off the main thread, and unpacked when compressed (SubDL's zip,
     * OpenSubtitles' gz), so the player reads plain text; a file that can't be fetched is left out.
     */
    public void loadManualSubtitles(List<SubtitleInfo> subtitles) {
        // Needs an earlier start. A null list does nothing, while an empty list rebuilds the item
        // with no side-loaded subtitles and so removes them.
        if (currentItem == null || mediaSourceFactory == null || subtitles == null) return;
        subtitleExecutor.execute(() -> {
            List<MediaItem.SubtitleConfiguration> configurations = new ArrayList<>();
            for (SubtitleInfo info : subtitles) {
                if (info.url == null) continue;
                String url = info.url;
                // The "http" prefix covers https too; other addresses, such as local files, are
                // used as given.
                if (url.startsWith("http")) {
                    try {
                        // The fetcher returns an address the player can read in place of the web
                        // URL, which is then used for both the Uri and the MIME type check.
                        url = serverHelper.getSubtitleFetcher().downloadAndUnzipIfNeeded(url);
                    } catch (IOException | RuntimeException e) {
                        continue;
                    }
                }
                // Each file is flagged as default; its type comes from the file extension through
                // subtitleMimeType.
                configurations.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                        .setMimeType(subtitleMimeType(url))
                        .setLanguage(info.languageCode)
                        .setLabel(info.originalDisplayName)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build());
            }
            // The player must be used from its main-thread looper, so the result is applied there
            // rather than on the executor thread.
            handler.post(() -> {
                if (currentItem == null) return; // released meanwhile
                // The position is read before the source is replaced and passed back with it, so a
                // viewer at 754000 ms stays at 12:34. playWhenReady is untouched, so a paused
                // player stays paused.
                long position = player.getCurrentPosition();
                currentItem = currentItem.buildUpon().setSubtitleConfigurations(configurations).build();
                try {
                    player.setMediaSource(mediaSourceFactory.createMediaSource(currentItem), position);
                    player.prepare();
                } catch (RuntimeException e) {
                    onSourceFailed();
                }
            });
        });
    }

    /**
     * Applies the quality label (as the quality list shows it, Auto clears the choice) and the
     * subtitle state: off disables text tracks, on selects the track of the chosen subtitle.
     */
    public void applyTrackSelection(String quality, boolean subtitlesEnabled, String subtitleName) {
        // Starts from the current parameters, so earlier settings that this call does not touch
        // are kept.
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        // Turning subtitles off disables every text track; turning them on enables text tracks
        // again.
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled);
        // Auto, or no label at all, removes any fixed video track, so the player picks the quality
        // itself again.
        if (quality == null || quality.equals(activity.getString(R.string.quality_auto))) {
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
        }
        // A video track matches when getFriendlyQualityName gives exactly the chosen label, and a
        // text track matches on its Format.label. setOverrideForType replaces the earlier override
        // of the same type, so if several tracks match, the last one wins.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                if (group.getType() == C.TRACK_TYPE_VIDEO && quality != null
                        && quality.equals(activity.getFriendlyQualityName(activity, format))) {
                    builder.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                } else if (group.getType() == C.TRACK_TYPE_TEXT && subtitlesEnabled && subtitleName != null
                        && subtitleName.equals(format.label)) {
                    builder.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                }
            }
        }
        player.setTrackSelectionParameters(builder.build());
    }

    /**
     * Shifts the subtitles: a positive offset shows them later, a negative one earlier.
     */
    public void applySubtitleOffset(Long offsetMs) {
        // Converts milliseconds to the microseconds the renderers use; 1500 ms becomes 1500000 µs,
        // and null means no shift. The text renderers pick up the value on their next render call.
        subtitleOffsetUs.set(offsetMs == null ? 0 : offsetMs * 1000);
    }

    public void setPlaybackSpeed(float speed) {
        player.setPlaybackSpeed(speed);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
        // Refreshes at once so the time bar shows the new position even while paused.
        updateProgress();
    }

    public void togglePlayPause() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            // Calling play on an ended item would leave it at the end, so it first jumps back to
            // the default position to play again.
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekToDefaultPosition();
            player.play();
        }
    }

    /**
     * Stops the current stream before another one (server, channel or episode) is resolved.
     */
    public void stopForSwitching() {
        // Resetting gives the next stream a full round through the servers.
        failedAttempts = 0;
        player.stop();
        // Clearing the items means the old item cannot be prepared again while the next address is
        // being resolved.
        player.clearMediaItems();
        ui.showLoading(true);
    }

    public void onPause() {
        resumeOnStart = resumeOnStart || player.getPlayWhenReady();
        player.pause();
    }

    public void onResume() {
        // Playback resumes only if it was meant to play when the screen was paused; the flag is
        // then cleared for the next pause.
        if (resumeOnStart) player.play();
        resumeOnStart = false;
    }

    public void release() {
        // shutdownNow stops queued subtitle fetches. currentItem is set to null before the handler
        // is cleared, so a fetch that still finishes and posts afterwards finds null and does
        // nothing.
        subtitleExecutor.shutdownNow();
        currentItem = null;
        // Drops the progress loop and any subtitle result waiting to be applied.
        handler.removeCallbacksAndMessages(null);
        player.release();
    }

    /**
     * Tries the next server once per server; when every one has failed the error is shown.
     */
    private void onSourceFailed() {
        // With three servers, the first and second failures move on to the next server and the
        // third shows the error. When no server names are known, the count is taken as 1, so the
        // first failure shows the error; it is shown too whenever tryNextSource returns false.
        failedAttempts++;
        int servers = Math.max(1, serverHelper.getAvailableServerNames().size());
        if (failedAttempts < servers && serverHelper.tryNextSource()) {
            Toast.makeText(activity, R.string.player_trying_next_server, Toast.LENGTH_SHORT).show();
        } else {
            ui.showError(activity.getString(R.string.all_servers_failed));
        }
    }

    private void updateProgress() {
        // Cancels first, so a direct call does not start a second loop beside one that is already
        // posted.
        handler.removeCallbacks(progressUpdater);
        long duration = player.getDuration();
        // An unknown duration, as with live streams or before ready, is shown as 0.
        ui.setTime(player.getCurrentPosition(), duration == C.TIME_UNSET ? 0 : duration);
        if (player.isPlaying()) handler.postDelayed(progressUpdater, PROGRESS_INTERVAL_MS);
    }

    private static String subtitleMimeType(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        String name = (path != null ? path : url).toLowerCase(Locale.ROOT);
        if (name.endsWith(".vtt")) return MimeTypes.TEXT_VTT;
        if (name.endsWith(".ass") || name.endsWith(".ssa")) return MimeTypes.TEXT_SSA;
        return MimeTypes.APPLICATION_SUBRIP;
    }

    /**
     * The ClearKey license that the DRM session asks for, built from the channel's hex key id and
     * key: {"keys":[{"kty":"oct","k":..,"kid":..}],"type":"temporary"} with base64url values.
     */
    private static byte[] clearKeyResponse(String keyIdHex, String keyHex) {
        // The key and key id go into a single-key JSON Web Key set of type "temporary", the form
        // the platform's ClearKey DRM takes as a license.
        String json = "{\"keys\":[{\"kty\":\"oct\",\"k\":\"" + base64Url(keyHex) + "\",\"kid\":\""
                + base64Url(keyIdHex) + "\"}],\"type\":\"temporary\"}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String base64Url(String hex) {
        // Dashes are removed so an id written in UUID form reads the same as plain hex.
        String clean = hex.replace("-", "").trim();
        byte[] bytes = new byte[clean.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of hex digits becomes one byte; for example, "0a1b" gives the bytes 0x0a
            // and 0x1b, which encode as "Chs".
            bytes[i] = (byte) Integer.parseInt(clean.substring(2 * i, 2 * i + 2), 16);
        }
        // Uses base64url without padding or line breaks, as JSON Web Keys expect.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * A text renderer that renders at the playback position minus the subtitle offset, so cues
     * come later for a positive offset and earlier for a negative one. Everything else is the
     * wrapped renderer's.
     */
    private static final class OffsetTextRenderer implements Renderer {
        private final Renderer delegate;
        /**
         * The subtitle shift shared with PlayerController. This field is not the offsetUs
         * parameter that enable and replaceStream receive, which they pass on unchanged.
         */
        private final AtomicLong offsetUs;

        OffsetTextRenderer(Renderer delegate, AtomicLong offsetUs) {
            this.delegate = delegate;
            this.offsetUs = offsetUs;
        }

        @Override
        public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
            // With an offset of +2 s, at position 10 s the wrapped renderer is asked for the cues
            // of 8 s, so a cue timed at 8 s appears at 10 s, two seconds later.
            delegate.render(positionUs - offsetUs.get(), elapsedRealtimeUs);
        }

        @Override public String getName() { return delegate.getName(); }
        @Override public int getTrackType() { return delegate.getTrackType(); }
        @Override public RendererCapabilities getCapabilities() { return delegate.getCapabilities(); }
        @Override public void init(int index, PlayerId playerId, Clock clock) { delegate.init(index, playerId, clock); }
        @Override public MediaClock getMediaClock() { return delegate.getMediaClock(); }
        @Override public int getState() { return delegate.getState(); }

        @Override
        public void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream, long positionUs,
                           boolean joining, boolean mayRenderStartOfStream, long startPositionUs, long offsetUs,
                           MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
            // The start position is shifted like render's, so the wrapped renderer begins reading
            // at the same shifted time it will be asked to render. The stream's own offsetUs
            // parameter is passed through as it came.
            delegate.enable(configuration, formats, stream, positionUs - this.offsetUs.get(), joining, mayRenderStartOfStream,
                    startPositionUs, offsetUs, mediaPeriodId);
        }

        @Override public void start() throws ExoPlaybackException { delegate.start(); }

        @Override
        public void replaceStream(Format[] formats, SampleStream stream, long startPositionUs, long offsetUs,
                                  MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
            // Stream timing passes through unchanged; only the positions asked of the renderer are
            // shifted.
            delegate.replaceStream(formats, stream, startPositionUs, offsetUs, mediaPeriodId);
        }

        @Override public SampleStream getStream() { return delegate.getStream(); }
        @Override public boolean hasReadStreamToEnd() { return delegate.hasReadStreamToEnd(); }
        @Override public long getReadingPositionUs() { return delegate.getReadingPositionUs(); }
        @Override public void setCurrentStreamFinal() { delegate.setCurrentStreamFinal(); }
        @Override public boolean isCurrentStreamFinal() { return delegate.isCurrentStreamFinal(); }
        @Override public void maybeThrowStreamError() throws IOException { delegate.maybeThrowStreamError(); }
        /**
         * A reset after a seek is shifted too, so the wrapped renderer's position stays consistent
         * with what render will ask for next.
         */
        @Override public void resetPosition(long positionUs) throws ExoPlaybackException { delegate.resetPosition(positionUs - offsetUs.get()); }
        @Override public void setTimeline(Timeline timeline) { delegate.setTimeline(timeline); }
        @Override public boolean isReady() { return delegate.isReady(); }
        @Override public boolean isEnded() { return delegate.isEnded(); }
        @Override public void stop() { delegate.stop(); }
        @Override public void disable() { delegate.disable(); }
        @Override public void reset() { delegate.reset(); }
        @Override public void release() { delegate.release(); }
        @Override public long getDurationToProgressUs(long positionUs, long elapsedRealtimeUs) { return delegate.getDurationToProgressUs(positionUs, elapsedRealtimeUs); }
        @Override public void setPlaybackSpeed(float current, float target) throws ExoPlaybackException { delegate.setPlaybackSpeed(current, target); }
        @Override public void enableMayRenderStartOfStream() { delegate.enableMayRenderStartOfStream(); }

        @Override
        public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
            // Messages from the player, such as output settings, go straight to the wrapped
            // renderer.
            delegate.handleMessage(messageType, message);
        }
    }
}
