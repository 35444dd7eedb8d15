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

    // Match details, null for TMDB titles.
    private final String league;
    private final String leagueLogo;
    private final String startTime;
    private final ArrayList<String> channels;
    private final String team1Logo;
    private final String team2Logo;

    public SliderItem(String imageUrl, String title, String id, String type) {
        this(imageUrl, title, id, type, null, null, null, null, null, null);
    }

    public SliderItem(String imageUrl, String title, String id, String type, String league, String leagueLogo,
                      String startTime, ArrayList<String> channels, String team1Logo, String team2Logo) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.id = id;
        this.type = type;
        this.league = league;
        this.leagueLogo = leagueLogo;
        this.startTime = startTime;
        this.channels = channels;
        this.team1Logo = team1Logo;
        this.team2Logo = team2Logo;
    }

    public String getImageUrl() { return imageUrl; }
    public String getTitle() { return title; }
    public String getId() { return id; }
    public String getType() { return type; }
}
