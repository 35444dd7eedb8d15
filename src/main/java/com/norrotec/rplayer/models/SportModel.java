/*
 * Groups matches under leagues; each League starts with an empty match list, so code can add to it
 * without a null check.
 */
package com.norrotec.rplayer.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SportModel {
    public static class League {
        public String id;
        public String title;
        public String logoUrl;
        public List<Match> matches = new ArrayList<>();
    }

    /**
     * Serializable so a Match can be written whole with Java serialization, which also needs
     * mappedChannels to hold a serializable list such as ArrayList.
     */
    public static class Match implements Serializable {
        public String id;
        public String url;
        public String homeName;
        public String awayName;
        public String homeImg;
        public String awayImg;
        public String matchTime;
        public String result;
        public String status;
        /** Ids of the catalogue channels that show the match. */
        public List<String> mappedChannels;
    }
}
