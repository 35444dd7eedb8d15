package com.norrotec.rplayer.models;

/**
 * Holds the TMDB API key. The real key is not part of the sources; put your own key here.
 */
public final class Keys {

    private Keys() {
    }

    public static String apiKey() {
        return "YOUR_TMDB_API_KEY";
    }
}
