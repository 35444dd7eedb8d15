package com.norrotec.rplayer.models;

/**
 * The fields are assigned as passed and may be null. The language code can be corrected later,
 * and the encoding is set only by sources that report one.
 */
public class SubtitleInfo {
    public String languageCode;
    public final String originalDisplayName;
    public final String url;
    public final String source;
    public String encoding;

    public SubtitleInfo(String languageCode, String originalDisplayName, String url, String source) {
        this.languageCode = languageCode;
        this.originalDisplayName = originalDisplayName;
        this.url = url;
        this.source = source;
    }
}
