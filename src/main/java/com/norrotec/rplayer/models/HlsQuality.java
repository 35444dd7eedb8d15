/*
 * Immutable record of one HLS variant; toString returns only the label, so lists that print the
 * object show that text.
 */
package com.norrotec.rplayer.models;

public class HlsQuality {

    public final String label;
    public final int bitrate;
    public final String playlistUrl;

    public HlsQuality(String label, int bitrate, String playlistUrl) {
        this.label = label;
        this.bitrate = bitrate;
        this.playlistUrl = playlistUrl;
    }

    @Override
    public String toString() {
        return label;
    }
}
