/*
 * Stand-in for the file hosts of direct (MP4) streams: /files/movie-<id>.mp4 and /files/tv-<id>-<s>-<e>.mp4,
 * for the titles of stubs/data/streams/titles.json, answer a small valid MP4 (stubs/data/downloads/clip.mp4:
 * one second of silent AAC), sent in pieces over about a second as a slow host would; any other name is 404.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DownloadsPart {

    private static final Pattern NAME = Pattern.compile("/files/(movie|tv)-(\\d+)(?:-(\\d+)-(\\d+))?\\.mp4");

    private DownloadsPart() {
    }

    static void install(StubServer s) {
        s.handle("/files/", DownloadsPart::file);
    }

    private static void file(HttpExchange ex) throws IOException {
        if (!known(ex.getRequestURI().getPath())) {
            StubServer.reply(ex, 404, "text/plain", "no such file");
            return;
        }
        byte[] clip = Files.readAllBytes(StubServer.data("downloads/clip.mp4"));
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(200, clip.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < clip.length; i += 100) {
                out.write(clip, i, Math.min(100, clip.length - i));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // The client stopped reading (a paused or removed download).
        }
    }

    /** A movie of the titles, or an episode within its season's count. */
    private static boolean known(String path) throws IOException {
        Matcher m = NAME.matcher(path);
        if (!m.matches()) return false;
        JsonObject all = JsonParser.parseString(StubServer.text("streams/titles.json")).getAsJsonObject();
        JsonObject title = all.getAsJsonObject(m.group(1) + "/" + m.group(2));
        if (title == null || m.group(3) == null) return title != null && m.group(1).equals("movie");
        JsonObject seasons = title.getAsJsonObject("seasons");
        int episodes = seasons != null && seasons.has(m.group(3)) ? seasons.get(m.group(3)).getAsInt() : 0;
        return Integer.parseInt(m.group(4)) >= 1 && Integer.parseInt(m.group(4)) <= episodes;
    }
}
