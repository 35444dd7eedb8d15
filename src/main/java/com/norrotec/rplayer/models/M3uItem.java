/*
 * Holds one playlist entry's title, URL, logo and VOD flag, with empty defaults.
 */
package com.norrotec.rplayer.models;

public class M3uItem {
    public String title = "";
    public String url = "";
    public String logo = "";
    public boolean isVod = false;
}
