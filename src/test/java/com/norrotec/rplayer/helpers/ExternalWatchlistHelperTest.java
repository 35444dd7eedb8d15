package com.norrotec.rplayer.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExternalWatchlistHelperTest {

    @Test
    public void favouritesAndMyListEntriesAreAddedAndRemovedInTheirFiles() {
        Context context = RuntimeEnvironment.getApplication();
        String favourites = ExternalWatchlistHelper.LIVE_TV_FILENAME;
        String library = ExternalWatchlistHelper.MOVIES_TV_FILENAME;
        assertEquals("{}", ExternalWatchlistHelper.loadWatchlist(context, favourites, "{}"));

        // A favourite channel is keyed by its title, a My List entry is one object of an array.
        Map<String, Map<String, String>> channels = new LinkedHashMap<>();
        channels.put("Radio Meridian", Map.of("channelId", "radio-meridian", "categoryName", "Radio"));
        ExternalWatchlistHelper.saveWatchlist(context, favourites, new Gson().toJson(channels));
        ExternalWatchlistHelper.saveWatchlist(context, library, "[{\"id\":\"11\",\"type\":\"movie\"},{\"id\":\"7\",\"type\":\"tv\"}]");
        assertTrue(new File(context.getExternalFilesDir(null), "reezn_favorites.json").exists());
        assertTrue(new File(context.getExternalFilesDir(null), "reezn_library.json").exists());

        Map<String, Map<String, String>> savedChannels = new Gson().fromJson(
                ExternalWatchlistHelper.loadWatchlist(context, favourites, "{}"),
                new TypeToken<Map<String, Map<String, String>>>() {}.getType());
        assertEquals("radio-meridian", savedChannels.get("Radio Meridian").get("channelId"));
        savedChannels.remove("Radio Meridian");
        ExternalWatchlistHelper.saveWatchlist(context, favourites, new Gson().toJson(savedChannels));
        assertEquals("{}", ExternalWatchlistHelper.loadWatchlist(context, favourites, "[]"));

        List<Map<String, String>> savedTitles = new Gson().fromJson(
                ExternalWatchlistHelper.loadWatchlist(context, library, "[]"),
                new TypeToken<List<Map<String, String>>>() {}.getType());
        savedTitles.removeIf(item -> "11".equals(item.get("id")));
        ExternalWatchlistHelper.saveWatchlist(context, library, new Gson().toJson(savedTitles));
        assertEquals("[{\"id\":\"7\",\"type\":\"tv\"}]", ExternalWatchlistHelper.loadWatchlist(context, library, "[]"));
    }
}
