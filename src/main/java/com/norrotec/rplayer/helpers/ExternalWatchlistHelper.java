/*
 * Reads and writes one whole JSON string in a named file. The file lives in the app's external
 * files directory, or in its internal files directory when external storage is unavailable.
 * Loading falls back to the caller's default value when the file is missing or unreadable. Saving
 * overwrites the file and ignores any write error.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ExternalWatchlistHelper {
    public static final String LIVE_TV_FILENAME = "reezn_favorites.json";
    public static final String MOVIES_TV_FILENAME = "reezn_library.json";

    private static final String TAG = "WatchlistHelper";

    private static File getAppSpecificFile(Context context, String filename) {
        File directory = context.getExternalFilesDir(null);
        if (directory == null) {
           directory = context.getFilesDir();
         }
        return new File(directory, filename);
    }


    /**
     * key is returned both when the file does not exist and when reading throws, so callers get
     * the same default in either case. Lines are joined with their line breaks removed.
     */
    public static String loadWatchlist(Context context, String filename, String key) {
        File file = getAppSpecificFile(context, filename);

        if (!file.exists()) {
            return key;
        }

        StringBuilder json = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader br = new BufferedReader(isr)) {
            String line;
            while ((line = br.readLine()) != null) {
                json.append(line);
            }
            return json.toString();
        } catch (Exception e) {
           return key;
        }
    }
    /**
     * FileOutputStream truncates an existing file, so each save replaces the previous content
     * entirely.
     */
    public static void saveWatchlist(Context context, String filename, String json) {
        File file = getAppSpecificFile(context, filename);

        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter writer = new OutputStreamWriter(fos)) {
            writer.write(json);
        } catch (Exception e) {
        }
    }
}
