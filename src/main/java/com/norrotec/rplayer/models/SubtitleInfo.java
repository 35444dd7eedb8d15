package com.norrotec.rplayer.models;

/**
 * Immutable value. The fields are assigned once and may be null, exactly as passed.
 */
public class SubtitleInfo {
    public final String languageCode;
    public final String originalDisplayName;
    public final String url;
    public final String source;

    public SubtitleInfo(String languageCode, String originalDisplayName, String url, String source) {
        this.languageCode = languageCode;
        this.originalDisplayName = originalDisplayName;
        this.url = url;
        this.source = source;
    }
}
