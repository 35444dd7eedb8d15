/*
 * Stand-in for the live-TV hosts: the app server's channel catalogue (POST get_channels_db.php; the full sync
 * must be signed like SecurityInterceptor signs; every channel text field encoded as Base64 of UTF-8, which
 * the native stand-in's decodeNative undoes), a user M3U
 * playlist, live HLS streams of channels (sliding playlist of silent AAC segments), endless radio streams,
 * VOD files and channel logos. Data: stubs/data/tv-channels.json and tv-playlist.m3u ("{base}" = this server).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

final class LiveTvPart {

    /** Seconds per HLS segment; also the pacing unit of the radio streams. */
    static final int SEGMENT_SECONDS = 2;

    private final StubServer server;

    private LiveTvPart(StubServer server) {
        this.server = server;
    }

    static void install(StubServer s) {
        LiveTvPart part = new LiveTvPart(s);
        s.handle("/get_channels_db.php", part::catalogue);
        s.handle("/tv/playlist.m3u", ex -> StubServer.reply(ex, 200, "audio/x-mpegurl", part.text("tv-playlist.m3u")));
        s.handle("/tv/live/", part::live);
        s.handle("/tv/radio/", part::radio);
        s.handle("/tv/movie/", part::vod);
        s.handle("/tv/series/", part::vod);
        s.handle("/tv/logos/", part::logo);
    }

    private String text(String name) throws IOException {
        return StubServer.text(name).replace("{base}", server.url(""));
    }

    private JsonObject catalogueData() throws IOException {
        return JsonParser.parseString(text("tv-channels.json")).getAsJsonObject();
    }

    /** Both the app's timestamp check and its full sync post here; both get the whole encoded catalogue. */
    private void catalogue(HttpExchange ex) throws IOException {
        // The app's secure client (the full sync) signs its requests; the plain timestamp check does not.
        JsonObject request = StubServer.postedJson(ex, ex.getRequestHeaders().containsKey("X-Reezn-Client"));
        if (request == null) return;
        if (!request.has("secret")) {
            StubServer.reply(ex, 400, "application/json", "{\"success\":false,\"message\":\"secret missing\"}");
            return;
        }
        JsonObject data = catalogueData();
        JsonArray encoded = new JsonArray();
        for (JsonElement channel : data.getAsJsonArray("channels")) {
            encoded.add(encode(channel.getAsJsonObject()));
        }
        data.add("channels", encoded);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("data", data);
        StubServer.reply(ex, 200, "application/json", reply.toString());
    }

    /** Every string field (also of the sources) becomes Base64 of its UTF-8 bytes; flags stay as they are. */
    private static JsonObject encode(JsonObject channel) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> field : channel.entrySet()) {
            JsonElement value = field.getValue();
            if (value.isJsonArray()) {
                JsonArray sources = new JsonArray();
                for (JsonElement source : value.getAsJsonArray()) sources.add(encode(source.getAsJsonObject()));
                out.add(field.getKey(), sources);
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                out.addProperty(field.getKey(), Base64.getEncoder().encodeToString(value.getAsString().getBytes(StandardCharsets.UTF_8)));
            } else {
                out.add(field.getKey(), value);
            }
        }
        return out;
    }

    /** /tv/live/ID/index.m3u8: a live window of three segments; /tv/live/ID/seg-N.aac: one segment. */
    private void live(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/tv/live/".length()).split("/");
        if (parts.length != 2 || !known("/tv/live/" + parts[0] + "/")) {
            StubServer.reply(ex, 404, "text/plain", "no such channel");
            return;
        }
        String referer = channelReferer(parts[0]);
        if (!referer.isEmpty() && !referer.equals(ex.getRequestHeaders().getFirst("Referer"))) {
            StubServer.reply(ex, 403, "text/plain", "referer required");
            return;
        }
        if (parts[1].equals("index.m3u8")) {
            long first = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS - 2;
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long n = first; n < first + 3; n++) {
                m3u8.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg-").append(n).append(".aac\n");
            }
            StubServer.reply(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString());
        } else if (parts[1].matches("seg-\\d+\\.aac")) {
            StubServer.reply(ex, 200, "audio/aac", silence(SEGMENT_SECONDS));
        } else {
            StubServer.reply(ex, 404, "text/plain", "no such segment");
        }
    }

    /** An endless radio stream: silent AAC sent in real time until the listener hangs up. */
    private void radio(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!known(path)) {
            StubServer.reply(ex, 404, "text/plain", "no such station");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/aac");
        ex.getResponseHeaders().set("icy-name", path.substring("/tv/radio/".length()));
        ex.sendResponseHeaders(200, 0);
        byte[] chunk = silence(SEGMENT_SECONDS);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                out.write(chunk);
                out.flush();
                Thread.sleep(SEGMENT_SECONDS * 1000L);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        }
    }

    /** A movie or an episode named in the M3U playlist: ten seconds of silent AAC. */
    private void vod(HttpExchange ex) throws IOException {
        if (!known(ex.getRequestURI().getPath())) {
            StubServer.reply(ex, 404, "text/plain", "no such title");
            return;
        }
        StubServer.reply(ex, 200, "audio/aac", silence(10));
    }

    /** A 64x64 PNG in a colour made from the logo's name. */
    private void logo(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath();
        if (!known(name)) {
            StubServer.reply(ex, 404, "text/plain", "no such logo");
            return;
        }
        StubServer.replyPng(ex, 64, name);
    }

    /** A path is served only when the data files name it. */
    private boolean known(String path) throws IOException {
        return StubServer.text("tv-channels.json").contains(path) || StubServer.text("tv-playlist.m3u").contains(path);
    }

    private String channelReferer(String id) throws IOException {
        for (JsonElement channel : catalogueData().getAsJsonArray("channels")) {
            JsonObject c = channel.getAsJsonObject();
            if (id.equals(c.get("id").getAsString()) && c.has("referer")) return c.get("referer").getAsString();
        }
        return "";
    }

    /** ADTS AAC-LC, 44.1 kHz mono: silent frames of 1024 samples for the given seconds. */
    static byte[] silence(int seconds) {
        byte[] raw = {0x00, (byte) 0xC8, 0x00, (byte) 0x80, 0x23, (byte) 0x80};
        int length = 7 + raw.length;
        int frames = seconds * 44100 / 1024;
        ByteArrayOutputStream out = new ByteArrayOutputStream(frames * length);
        for (int i = 0; i < frames; i++) {
            out.write(0xFF);
            out.write(0xF1);
            out.write((1 << 6) | (4 << 2));
            out.write((1 << 6) | (length >> 11));
            out.write((length >> 3) & 0xFF);
            out.write(((length & 7) << 5) | 0x1F);
            out.write(0xFC);
            out.write(raw, 0, raw.length);
        }
        return out.toByteArray();
    }
}
