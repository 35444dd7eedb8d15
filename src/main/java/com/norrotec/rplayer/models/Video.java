package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a TMDB videos list. For site "YouTube" the key is the YouTube video id.
 */
public class Video {
    @SerializedName("key")
    private String key;

    @SerializedName("site")
    private String site;

    /**
     * For example "Trailer", "Teaser" or "Featurette".
     */
    @SerializedName("type")
    private String type;

    public String getKey() { return key; }
    public String getSite() { return site; }
    public String getType() { return type; }
}
