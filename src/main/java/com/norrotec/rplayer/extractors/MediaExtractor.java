package com.norrotec.rplayer.extractors;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.List;

public interface MediaExtractor {
    // Callback to return the result of extraction.

    public interface Callback {
        // Called when extraction succeeds with subtitles; by default the subtitles
        // are dropped and the three-argument variant is called.
        default void onSuccess(String streamUrl, String referer, String userAgent, List<SubtitleInfo> subtitles) {
            onSuccess(streamUrl, referer, userAgent);
        }

        // Called when extraction fails with a reason.
        void onFailure(String error);

        // Called when extraction succeeds, returning stream, referer and user agent.
        void onSuccess(String streamUrl, String referer, String userAgent);
    }

    /**
     * Starts the extraction process for a given media item.
     * 
     * @param tmdbId   The TMDB ID of the movie or show.
     * @param type     "movie" or "tv"
     * @param year     Release year, used by extractors that search by title.
     * @param callback Callback to receive the result.
     */
    void extract(String tmdbId, String type, String season, String episode, String year, Callback callback);

    // Clean up resources used by the extractor.
    void destroy();

    // Returns the name of the extractor.
    String getName();
}
