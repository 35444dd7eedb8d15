/*
 * Exercises the PlaylistManager singleton against the catalogue StubServer serves: how a first
 * load splits channels into lists and groups, reuse of the processed cache after a simulated
 * restart, custom M3U playlists from a URL and a file, and the fallback when the server cannot be
 * reached. load wraps each call in a LoadCallback and returns its events in order as one string:
 * "started " for onUpdateStarted, then "loaded" or the error text. So "loaded" on its own means
 * data arrived without an update being started. newProcess clears the singleton by reflection so
 * the next getInstance builds a new manager while files on disk stay.
 */
package com.norrotec.rplayer.features.channels;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.helpers.CustomPlaylistHelper;
import com.norrotec.rplayer.helpers.PlaylistCacheHelper;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.CustomPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final StubServer server = Ui.freshCatalogue(context);

    @Test
    public void catalogueIsSyncedAndSplitIntoItsLists() {
        PlaylistManager m = PlaylistManager.getInstance();
        // "started loaded" shows a fresh fetch took place.
        assertEquals("started loaded", load(cb -> m.loadData(context, "ignored", cb)));
        assertEquals(List.of("Nova News", "Nova Sports 1", "Orbit Kids", "Orbit Cinema", "Lumen Docs", "Harbor Kitchen",
                "Radio Meridian", "Coastline FM"), names(m.getAllChannels()).subList(0, 8));
        // The first eight channels follow catalogue order, out of 31 in all.
        assertEquals(31, m.getAllChannels().size());
        assertEquals(List.of("Radio Meridian", "Coastline FM"), names(m.getRadioChannels()));
        assertEquals(List.of("Velvet Late", "After Hours"), names(m.getAdultChannels()));
        // Ordered networks, other networks, ordered countries, other countries; adult channels in none.
        assertEquals(List.of("Orbit", "Nova Media", "Lumen", "fr", "us", "gb", "ca", "de", "es"),
                new ArrayList<>(m.getCombinedPlaylist().keySet()));
        // This map keeps Nova Media first, while the combined playlist puts Orbit first, so the
        // combined map follows its own network order.
        assertEquals(List.of("Nova Media", "Orbit", "Lumen"), new ArrayList<>(m.getChannelsByNetwork().keySet()));
        assertEquals(List.of("Orbit Kids", "Orbit Cinema", "Radio Meridian"), names(m.getChannelsByCountry().get("fr")));
        assertEquals(List.of("Coastline FM"), names(m.getChannelsByCategory().get("Radio Music")));
        // The first channel has a main source and a second one labelled SD, each with its own URL.
        Channel news = m.getAllChannels().get(0);
        assertEquals(List.of(server.url("/tv/live/nova-news/index.m3u8"), server.url("/tv/live/nova-news-sd/index.m3u8")),
                news.getUrls());
        assertEquals("SD", news.getSources().get(1).getLabel());
        assertEquals("VLC/3.0.16", m.getAllChannels().get(1).getUserAgent());
    }

    @Test
    public void processedCacheIsReusedOnNextStartAndDroppedByForcedRefresh() throws Exception {
        // This first load fetches and writes the processed cache to disk.
        load(cb -> PlaylistManager.getInstance().loadData(context, cb));
        PlaylistCacheHelper.ProcessedDataCache saved = PlaylistCacheHelper.getProcessedData(context);
        // Dropping one channel from the saved cache makes a later load from it visible as 30
        // channels instead of 31.
        saved.allChannels.remove(0);
        PlaylistCacheHelper.saveProcessedData(context, saved);

        newProcess();
        PlaylistManager m = PlaylistManager.getInstance();
        // "loaded" with no "started" and 30 channels shows the new manager served the saved cache
        // without fetching.
        assertEquals("loaded", load(cb -> m.loadData(context, cb)));
        assertEquals(30, m.getAllChannels().size());
        assertEquals("loaded", load(cb -> m.loadData(context, cb)));

        // A forced refresh fetches again and overwrites the saved cache, bringing back all 31
        // channels.
        assertEquals("started loaded", load(cb -> m.forceRefreshData(context, cb)));
        assertEquals(31, m.getAllChannels().size());
        assertEquals(31, PlaylistCacheHelper.getProcessedData(context).allChannels.size());
    }

    @Test
    public void customM3uPlaylistsFromUrlAndFileAreAddedAfterTheCatalogue() throws Exception {
        String url = server.url("/tv/playlist.m3u");
        File file = new File(context.getCacheDir(), "custom_m3u_1.m3u");
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, file.toPath());
        }
        CustomPlaylistHelper.savePlaylist(context, new CustomPlaylist("1", "From URL", url));
        CustomPlaylistHelper.savePlaylist(context, new CustomPlaylist("2", "From file", "file://" + file.getAbsolutePath()));
        // Playlist "3" points at a path the server lacks, and it leaves no group behind.
        CustomPlaylistHelper.savePlaylist(context, new CustomPlaylist("3", "Gone", server.url("/tv/gone.m3u")));
        PlaylistManager m = PlaylistManager.getInstance();
        load(cb -> m.loadData(context, cb));

        List<String> keys = new ArrayList<>(m.getCombinedPlaylist().keySet());
        // Custom playlists come after the catalogue groups, keyed by their names.
        assertEquals(List.of("From URL", "From file"), keys.subList(keys.size() - 2, keys.size()));
        // 39 is the 31 catalogue channels plus four from each of the two readable playlists.
        assertEquals(39, m.getAllChannels().size());
        // Custom items add no radio channels; the count stays at the catalogue's two.
        assertEquals(2, m.getRadioChannels().size());
        List<Channel> fromFile = m.getCombinedPlaylist().get("From file");
        assertEquals(List.of("Nova News, Live", "Orbit Kids", "The Night Walk", "Harbor Lights S01E01"), names(fromFile));
        assertEquals("pl-nova-news", fromFile.get(0).getCustomId());
        // The first item has its own custom id; the second one's custom id is its stream URL.
        assertEquals(server.url("/tv/live/orbit-kids/index.m3u8"), fromFile.get(1).getCustomId());
        Channel movie = fromFile.get(2);
        assertEquals(List.of(server.url("/tv/movie/night-walk.aac")), movie.getUrls());
        assertEquals(server.url("/tv/logos/night-walk.png"), movie.getLogo());
        assertEquals("Movies", movie.getGroup());
        // The group comes from the playlist entry, while the category is the playlist's name.
        assertEquals("From file", movie.getCategory());
        assertEquals("Series", fromFile.get(3).getGroup());
        // An item without a logo gets an empty string, not null.
        assertEquals("", fromFile.get(3).getLogo());

        CustomPlaylistHelper.deletePlaylist(context, "1");
        // Without invalidateCache the reload would not pick up the deleted playlist; 35 is 31 plus
        // the four items of the file playlist.
        m.invalidateCache();
        load(cb -> m.loadData(context, cb));
        assertFalse(m.getCombinedPlaylist().containsKey("From URL"));
        assertEquals(35, m.getAllChannels().size());
    }

    @Test
    public void unreachableServerFallsBackToTheSavedCacheElseReportsTheError() throws Exception {
        // The first load leaves a saved cache for the fallback below.
        load(cb -> PlaylistManager.getInstance().loadData(context, cb));
        String base = System.getProperty(API_BASE);
        // The API base is pointed elsewhere so the next fetch fails; finally puts the old value
        // back for later tests.
        System.setProperty(API_BASE, "http://localhost:9/");
        try {
            newProcess();
            PlaylistManager m = PlaylistManager.getInstance();
            // The update starts, the fetch fails, and the 31 channels of the saved cache are
            // served as a success.
            assertEquals("started loaded", load(cb -> m.loadData(context, cb)));
            assertEquals(31, m.getAllChannels().size());
            // With the cache gone there is nothing to fall back on, so the error text is reported
            // and the list is empty.
            m.invalidateCache();
            assertEquals("started Unable to connect to server. Please try again later.", load(cb -> m.loadData(context, cb)));
            assertTrue(m.getAllChannels().isEmpty());
        } finally {
            System.setProperty(API_BASE, base);
        }
    }

    /** The setting that points DomainHelper.getApiBaseUrlNative() at the stand-in server. */
    private static final String API_BASE = "api.base.url";

    /** Forgets the manager, as a new start of the app does; the cache file stays. */
    private static void newProcess() throws Exception {
        Field instance = PlaylistManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field is set with a null target object.
        instance.set(null, null);
    }

    /** Runs a load and returns what its callback reported: "started" and then "loaded" or the error. */
    public static String load(Consumer<PlaylistManager.LoadCallback> call) {
        StringBuilder seen = new StringBuilder();
        // A one-element array gives the anonymous callback a flag it can change.
        boolean[] done = {false};
        call.accept(new PlaylistManager.LoadCallback() {
            @Override
            public void onUpdateStarted() {
                seen.append("started ");
            }

            @Override
            public void onSuccess() {
                seen.append("loaded");
                done[0] = true;
            }

            @Override
            public void onError(String error) {
                seen.append(error);
                done[0] = true;
            }
        });
        // onUpdateStarted alone does not end the wait; only onSuccess or onError does.
        await(() -> done[0]);
        return seen.toString();
    }

    public static List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<>();
        for (Channel c : channels) names.add(c.getName());
        return names;
    }
}
