package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.models.JsonChannel;

import java.util.List;
import java.util.Map;

/**
 * Gson model of the "data" object of the channel payload. Fields stay null when their keys are
 * absent.
 */
public class JsonPlaylistResponse {
    public Meta meta;
    public List<JsonChannel> channels;

    /**
     * Channels grouped by category name, as the master playlist of tv_config lists them.
     */
    public Map<String, List<JsonChannel>> categories;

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
