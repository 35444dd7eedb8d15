/*
 * Mutable holder for one channel entry: display data, request header values (referer, origin, ua),
 * a clearKeyId and clearKeyVal pair, three boolean flags and a list of labelled source URLs.
 */
package com.norrotec.rplayer.models;

import java.util.List;

public class JsonChannel {
    public String id;
    public String name;
    public String logo;
    public String epg_id;
    public String referer;
    public String origin;
    public String ua;
    public String category;
    public String network;
    public String network_logo;
    public String clearKeyId;
    public String clearKeyVal;
    public boolean isHidden;
    public boolean isAdult;
    public boolean isRadio;

    public List<JsonSource> sources;

    public static class JsonSource {
        public String label;
        public String url;
    }
}
