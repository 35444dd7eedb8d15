/*
 * Stores custom playlists as one JSON array in private shared preferences. Every save or delete
 * reads the whole list, changes it and writes it back with apply, which updates memory at once and
 * writes to disk asynchronously.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.models.CustomPlaylist;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CustomPlaylistHelper {

	private static final String PREF_NAME = "custom_playlists_prefs";
	private static final String KEY_PLAYLISTS = "saved_playlists";

	public static List<CustomPlaylist> getSavedPlaylists(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// When nothing has been stored yet, the default "[]" gives an empty list.
		String jsonString = prefs.getString(KEY_PLAYLISTS, "[]");

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<CustomPlaylist>>(){}.getType();
		return gson.fromJson(jsonString, listType);
	}

	public static void savePlaylist(Context context, CustomPlaylist newPlaylist) {
		List<CustomPlaylist> savedPlaylists = getSavedPlaylists(context);
		// There is no check for an existing id, so saving the same playlist twice stores two
		// entries.
		savedPlaylists.add(newPlaylist);

		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		Gson gson = new Gson();
		String jsonString = gson.toJson(savedPlaylists);

		editor.putString(KEY_PLAYLISTS, jsonString);
		editor.apply();
	}

	public static void deletePlaylist(Context context, String playlistId) {
		List<CustomPlaylist> savedPlaylists = getSavedPlaylists(context);
		if (savedPlaylists == null) return;

		// Only the first playlist with a matching id is removed, and the list is rewritten even
		// when none matched.
		for (int i = 0; i < savedPlaylists.size(); i++) {
			if (savedPlaylists.get(i).id.equals(playlistId)) {
				savedPlaylists.remove(i);
				break;
			}
		}

		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		Gson gson = new Gson();
		String jsonString = gson.toJson(savedPlaylists);

		editor.putString(KEY_PLAYLISTS, jsonString);
		editor.apply();
	}
}
