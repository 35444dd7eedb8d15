package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.norrotec.rplayer.models.Channel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Keeps the processed playlist (decoded channels already split into lists and groups) as JSON in
 * processed_fast_cache.json of the cache directory, the file PlaylistManager.invalidateCache
 * deletes.
 */
public class PlaylistCacheHelper {

    private static final String CACHE_FILENAME = "processed_fast_cache.json";

    /**
     * The processed playlist with the server's meta.updated value it was built from.
     */
    public static class ProcessedDataCache {
        public String lastUpdated;
        public List<Channel> allChannels;
        public List<Channel> radioChannels;
        public List<Channel> adultChannels;
        public Map<String, List<Channel>> combinedPlaylist;
    }

    /**
     * Returns null when there is no context, no file, or the file can't be read or parsed.
     */
    public static ProcessedDataCache getProcessedData(Context context) {
        if (context == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), CACHE_FILENAME);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            ProcessedDataCache cache = new Gson().fromJson(reader, ProcessedDataCache.class);
            if (cache == null || cache.allChannels == null || cache.radioChannels == null
                    || cache.adultChannels == null || cache.combinedPlaylist == null) {
                return null;
            }
            return cache;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the whole file. A failed write leaves no partial file behind, so the next start
     * syncs again.
     */
    public static void saveProcessedData(Context context, ProcessedDataCache cache) {
        if (context == null || cache == null) {
            return;
        }
        File file = new File(context.getCacheDir(), CACHE_FILENAME);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Gson().toJson(cache, writer);
        } catch (Exception e) {
            file.delete();
        }
    }
}
