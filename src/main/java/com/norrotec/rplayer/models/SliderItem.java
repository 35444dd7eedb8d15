package com.norrotec.rplayer.models;

import java.util.ArrayList;

/**
 * One slide of a home slider: a TMDB title (type "movie" or "tv") or a sports match (type
 * "sport"). id is the TMDB id or the match id, as a string.
 */
public class SliderItem {
    private final String imageUrl;
    private final String title;
    private final String id;
    private final String type;
    private ArrayList<String> channels;

    public SliderItem(String imageUrl, String title, String id, String type) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.id = id;
        this.type = type;
    }

    /**
     * A match slide. The slider shows only its image and title; of the match details it keeps the
     * channels, on which a tap plays the match.
     */
    public SliderItem(String imageUrl, String title, String id, String type, String league, String leagueLogo,
                      String startTime, ArrayList<String> channels, String team1Logo, String team2Logo) {
        this(imageUrl, title, id, type);
        this.channels = channels;
    }

    public String getImageUrl() { return imageUrl; }
    public String getTitle() { return title; }
    public String getId() { return id; }
    public String getType() { return type; }
    public ArrayList<String> getChannels() { return channels; }
}
