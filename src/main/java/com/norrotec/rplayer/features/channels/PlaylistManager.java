/*
 * Holds the app's channel catalogue as a process-wide singleton: lists of all, radio and adult
 * channels, plus a combined playlist keyed by network, origin code and custom playlist name. Loads
 * run one at a time on a single-thread executor. The server's update stamp is fetched and compared
 * with the stamp in the processed disk cache, and only when they differ, or when a refresh is
 * forced, is the full catalogue downloaded, decoded field by field through a native method,
 * grouped, saved to the cache and copied into memory. The in-memory lists are changed only through
 * runOnMain, and callbacks are posted to the main thread as CallbackNotifier codes.
 */
package com.norrotec.rplayer.features.channels;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;

import com.norrotec.rplayer.helpers.CustomPlaylistHelper;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.JsonDataHelper;
import com.norrotec.rplayer.helpers.JsonPlaylistResponse;
import com.norrotec.rplayer.helpers.M3uParserHelper;
import com.norrotec.rplayer.helpers.PlaylistCacheHelper;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.CustomPlaylist;
import com.norrotec.rplayer.models.JsonChannel;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class PlaylistManager {

    /**
     * Application context set by init, or by the first loadData that resolves one.
     * forceRefreshData and loadData fall back on it when they are given null, and invalidateCache
     * needs it to delete the disk file.
     */
    public static Context context;
    private static PlaylistManager instance;

    /**
     * Once this flag and isVerifiedUpToDate are both true, loadData reports success without
     * touching the network or the disk.
     */
    private boolean isLoaded = false;
    private boolean isVerifying = false;
    /**
     * Becomes true only after the local stamp matched the server's or a full sync succeeded.
     * Falling back to an old cache after a failed sync leaves it false, so the next loadData
     * checks the server again.
     */
    private boolean isVerifiedUpToDate = false;
    private String activeTimestamp = null;

    private final List<Channel> allChannels = new ArrayList<>();
    private final List<Channel> radioChannels = new ArrayList<>();
    private final List<Channel> adultChannels = new ArrayList<>();
    /**
     * Key order matters: networks come first (in server order, then the rest), then origin codes,
     * then custom playlists. A key already present keeps its position when it is put again.
     */
    private final Map<String, List<Channel>> combinedPlaylist = new LinkedHashMap<>();

    /**
     * With one worker thread, loads and forced refreshes never overlap and run in the order they
     * were submitted.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public interface LoadCallback {
        /**
         * The screens that call the three-argument loadData implement only the other two.
         */
        default void onUpdateStarted() {
        }

        void onSuccess();
        void onError(String error);
    }

    static {
        // Loads the native library providing the decoding functions
        System.loadLibrary("reezn");
    }

    public static native String getDynamicClientToken();

    private PlaylistManager() {
    }

    /**
     * The application context is stored rather than the one passed in, so the static field never
     * holds an activity. A null argument is ignored and leaves any earlier value.
     */
    public static void init(Context context) {
        if (context != null) {
            PlaylistManager.context = context.getApplicationContext();
        }
    }

    private static void syncFailureError(LoadCallback callback) {
        callback.onError("Unable to connect to server. Please try again later.");
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized PlaylistManager getInstance() {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Returns the live list, not a copy. Its contents change under the caller whenever a load or
     * invalidateCache reaches the main thread.
     */
    public List<Channel> getAllChannels() {
        return allChannels;
    }

    public Map<String, List<Channel>> getCombinedPlaylist() {
        return combinedPlaylist;
    }

    /**
     * Like getAllChannels, these return the live lists that every load refills.
     */
    public List<Channel> getRadioChannels() {
        return radioChannels;
    }

    public List<Channel> getAdultChannels() {
        return adultChannels;
    }

    /**
     * The groupings below are built on each call from allChannels, in its order, so adult
     * channels are never in them. Channels without a category, network or origin are left out.
     */
    public Map<String, List<Channel>> getChannelsByCategory() {
        return groupAllChannels(Channel::getCategory, false);
    }

    /**
     * Keys are lowercased origin codes, split on commas as in the combined playlist.
     */
    public Map<String, List<Channel>> getChannelsByCountry() {
        return groupAllChannels(Channel::getOrigin, true);
    }

    public Map<String, List<Channel>> getChannelsByNetwork() {
        return groupAllChannels(Channel::getNetwork, false);
    }

    /**
     * A null field counts as "". For origins, "US, uk ," splits into "us", "uk" and "", and the
     * empty token is dropped. Other fields are only trimmed, so a category of " News " files the
     * channel under "News".
     */
    private Map<String, List<Channel>> groupAllChannels(Function<Channel, String> field, boolean originCodes) {
        Map<String, List<Channel>> groups = new LinkedHashMap<>();
        for (Channel ch : allChannels) {
            String value = field.apply(ch) != null ? field.apply(ch) : "";
            for (String t : originCodes ? value.split(",") : new String[]{value}) {
                String key = originCodes ? t.trim().toLowerCase() : t.trim();
                if (!key.isEmpty()) {
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(ch);
                }
            }
        }
        return groups;
    }

    /**
     * The flags are cleared at once on the caller's thread, while the lists are cleared on the
     * main thread, posted there if the call comes from elsewhere. The file
     * processed_fast_cache.json in the cache directory is deleted only when a context has been
     * set.
     */
    public void invalidateCache() {
        isLoaded = false;
        isVerifiedUpToDate = false;
        activeTimestamp = null;
        runOnMain(() -> {
            combinedPlaylist.clear();
            allChannels.clear();
            radioChannels.clear();
            adultChannels.clear();
        });

        if (context != null) {
            File cacheFile = new File(context.getCacheDir(), "processed_fast_cache.json");
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }

    /**
     * The lists are cleared and refilled rather than replaced, so references returned earlier by
     * the getters stay valid. This happens on the main thread, where the lists are read.
     */
    private void applyCacheToMemory(PlaylistCacheHelper.ProcessedDataCache cache) {
        runOnMain(() -> {
            allChannels.clear();
            allChannels.addAll(cache.allChannels);

            radioChannels.clear();
            radioChannels.addAll(cache.radioChannels);

            adultChannels.clear();
            adultChannels.addAll(cache.adultChannels);

            combinedPlaylist.clear();
            combinedPlaylist.putAll(cache.combinedPlaylist);
        });
    }

    /**
     * Posted runnables run in the order they were posted, so a clear from invalidateCache and a
     * later refill from a load are applied in that same order.
     */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainThreadHandler.post(r);
        }
    }

    /**
     * Null or empty input returns "" without calling the native decoder, so a missing field
     * reaches the Channel setters as an empty string rather than null.
     */
    public String decodeStringIfNecessary(String encodedString) {
        if (encodedString == null || encodedString.isEmpty()) {
            return "";
        }
        return decodeNative(encodedString);
    }

    /**
     * Clearing isVerifiedUpToDate before queueing makes any loadData arriving after this go to the
     * worker as well, instead of answering from memory. Mode 1 selects forceRefreshOnIo in
     * LoadTask.
     */
    public void forceRefreshData(Context ctx, LoadCallback callback) {
        Context targetContext = (ctx != null) ? ctx.getApplicationContext() : PlaylistManager.context;
        isVerifiedUpToDate = false;
        ioExecutor.execute(new LoadTask(this, callback, targetContext, 1));
    }

    private static void missingContextError(LoadCallback callback) {
        callback.onError("Application context is missing.");
    }

    /**
     * Resolves a context from the argument's application context or the stored one. With none, it
     * posts error code 4. With data already loaded and verified, it posts success code 5.
     * Otherwise it queues a normal load (mode 0).
     */
    public void loadData(Context ctx, LoadCallback callback) {
        Context targetContext = (ctx != null) ? ctx.getApplicationContext() : PlaylistManager.context;

        if (targetContext == null) {
            if (callback != null) {
                mainThreadHandler.post(new CallbackNotifier(callback, 4));
            }
            return;
        }

        if (PlaylistManager.context == null) {
            PlaylistManager.context = targetContext;
        }

        if (isLoaded && isVerifiedUpToDate) {
            if (callback != null) {
                mainThreadHandler.post(new CallbackNotifier(callback, 5));
            }
            return;
        }

        ioExecutor.execute(new LoadTask(this, callback, targetContext, 0));
    }

    /**
     * The screens pass the master playlist address of tv_config. The catalogue always comes from
     * the app server's get_channels_db.php, so this is the plain load.
     */
    public void loadData(Context ctx, String masterUrl, LoadCallback callback) {
        loadData(ctx, callback);
    }

    /**
     * The loaded-and-verified check is repeated here because an earlier queued task may have
     * finished after loadData looked. When the stamps match, the cached data is applied and
     * success code 1 is posted.
     */
    private void loadDataOnIo(LoadCallback callback, Context appContext) {
        if (isLoaded && isVerifiedUpToDate) {
            if (callback != null) {
                mainThreadHandler.post(new CallbackNotifier(callback, 0));
            }
            return;
        }

        final String fullChannelsUrl = DomainHelper.getApiBaseUrlNative() + "get_channels_db.php";

        PlaylistCacheHelper.ProcessedDataCache localCache = PlaylistCacheHelper.getProcessedData(appContext);
        String localTimestamp = localCache != null ? localCache.lastUpdated : null;

        String remoteTimestamp = fetchLiveRemoteTimestamp(fullChannelsUrl);

        // For example, local "A" with remote "B" syncs, local "A" with a null remote (failed
        // fetch) syncs, and no cache at all syncs. Only equal non-null stamps skip the download.
        if (localTimestamp == null || !localTimestamp.equals(remoteTimestamp)) {
            if (callback != null) {
                // onUpdateStarted (code 2) is posted before the download begins, so the screen
                // hears of the update before the final success or error.
                mainThreadHandler.post(new CallbackNotifier(callback, 2));
            }
            performFullSync(appContext, fullChannelsUrl, remoteTimestamp, callback);
            return;
        }

        activeTimestamp = localTimestamp;
        applyCacheToMemory(localCache);
        isLoaded = true;
        isVerifiedUpToDate = true;

        if (callback != null) {
            mainThreadHandler.post(new CallbackNotifier(callback, 1));
        }
    }

    /**
     * Always announces an update (code 3) and downloads, whatever the stamps say. The fetched
     * stamp is only recorded together with the new cache.
     */
    private void forceRefreshOnIo(LoadCallback callback, Context appContext) {
        if (callback != null) {
            mainThreadHandler.post(new CallbackNotifier(callback, 3));
        }

        final String fullChannelsUrl = DomainHelper.getApiBaseUrlNative() + "get_channels_db.php";
        String remoteTimestamp = fetchLiveRemoteTimestamp(fullChannelsUrl);
        performFullSync(appContext, fullChannelsUrl, remoteTimestamp, callback);
    }

    /**
     * POSTs a JSON body to the catalogue endpoint and streams the reply with JsonReader. It stops
     * at the first string found at data.meta.updated, so the rest of the reply is not read. An
     * empty address, a reply other than 200, a missing field or any exception gives null.
     */
    private String fetchLiveRemoteTimestamp(String urlString) {
        if (urlString == null || urlString.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Each limit is 15 seconds: one for connecting, one for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);

            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Connection", "close");

            String jsonPayload = "{\"secret\":\"YOUR_SECRET_HERE\"}";
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // Names other than data, meta and updated are passed over with skipValue, which
                // handles values of any type.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("data".equals(name)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String dataName = reader.nextName();
                            if ("meta".equals(dataName)) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String metaName = reader.nextName();
                                    if ("updated".equals(metaName)) {
                                        // The reader is closed here because the early return skips
                                        // the close further down. The finally block still
                                        // disconnects.
                                        String updateVal = reader.nextString();
                                        reader.close();
                                        return updateVal;
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Builds the whole catalogue from the download, saves it, then applies it to memory. Any
     * exception along the way, including a payload without channels, lands in the catch block
     * below.
     */
    private void performFullSync(Context appContext, String fallbackUrl, String activeUpdateTimestamp, LoadCallback callback) {
        try {
            // Strips one trailing slash, so ".../get_channels_db.php/" becomes
            // ".../get_channels_db.php".
            String cleanUrl = fallbackUrl;
            if (cleanUrl != null && cleanUrl.endsWith("/")) {
                cleanUrl = cleanUrl.substring(0, cleanUrl.length() - 1);
            }

            JsonPlaylistResponse rootResponse = JsonDataHelper.fetchFullMasterPlaylist(cleanUrl);
            if (rootResponse == null || rootResponse.channels == null) {
                throw new Exception("Invalid remote playlist payload received.");
            }

            List<Channel> mappedChannels = new ArrayList<>();
            for (JsonChannel channelJson : rootResponse.channels) {
                // Hidden channels are dropped here, so every kept channel gets isHidden false.
                if (!channelJson.isHidden) {
                    mappedChannels.add(mapAndDecryptChannel(channelJson, decodeStringIfNecessary(channelJson.category)));
                }
            }

            Map<String, List<Channel>> netMap = new LinkedHashMap<>();
            Map<String, List<Channel>> originMap = new LinkedHashMap<>();
            List<Channel> nAll = new ArrayList<>();
            List<Channel> nRad = new ArrayList<>();
            List<Channel> nAdu = new ArrayList<>();

            for (Channel ch : mappedChannels) {
                String cat = ch.getCategory();
                // The checks ignore case. A category "Adult Radio" goes only to the adult list,
                // never to all, radio or any group. "Radio FM" goes to both all and radio.
                if (cat != null && cat.toLowerCase().contains("adult")) {
                    nAdu.add(ch);
                } else {
                    nAll.add(ch);
                    if (cat != null && cat.toLowerCase().contains("radio")) {
                        nRad.add(ch);
                    }
                    // trim is called straight on the getter results, which relies on the decoded
                    // fields being non-null.
                    String n = ch.getNetwork().trim();
                    if (!n.isEmpty()) {
                        if (!netMap.containsKey(n)) netMap.put(n, new ArrayList<>());
                        netMap.get(n).add(ch);
                    }
                    String o = ch.getOrigin().trim();
                    if (!o.isEmpty()) {
                        // An origin of "US,CA" lists the channel under both "us" and "ca".
                        String[] tokens = o.split(",");
                        for (String t : tokens) {
                            String key = t.trim().toLowerCase();
                            if (!key.isEmpty()) {
                                if (!originMap.containsKey(key)) originMap.put(key, new ArrayList<>());
                                originMap.get(key).add(ch);
                            }
                        }
                    }
                }
            }

            // Networks named in meta.networkOrder come first, in that order, after trimming; names
            // with no channels are skipped. The remaining networks follow in first-seen order. For
            // example, an order of ["B"] with networks A, B and C gives B, A, C. Countries are
            // then handled the same way with lowercased keys.
            Map<String, List<Channel>> nPlay = new LinkedHashMap<>();
            if (rootResponse.meta != null && rootResponse.meta.networkOrder != null) {
                for (String networkName : rootResponse.meta.networkOrder) {
                    String trimmedName = networkName.trim();
                    if (netMap.containsKey(trimmedName)) {
                        nPlay.put(trimmedName, netMap.get(trimmedName));
                        netMap.remove(trimmedName);
                    }
                }
            }
            for (Map.Entry<String, List<Channel>> entry : netMap.entrySet()) {
                nPlay.put(entry.getKey(), entry.getValue());
            }
            if (rootResponse.meta != null && rootResponse.meta.countryOrder != null) {
                for (String countryName : rootResponse.meta.countryOrder) {
                    String trimmedKey = countryName.trim().toLowerCase();
                    if (originMap.containsKey(trimmedKey)) {
                        // If an origin key equals a network name already in the map, its list
                        // replaces that network's list but keeps the network's position.
                        nPlay.put(trimmedKey, originMap.get(trimmedKey));
                        originMap.remove(trimmedKey);
                    }
                }
            }
            for (Map.Entry<String, List<Channel>> entry : originMap.entrySet()) {
                nPlay.put(entry.getKey(), entry.getValue());
            }

            // Each saved custom playlist is parsed from its url on every sync. A non-empty result
            // is keyed by the playlist name, replacing any group of that name, and added to the
            // all list, but never to the radio or adult lists.
            List<CustomPlaylist> customLists = CustomPlaylistHelper.getSavedPlaylists(appContext);
            if (customLists != null) {
                for (CustomPlaylist list : customLists) {
                    List<Channel> parsedCustom = M3uParserHelper.parse(list.url, list.name);
                    if (parsedCustom != null && !parsedCustom.isEmpty()) {
                        nPlay.put(list.name, parsedCustom);
                        nAll.addAll(parsedCustom);
                    }
                }
            }

            // The stamp is null when its fetch failed. The cache then stores null, and the next
            // loadData syncs again.
            activeTimestamp = activeUpdateTimestamp;

            PlaylistCacheHelper.ProcessedDataCache updatedCache = new PlaylistCacheHelper.ProcessedDataCache();
            updatedCache.lastUpdated = activeUpdateTimestamp;
            updatedCache.allChannels = nAll;
            updatedCache.radioChannels = nRad;
            updatedCache.adultChannels = nAdu;
            updatedCache.combinedPlaylist = nPlay;

            // The disk is written first, then memory. The success post (code 6) comes after the
            // posted apply, so onSuccess runs after the lists are filled.
            PlaylistCacheHelper.saveProcessedData(appContext, updatedCache);
            applyCacheToMemory(updatedCache);
            isLoaded = true;
            isVerifiedUpToDate = true;

            if (callback != null) {
                mainThreadHandler.post(new CallbackNotifier(callback, 6));
            }

        } catch (Exception e) {
            e.getMessage();

            // Only when nothing is loaded yet does a disk cache with channels stand in. That path
            // posts success (code 7) with isVerifiedUpToDate still false. Otherwise the current
            // memory is kept and error code 8 is posted.
            if (!isLoaded && appContext != null) {
                PlaylistCacheHelper.ProcessedDataCache fallbackCache = PlaylistCacheHelper.getProcessedData(appContext);
                if (fallbackCache != null && fallbackCache.allChannels != null && !fallbackCache.allChannels.isEmpty()) {
                    activeTimestamp = fallbackCache.lastUpdated;
                    applyCacheToMemory(fallbackCache);
                    isLoaded = true;

                    if (callback != null) {
                        mainThreadHandler.post(new CallbackNotifier(callback, 7));
                    }
                    return;
                }
            }

            if (callback != null) {
                mainThreadHandler.post(new CallbackNotifier(callback, 8));
            }
        }
    }

    /**
     * Every string field goes through decodeStringIfNecessary. The group gets the category decoded
     * by the caller. Each source adds a label and url pair and also its url to the url list, in
     * the same order. Null sources leave both lists empty.
     */
    private Channel mapAndDecryptChannel(JsonChannel jsonChannel, String categoryName) {
        Channel channel = new Channel();
        channel.setName(decodeStringIfNecessary(jsonChannel.name));
        channel.setLogo(decodeStringIfNecessary(jsonChannel.logo));
        channel.setGroup(categoryName);
        channel.setUserAgent(decodeStringIfNecessary(jsonChannel.ua));
        channel.setReferer(decodeStringIfNecessary(jsonChannel.referer));
        channel.setNetworkLogo(decodeStringIfNecessary(jsonChannel.network_logo));
        channel.setCustomId(decodeStringIfNecessary(jsonChannel.id));
        channel.setOrigin(decodeStringIfNecessary(jsonChannel.origin));
        channel.setNetwork(decodeStringIfNecessary(jsonChannel.network));

        channel.setHidden(jsonChannel.isHidden);
        channel.setRadio(jsonChannel.isRadio);
        channel.setAdult(jsonChannel.isAdult);
        channel.setClearKeyId(decodeStringIfNecessary(jsonChannel.clearKeyId));
        channel.setClearKeyVal(decodeStringIfNecessary(jsonChannel.clearKeyVal));
        channel.setCategory(decodeStringIfNecessary(jsonChannel.category));

        List<Channel.Source> sourcesList = new ArrayList<>();
        List<String> urlsList = new ArrayList<>();

        if (jsonChannel.sources != null) {
            for (JsonChannel.JsonSource jsonSource : jsonChannel.sources) {
                String decryptedUrl = decodeStringIfNecessary(jsonSource.url);
                sourcesList.add(new Channel.Source(decodeStringIfNecessary(jsonSource.label), decryptedUrl));
                urlsList.add(decryptedUrl);
            }
        }

        channel.setSources(sourcesList);
        channel.setUrls(urlsList);

        return channel;
    }

    private native String decodeNative(String encryptedString);

    private static class LoadTask implements Runnable {
        private final PlaylistManager manager;
        private final LoadCallback callback;
        private final Context appContext;
        private final boolean forceRefresh;

        public LoadTask(PlaylistManager manager, LoadCallback callback, Context appContext, int mode) {
            this.manager = manager;
            this.callback = callback;
            this.appContext = appContext;
            // Any mode other than 1 runs the normal verified load.
            this.forceRefresh = (mode == 1);
        }

        @Override
        public void run() {
            if (forceRefresh) {
                manager.forceRefreshOnIo(callback, appContext);
            } else {
                manager.loadDataOnIo(callback, appContext);
            }
        }
    }

    /**
     * Maps codes to callbacks: 0, 1, 5, 6 and 7 mean success, 2 and 3 update started, 4 missing
     * context and 8 sync failure. Any other code does nothing. Every place that posts one has
     * already checked that the callback is non-null.
     */
    private static class CallbackNotifier implements Runnable {
        private final LoadCallback callback;
        private final int type;

        public CallbackNotifier(LoadCallback callback, int type) {
            this.callback = callback;
            this.type = type;
        }

        @Override
        public void run() {
            switch (type) {
                case 0:
                case 1:
                case 5:
                    callback.onSuccess();
                    break;
                case 2:
                case 3:
                    callback.onUpdateStarted();
                    break;
                case 4:
                    missingContextError(callback);
                    break;
                case 6:
                case 7:
                    callback.onSuccess();
                    break;
                case 8:
                    syncFailureError(callback);
                    break;
            }
        }
    }
}
