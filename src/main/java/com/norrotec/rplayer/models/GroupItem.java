package com.norrotec.rplayer.models;

/**
 * A tile of the grouping screen: a country or a network. filterValue is the group key that the
 * channel list filters by; imageUrl is a flag or network logo, or "" for none. The channel count
 * that the caller passes is not kept, as the tiles don't show it.
 */
public class GroupItem {
    private final String title;
    private final String filterValue;
    private final String imageUrl;

    public GroupItem(String title, String filterValue, String imageUrl, int channelCount) {
        this.title = title;
        this.filterValue = filterValue;
        this.imageUrl = imageUrl;
    }

    public String getTitle() { return title; }
    public String getFilterValue() { return filterValue; }
    public String getImageUrl() { return imageUrl; }
}
