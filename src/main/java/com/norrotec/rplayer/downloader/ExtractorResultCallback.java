package com.norrotec.rplayer.downloader;

import android.webkit.CookieManager;

import com.norrotec.rplayer.extractors.ExtractionCoordinator;
import com.norrotec.rplayer.extractors.HDboxExtractor;
import com.norrotec.rplayer.models.HlsQuality;
import com.norrotec.rplayer.models.StreamSource;

import java.util.ArrayList;

/**
 * Receives the chosen server's extraction for the download dialog. A found stream goes on to the
 * playlist step (HDbox's own qualities skip it); a failure moves on to the next server of the list,
 * and the error page shows once no server is left.
 */
class ExtractorResultCallback implements ExtractionCoordinator.Callback {
    final DownloadHelper downloadHelper;
    final String serverName;
    final String title;
    final String artworkUrl;
    final String tmdbId;
    final String imdbId;
    final String season;
    final String episode;
    final String duration;
    final String videoType;

    ExtractorResultCallback(DownloadHelper helper, String serverName, String title, String artworkUrl,
            String tmdbId, String imdbId, String season, String episode, String duration, String videoType) {
        this.downloadHelper = helper;
        this.serverName = serverName;
        this.title = title;
        this.artworkUrl = artworkUrl;
        this.tmdbId = tmdbId;
        this.imdbId = imdbId;
        this.season = season;
        this.episode = episode;
        this.duration = duration;
        this.videoType = videoType;
    }

    @Override
    public void onExtractionComplete(StreamSource source) {
        DownloadHelper helper = downloadHelper;
        helper.extractorSubtitlesResult = new ArrayList<>();

        // HDbox hands over its qualities itself, so no playlist is read.
        if ("HDbox".equals(serverName) && !HDboxExtractor.availableQualities.isEmpty()) {
            helper.fetchedQualities = new ArrayList<>();
            for (HDboxExtractor.StreamQuality sq : HDboxExtractor.availableQualities) {
                helper.fetchedQualities.add(new HlsQuality(sq.resolution, 0, sq.url));
            }
            // Each quality is a stream of its own, so no master URL is kept: the chosen quality's
            // URL is the one downloaded.
            helper.currentMasterUrl = null;
            helper.currentReferer = source.getReferer();
            helper.currentUserAgent = source.getUserAgent();
            helper.isHlsParseDone = true;
            helper.checkAndShowOptions(title, artworkUrl, tmdbId, imdbId, season, episode, duration);
            return;
        }

        // The WebView cookie for the stream URL, else for the referer, goes with the playlist request.
        String cookie = null;
        try {
            CookieManager cm = CookieManager.getInstance();
            cookie = cm.getCookie(source.getUrl());
            if (cookie == null && source.getReferer() != null) {
                cookie = cm.getCookie(source.getReferer());
            }
        } catch (Exception ignored) {
        }
        helper.fetchHlsQualities(title, source.getUrl(), source.getReferer(), source.getUserAgent(), cookie,
                artworkUrl, tmdbId, imdbId, season, episode, duration);
    }

    @Override
    public void onExtractionError(String error) {
        downloadHelper.activity.runOnUiThread(() -> {
            if (downloadHelper.currentExtractorIndex + 1
                    < downloadHelper.extractionCoordinator.getAvailableExtractors().size()) {
                downloadHelper.currentExtractorIndex++;
                downloadHelper.attemptDownloadExtraction(title, tmdbId, imdbId, videoType, season, episode,
                        artworkUrl, duration);
            } else {
                downloadHelper.showErrorState(error);
            }
        });
    }

    @Override
    public void onProgress(String message) {
    }
}
