/*
 * Holds one channel's display data, request values, key pair and stream addresses as a mutable
 * bean. Callers fill it through the setters in any order and read it back through the getters,
 * with no checks or defaults in between. Both lists are kept by reference, so a list passed to
 * setSources or setUrls stays shared with the caller.
 */
package com.norrotec.rplayer.models;

import java.util.List;

/**
 * A live TV or radio channel, built from the channel payload, from an M3U playlist or from the
 * player's intent extras. Every field is null (false) until it is set.
 */
public class Channel {
    private String name;
    private String logo;
    private String group;
    /**
     * SportsPlayerLauncher passes this one value as both the FilterTag and CategoryName extras of
     * the player.
     */
    private String category;
    /**
     * SportsPlayerLauncher matches it with exact, case-sensitive equals against a match's
     * mappedChannels entries and passes it on as the player's ChannelId extra.
     */
    private String customId;
    /**
     * These three go unchanged to the player as the UserAgent, Referer and ChannelOrigin extras; a
     * null is passed as null.
     */
    private String userAgent;
    private String referer;
    private String origin;
    private String network;
    private String networkLogo;
    /**
     * Read together: the pair goes to the player as the ClearKeyId and ClearKeyVal extras.
     */
    private String clearKeyId;
    private String clearKeyVal;
    private boolean hidden;
    private boolean radio;
    /**
     * Sent to the player as the isChannelAdult extra.
     */
    private boolean adult;

    /**
     * Labelled stream URLs. When present they take precedence over urls.
     */
    private List<Source> sources;

    /**
     * Plain stream URLs, in the same order as sources when both are filled.
     */
    private List<String> urls;

    /**
     * SportsPlayerLauncher copies each source's URL and label, in list order, into two parallel
     * lists, so index i of one list matches index i of the other.
     */
    public static class Source {
        private String label;
        private String url;

        /**
         * Leaves both the label and the URL null until the setters fill them.
         */
        public Source() {
        }

        public Source(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getLabel() { return label; }
        public String getUrl() { return url; }

        public void setLabel(String label) { this.label = label; }
        public void setUrl(String url) { this.url = url; }
    }

    public String getName() { return name; }
    public String getLogo() { return logo; }
    public String getGroup() { return group; }
    public String getCategory() { return category; }
    public String getCustomId() { return customId; }
    public String getUserAgent() { return userAgent; }
    public String getReferer() { return referer; }
    public String getOrigin() { return origin; }
    public String getNetwork() { return network; }
    public String getNetworkLogo() { return networkLogo; }
    public String getClearKeyId() { return clearKeyId; }
    public String getClearKeyVal() { return clearKeyVal; }
    public boolean isAdult() { return adult; }
    public List<Source> getSources() { return sources; }
    public List<String> getUrls() { return urls; }

    public void setName(String name) { this.name = name; }
    public void setLogo(String logo) { this.logo = logo; }
    public void setGroup(String group) { this.group = group; }
    public void setCategory(String category) { this.category = category; }
    public void setCustomId(String customId) { this.customId = customId; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public void setReferer(String referer) { this.referer = referer; }
    public void setOrigin(String origin) { this.origin = origin; }
    public void setNetwork(String network) { this.network = network; }
    public void setNetworkLogo(String networkLogo) { this.networkLogo = networkLogo; }
    public void setClearKeyId(String clearKeyId) { this.clearKeyId = clearKeyId; }
    public void setClearKeyVal(String clearKeyVal) { this.clearKeyVal = clearKeyVal; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public void setRadio(boolean radio) { this.radio = radio; }
    public void setAdult(boolean adult) { this.adult = adult; }
    public void setSources(List<Source> sources) { this.sources = sources; }
    public void setUrls(List<String> urls) { this.urls = urls; }
}
