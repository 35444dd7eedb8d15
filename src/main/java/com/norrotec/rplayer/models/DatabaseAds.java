package com.norrotec.rplayer.models;

/**
 * Custom ads from the ads configuration.
 */
public class DatabaseAds {

    /**
     * One custom ad: an image that opens clickUrl when tapped. Either field may be null.
     */
    public static class AdItem {
        public String imageUrl;
        public String clickUrl;
    }
}
