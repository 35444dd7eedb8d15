package com.norrotec.rplayer.models;

/**
 * A user-added M3U playlist, stored as JSON by CustomPlaylistHelper. url is either a remote URL
 * or a "file://" path to an imported copy.
 */
public class CustomPlaylist {
    public String id;
    public String name;
    public String url;

    public CustomPlaylist(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }
}
