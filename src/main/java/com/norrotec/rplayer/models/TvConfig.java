/*
 * Holds a TV configuration that Gson fills from JSON through the @SerializedName keys: a list of
 * categories, each with a title key, topic domain, topic type and playlist URL, plus one URL for
 * all channels.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TvConfig {
    @SerializedName("categories")
    public List<CategoryConfig> categories;

    /**
     * The JSON key differs from the field name, so renaming this field leaves the JSON format
     * unchanged.
     */
    @SerializedName("indexChannelsUrl")
    public String allChannelsUrl;

    public static class CategoryConfig {
        @SerializedName("titleKey")
        public String titleKey;

        @SerializedName("topicDomain")
        public String topicDomain;

        @SerializedName("topicType")
        public String topicType;

        @SerializedName("m3uUrl")
        public String m3uUrl;

        /**
         * Stores the arguments as given, null included.
         */
        public CategoryConfig(String titleKey, String topicDomain, String topicType, String m3uUrl) {
            this.titleKey = titleKey;
            this.topicDomain = topicDomain;
            this.topicType = topicType;
            this.m3uUrl = m3uUrl;
        }
    }
}
