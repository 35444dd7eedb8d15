package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.models.Channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a user M3U playlist, from a URL or from an imported "file://" copy, into channels. It runs
 * on the caller's thread, so callers keep it off the main thread.
 */
public class M3uParserHelper {

    /**
     * Each #EXTINF line and the stream URL after it become one channel: the title after the
     * attributes, tvg-logo, group-title (the playlist name when absent) and tvg-id (the URL when
     * absent). The playlist name is the category, which is also the channel's group key in the
     * combined playlist. Returns null when the playlist can't be read.
     */
    public static List<Channel> parse(String url, String playlistName) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        List<Channel> channels = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(url), StandardCharsets.UTF_8))) {
            Channel current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    current = new Channel();
                    current.setName(title(line));
                    current.setLogo(attribute(line, "tvg-logo"));
                    String group = attribute(line, "group-title");
                    current.setGroup(group.isEmpty() ? playlistName : group);
                    current.setCategory(playlistName);
                    current.setCustomId(attribute(line, "tvg-id"));
                } else if (!line.isEmpty() && !line.startsWith("#") && current != null) {
                    if (current.getCustomId().isEmpty()) {
                        current.setCustomId(line);
                    }
                    current.setUrls(Collections.singletonList(line));
                    current.setSources(new ArrayList<>());
                    channels.add(current);
                    current = null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return channels;
    }

    private static InputStream open(String url) throws Exception {
        if (url.startsWith("file://")) {
            return new FileInputStream(new File(url.substring("file://".length())));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    /**
     * The title follows the first comma outside quotes, so commas inside attribute values or in
     * the title itself are kept.
     */
    private static String title(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                return line.substring(i + 1).trim();
            }
        }
        return "";
    }

    private static String attribute(String line, String name) {
        int start = line.indexOf(name + "=\"");
        if (start < 0) {
            return "";
        }
        start += name.length() + 2;
        int end = line.indexOf('"', start);
        return end > start ? line.substring(start, end) : "";
    }
}
