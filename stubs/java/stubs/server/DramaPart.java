/*
 * Stand-in for the drama hosts. The topics host (DramaFragment) and the older shows host (DramaActivity)
 * answer the topics POST with {"data":[{id,name,image}]} encrypted as the app opens it: AES-CBC/PKCS5 with
 * the key constant that each screen itself holds (placeholders), sent as base64(ciphertext):base64(iv) with a
 * fresh 16-byte IV. The encrypted request body that the app sends is not read. The topics host also lists a
 * topic's episodes (ShowsActivity); the episode host names each episode's two servers (DramaStreamExtractor):
 * "plus", a player page with the episode's small HLS stream, and "cloud", a player API that names its MP4 file
 * (the downloads' clip, stubs/data/downloads/clip.mp4), both with a WebVTT subtitle. Data: stubs/data/drama.json.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class DramaPart {

    /** DramaFragment.AES_KEY and DramaActivity.AES_KEY: the placeholders that the code holds. */
    private static final String TOPICS_KEY = "REPLACE_ME_KEY16";
    private static final String SHOWS_KEY = "AES_KEY_16_BYTES";

    private static final SecureRandom RANDOM = new SecureRandom();

    private DramaPart() {
    }

    static void install(StubServer s) {
        s.handle("/drama/topics-host/getShowsTopics", ex -> topics(s, ex, TOPICS_KEY));
        s.handle("/drama/shows-host/getShowsTopics", ex -> topics(s, ex, SHOWS_KEY));
        s.handle("/drama/topics-host/getTopicEpisodes", ex -> episodes(s, ex));
        s.handle("/drama/episode/", ex -> servers(s, ex));
        s.handle("/drama/plus/", ex -> plus(s, ex));
        s.handle("/drama/cloud/", ex -> cloud(s, ex));
        s.handle("/drama/hls/", ex -> hls(s, ex));
        s.handle("/drama/files/", ex -> file(s, ex));
        s.handle("/drama/img/", ex -> SportsPart.image(ex, "drama.json"));
        s.point("drama.topics.url", "/drama/topics-host/getShowsTopics");
        s.point("drama.shows.url", "/drama/shows-host/getShowsTopics");
        s.point("drama.episodes.url", "/drama/topics-host/getTopicEpisodes");
        s.point("drama.episode.url", "/drama/episode/");
    }

    private static JsonObject data(StubServer s) throws IOException {
        return JsonParser.parseString(StubServer.text("drama.json").replace("{base}", s.url(""))).getAsJsonObject();
    }

    private static void topics(StubServer s, HttpExchange ex, String key) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.reply(ex, 405, "text/plain", "POST only");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data(s).getAsJsonArray("topics"));
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(reply.toString().getBytes(StandardCharsets.UTF_8));
            Base64.Encoder b64 = Base64.getEncoder();
            StubServer.reply(ex, 200, "text/plain", b64.encodeToString(sealed) + ":" + b64.encodeToString(iv));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** GET ?topicId=ID: {"data":[{id,name,image}]} of the topic's episodes; 404 for an unknown topic. */
    private static void episodes(StubServer s, HttpExchange ex) throws IOException {
        String topic = StubServer.query(ex).get("topicId");
        JsonObject data = data(s);
        boolean known = false;
        for (JsonElement t : data.getAsJsonArray("topics")) known |= t.getAsJsonObject().get("id").getAsString().equals(topic);
        if (!known) {
            StubServer.reply(ex, 404, "application/json", "{\"error\":\"no such topic\"}");
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("episodes")) {
            JsonObject episode = e.getAsJsonObject();
            if (episode.get("topic").getAsString().equals(topic)) list.add(episode);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", list);
        StubServer.reply(ex, 200, "application/json", reply.toString());
    }

    /** The episode id is the last path segment; null when the data file doesn't name it. */
    private static String episode(StubServer s, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        String id = path.startsWith("/drama/hls/") ? (parts.length > 3 ? parts[3] : "") : parts[parts.length - 1].replace(".mp4", "");
        for (JsonElement e : data(s).getAsJsonArray("episodes")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return id;
        }
        StubServer.reply(ex, 404, "text/plain", "no such episode");
        return null;
    }

    private static void servers(StubServer s, HttpExchange ex) throws IOException {
        String id = episode(s, ex);
        if (id == null) return;
        JsonObject reply = new JsonObject();
        reply.addProperty("plus", s.url("/drama/plus/" + id));
        reply.addProperty("cloud", s.url("/drama/cloud/" + id));
        reply.addProperty("subtitle", s.url("/drama/hls/" + id + "/subs.vtt"));
        StubServer.reply(ex, 200, "application/json", reply.toString());
    }

    private static void plus(StubServer s, HttpExchange ex) throws IOException {
        String id = episode(s, ex);
        if (id == null) return;
        StubServer.reply(ex, 200, "text/html", "<html><body><video controls><source src=\"" + s.url("/drama/hls/" + id + "/index.m3u8")
                + "\" type=\"application/x-mpegURL\"><track kind=\"captions\" src=\"" + s.url("/drama/hls/" + id + "/subs.vtt")
                + "\"></video></body></html>");
    }

    private static void cloud(StubServer s, HttpExchange ex) throws IOException {
        String id = episode(s, ex);
        if (id == null) return;
        String file = s.url("/drama/files/" + id + ".mp4").replace("/", "\\/");
        String vtt = s.url("/drama/hls/" + id + "/subs.vtt").replace("/", "\\/");
        StubServer.reply(ex, 200, "application/json", "{\"sources\":[{\"file\":\"" + file + "\",\"type\":\"mp4\"}],"
                + "\"tracks\":[{\"file\":\"" + vtt + "\",\"kind\":\"captions\",\"label\":\"English\"}]}");
    }

    private static void file(StubServer s, HttpExchange ex) throws IOException {
        if (episode(s, ex) == null) return;
        StubServer.reply(ex, 200, "video/mp4", Files.readAllBytes(StubServer.data("downloads/clip.mp4")));
    }

    /** /drama/hls/ID/index.m3u8 (30 s, ended), its segments segN.ts (StubServer.replySegment), subs.vtt. */
    private static void hls(StubServer s, HttpExchange ex) throws IOException {
        if (episode(s, ex) == null) return;
        String[] parts = ex.getRequestURI().getPath().split("/");
        String file = parts.length > 4 ? parts[4] : "";
        switch (file) {
            case "index.m3u8":
                StubServer.reply(ex, 200, "application/vnd.apple.mpegurl", StubServer.vodPlaylist());
                break;
            case "subs.vtt":
                StubServer.reply(ex, 200, "text/vtt", "WEBVTT\n\n00:00:00.500 --> 00:00:01.500\nHello.\n");
                break;
            default:
                if (!StubServer.replySegment(ex, file)) StubServer.reply(ex, 404, "text/plain", "no such file");
        }
    }
}
