/*
 * Holds the remote configuration as Gson maps it: the app_config object fills AppDetails and
 * tv_config fills a TvConfig.
 */
package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

public class AppConfig {
    @SerializedName("app_config")
    public AppDetails appDetails;

    @SerializedName("tv_config")
    public TvConfig tvConfig;

    public static class AppDetails {
        /**
         * Keys mix snake_case and camelCase, so each SerializedName must match the JSON spelling
         * exactly; a missing key leaves its field at the Java default.
         */
        @SerializedName("app_version")
        public String appVersion;

        @SerializedName("app_changelog")
        public String appChangelog;

        @SerializedName("is_force_update")
        public boolean isForceUpdate;

        @SerializedName("update_url")
        public String updateUrl;

        @SerializedName("proDbUrl")
        public String proDbUrl;

        @SerializedName("menuposter_url")
        public String menuposterUrl;

        @SerializedName("menuposter_click_url")
        public String menuposterClickUrl;

        @SerializedName("friendlyLogoUrl")
        public String friendlyLogoUrl;

        @SerializedName("adsConfigUrl")
        public String adsConfigUrl;

        /**
         * The ad network the player's live-TV interstitial uses; "none" turns it off.
         */
        @SerializedName("activeAdNetwork")
        public String activeAdNetwork;
    }

    /**
     * HomeCard has no SerializedName annotations, so Gson matches its fields by the keys name and
     * background.
     */
    public static class HomeCard {
        public String name;
        public String background;
    }
}
