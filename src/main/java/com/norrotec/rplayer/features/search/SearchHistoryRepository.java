/*
 * Keeps the search history in SharedPreferences as one JSON string: a map from each query to its
 * title and save-time timestamp. Each write reads the whole map, changes it and stores it back,
 * and each read lists titles newest first. The class holds no history between calls; every method
 * takes a Context and goes back to the stored string.
 */
package com.norrotec.rplayer.features.search;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchHistoryRepository {

    /**
     * SharedPreferences file name; the whole history is one string under HISTORY_KEY inside it.
     */
    private static final String HISTORY_PREFS = "search_history_data";
    private static final String HISTORY_KEY = "data";
    private final Gson gson = new Gson();

    /**
     * Saves a new search query to the history. If the query already
     * exists, its timestamp is updated.
     */
    public void saveSearchQuery(Context context, String query) {
        Map<String, Map<String, String>> history = getHistoryMap(context);
        Map<String, String> newEntry = new HashMap<>(Collections.singletonMap("title", query));
        newEntry.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // Keyed by the exact query string, so saving a query again replaces its entry with a new
        // timestamp instead of adding a duplicate; case and spacing make keys different.
        history.put(query, newEntry);
        SharedPreferences prefs = context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE);
        // apply() writes in the background; later reads in the same process already see the new
        // value.
        prefs.edit().putString(HISTORY_KEY, gson.toJson(history)).apply();
    }

    /**
     * Retrieves the complete list of search history entries.
     */
    public List<String> getSearchHistory(Context context) {
        Map<String, Map<String, String>> historyData = getHistoryMap(context);
        List<Map<String, String>> sortedList = new ArrayList<>(historyData.values());
        // Sort history items by their timestamp in descending order
        Collections.sort(sortedList, (first, second) -> {
            try {
                long firstTimestamp = Long.parseLong(first.get("timestamp"));
                return Long.compare(Long.parseLong(second.get("timestamp")), firstTimestamp);
            } catch (NumberFormatException e) {
                return 0;
            }
        });

        List<String> resultList = new ArrayList<>();
        for (Map<String, String> entry : sortedList) {
            resultList.add(entry.get("title"));
        }
        return resultList;
    }

    /**
     * Deletes a single item from history by its title.
     */
    public void deleteSearchHistoryItem(Context context, String title) {
        Map<String, Map<String, String>> history = getHistoryMap(context);
        // The title is the map key because saveSearchQuery keys entries by query, so this removes
        // at most one entry.
        history.remove(title);
        SharedPreferences prefs = context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(HISTORY_KEY, gson.toJson(history)).apply();
    }

    /**
     * Clears the entire search history.
     */
    public void clearSearchHistory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE);
        // With the key gone, getHistoryMap falls back to "{}" and reads an empty history.
        prefs.edit().remove(HISTORY_KEY).apply();
    }

    // Helper to get and parse the history map from SharedPreferences
    private Map<String, Map<String, String>> getHistoryMap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(HISTORY_KEY, "{}");
        Type type = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
        Map<String, Map<String, String>> data = gson.fromJson(json, type);
        // Returns a mutable HashMap that callers may change before saving; if Gson returns null,
        // an empty map is used instead.
        return (data != null) ? new HashMap<>(data) : new HashMap<>();
    }
}
