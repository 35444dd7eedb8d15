package com.norrotec.rplayer.models;

/**
 * A tile of the grouping screen: a country or a network. filterValue is the group key that the
 * channel list filters by; imageUrl is a flag or network logo, or "" for none.
 */
public class GroupItem {
    private final String title;
    private final String filterValue;
    private final String imageUrl;
    private final int channelCount;

    public GroupItem(String title, String filterValue, String imageUrl, int channelCount) {
        this.title = title;
        this.filterValue = filterValue;
        this.imageUrl = imageUrl;
        this.channelCount = channelCount;
    }

    public String getTitle() { return title; }
    public String getFilterValue() { return filterValue; }
    public String getImageUrl() { return imageUrl; }
}
