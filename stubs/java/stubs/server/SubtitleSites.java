/*
 * Stand-in for the subtitle providers that SubtitleFetcher asks (Wyzie, OpenSubtitles' REST API,
 * SubDL's API and its download host) and for the subtitle files they point to. The files are in
 * stubs/data/subs/ (index.json lists them); OpenSubtitles serves them gzip-compressed, SubDL as a
 * zip, and Wyzie's "web" release is the same file with every cue 1.5 s later.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SubtitleSites {

    private static final String JSON = "application/json";
    private static final long WEB_RELEASE_SHIFT_MS = 1500;

    private SubtitleSites() {
    }

    static void install(StubServer s) {
        s.point("wyzie.base.url", "/wyzie");
        s.point("opensubtitles.base.url", "/opensubtitles");
        s.point("subdl.api.url", "/subdl");
        s.point("subdl.download.url", "/subdl-dl");
        s.handle("/wyzie/search", ex -> wyzie(s, ex));
        s.handle("/opensubtitles/search/", ex -> openSubtitles(s, ex));
        s.handle("/subdl/api/v1/subtitles", ex -> subdl(ex));
        s.handle("/subdl-dl/subtitle/", SubtitleSites::subdlDownload);
        s.handle("/subs/", SubtitleSites::file);
    }

    /**
     * Index entries of the files for a movie (no season) or for an episode that streams/titles.json lists: a show's
     * files serve each of its episodes.
     */
    private static List<JsonObject> files(String tmdbId, String season, String episode) throws IOException {
        List<JsonObject> out = new ArrayList<>();
        if (StreamSites.title("subtitles", season == null ? "movie" : "tv", tmdbId, season, episode) == null) return out;
        for (JsonElement e : JsonParser.parseString(StubServer.text("subs/index.json")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(tmdbId)) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** TMDB id of the title with this IMDb id ("tt" optional), or null. */
    private static String tmdbIdOfImdb(String imdb) throws IOException {
        String wanted = "tt" + imdb.replace("tt", "");
        JsonObject titles = JsonParser.parseString(StubServer.text("streams/titles.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : titles.entrySet()) {
            if (e.getValue().getAsJsonObject().get("imdb").getAsString().equals(wanted)) {
                return e.getKey().substring(e.getKey().indexOf('/') + 1);
            }
        }
        return null;
    }

    private static void wyzie(StubServer s, HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        if (q.getOrDefault("key", "").isEmpty()) {
            StubServer.reply(ex, 401, JSON, "{\"message\":\"API key required\"}");
            return;
        }
        JsonArray out = new JsonArray();
        for (JsonObject f : files(q.get("id"), q.get("season"), q.get("episode"))) {
            JsonObject o = new JsonObject();
            o.addProperty("url", s.url("/subs/file/" + f.get("file").getAsString() + "?release=web&format=srt&encoding="
                    + f.get("encoding").getAsString()));
            o.addProperty("display", f.get("name").getAsString());
            o.addProperty("encoding", f.get("encoding").getAsString());
            out.add(o);
        }
        StubServer.reply(ex, 200, JSON, out.toString());
    }

    /** /search/imdbid-N for movies, /search/episode-E/imdbid-N/season-S for episodes. */
    private static void openSubtitles(StubServer s, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m = Pattern.compile("/imdbid-(\\d+)").matcher(path);
        Matcher episode = Pattern.compile("/episode-(\\d+)/.*/season-(\\d+)").matcher(path);
        String tmdbId = m.find() ? tmdbIdOfImdb(m.group(1)) : null;
        boolean tv = episode.find();
        JsonArray out = new JsonArray();
        // Each result carries only ISO639, LanguageName, SubEncoding and SubDownloadLink, far
        // fewer fields than the OpenSubtitles REST API gives for a subtitle.
        for (JsonObject f : files(tmdbId, tv ? episode.group(2) : null, tv ? episode.group(1) : null)) {
            JsonObject o = new JsonObject();
            o.addProperty("ISO639", f.get("lang").getAsString());
            o.addProperty("LanguageName", f.get("name").getAsString());
            o.addProperty("SubEncoding", f.get("encoding").getAsString());
            o.addProperty("SubDownloadLink", s.url("/subs/gz/" + f.get("file").getAsString() + ".gz"));
            out.add(o);
        }
        StubServer.reply(ex, 200, JSON, out.toString());
    }

    private static void subdl(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        if (q.getOrDefault("api_key", "").isEmpty()) {
            StubServer.reply(ex, 200, JSON, "{\"status\":false,\"error\":\"API key is required\"}");
            return;
        }
        String tmdbId = q.containsKey("imdb_id") ? tmdbIdOfImdb(q.get("imdb_id")) : q.get("tmdb_id");
        boolean tv = "tv".equals(q.get("type"));
        JsonArray subs = new JsonArray();
        for (JsonObject f : files(tmdbId, tv ? q.get("season_number") : null, tv ? q.get("episode_number") : null)) {
            // Each entry holds only lang, language and url, fewer fields than SubDL's API returns
            // for a subtitle, which also names the release and author, among others.
            JsonObject o = new JsonObject();
            String lang = f.get("lang").getAsString();
            o.addProperty("lang", f.get("name").getAsString().toLowerCase());
            o.addProperty("language", lang.toUpperCase());
            o.addProperty("url", "/subtitle/" + tmdbId + "-" + lang + ".zip");
            subs.add(o);
        }
        // The reply holds only status and subtitles, whereas SubDL's API also sends a results
        // array describing the matched title.
        StubServer.reply(ex, 200, JSON, "{\"status\":true,\"subtitles\":" + subs + "}");
    }

    /** /subtitle/1001-en.zip: a zip holding the one file. */
    private static void subdlDownload(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/(\\d+)-(\\w+)\\.zip$").matcher(ex.getRequestURI().getPath());
        String file = m.find() ? m.group(1) + "." + m.group(2) + ".srt" : "";
        if (file.isEmpty() || !Files.exists(StubServer.data("subs/" + file))) {
            StubServer.reply(ex, 404, "text/plain", "Not found");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(file));
            zip.write(Files.readAllBytes(StubServer.data("subs/" + file)));
            zip.closeEntry();
        }
        StubServer.reply(ex, 200, "application/zip", bytes.toByteArray());
    }

    /** /subs/file/NAME (?release=web shifts it), /subs/gz/NAME.gz (gzip). */
    private static void file(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        boolean gz = p.length == 4 && p[2].equals("gz") && p[3].endsWith(".gz");
        String name = p.length == 4 ? (gz ? p[3].substring(0, p[3].length() - 3) : p[3]) : "";
        if (name.isEmpty() || name.contains("..") || !Files.exists(StubServer.data("subs/" + name))
                || !(gz || p[2].equals("file"))) {
            StubServer.reply(ex, 404, "text/plain", "Not found");
            return;
        }
        String text = StubServer.text("subs/" + name);
        if ("web".equals(StubServer.query(ex).get("release"))) text = shift(text, WEB_RELEASE_SHIFT_MS);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        if (gz) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
                out.write(body);
            }
            body = bytes.toByteArray();
        }
        StubServer.reply(ex, 200, gz ? "application/gzip" : "application/x-subrip", body);
    }

    private static String shift(String srt, long ms) {
        Matcher m = Pattern.compile("(\\d\\d):(\\d\\d):(\\d\\d),(\\d{3})").matcher(srt);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            long t = Long.parseLong(m.group(1)) * 3600000 + Long.parseLong(m.group(2)) * 60000
                    + Long.parseLong(m.group(3)) * 1000 + Long.parseLong(m.group(4)) + ms;
            m.appendReplacement(out, String.format("%02d:%02d:%02d,%03d", t / 3600000, t / 60000 % 60, t / 1000 % 60, t % 1000));
        }
        m.appendTail(out);
        return out.toString();
    }
}
