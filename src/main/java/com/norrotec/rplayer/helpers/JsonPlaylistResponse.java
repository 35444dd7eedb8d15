package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.models.JsonChannel;

import java.util.List;

/**
 * Gson model of the "data" object of the channel payload. Fields stay null when their keys are
 * absent.
 */
public class JsonPlaylistResponse {
    public Meta meta;
    public List<JsonChannel> channels;

    public static class Meta {
        /**
         * Network names in the order their groups are listed.
         */
        public List<String> networkOrder;

        /**
         * Country codes in the order their groups are listed, after the networks.
         */
        public List<String> countryOrder;
    }
}
