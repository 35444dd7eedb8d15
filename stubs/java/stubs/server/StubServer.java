/*
 * Stand-in server: plays, on this machine, the remote hosts that the app calls (TMDB, the app's own server,
 * the streaming and subtitle sites, ...). It listens on a free port of localhost; each part registers its
 * paths and points the app's address settings (system properties) at itself. Data comes from stubs/data/.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StubServer {

    private static StubServer running;

    private final HttpServer http;

    private StubServer(HttpServer http) {
        this.http = http;
    }

    /** Starts the server once per JVM and registers every part; later calls return the running one. */
    public static synchronized StubServer start() throws IOException {
        if (running != null) return running;
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        StubServer server = new StubServer(http);
        // Each part adds its paths and settings here.
        AppServerPart.install(server);
        TmdbPart.install(server);
        TmdbImages.install(server);
        StreamSites.install(server);
        SubtitleSites.install(server);
        LiveTvPart.install(server);
        SportsPart.install(server);
        DramaPart.install(server);
        DownloadsPart.install(server);
        http.start();
        running = server;
        return server;
    }

    public void handle(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** Points the setting {@code property} at {@code path} of this server. */
    public void point(String property, String path) {
        System.setProperty(property, url(path));
    }

    public String url(String path) {
        return "http://localhost:" + http.getAddress().getPort() + path;
    }

    public static Path data(String name) {
        return Paths.get(System.getProperty("stubs.dir", "stubs"), "data", name);
    }

    public static String text(String name) throws IOException {
        return new String(Files.readAllBytes(data(name)), StandardCharsets.UTF_8);
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The JSON object that a POST to the app server carries: null (answered 405) for another method, null (answered
     * 401) where it must be signed and is not, an empty object where the body is no JSON object.
     */
    public static JsonObject postedJson(HttpExchange ex, boolean mustBeSigned) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "application/json", "{\"success\":false,\"message\":\"POST only\"}");
            return null;
        }
        String payload = body(ex);
        if (mustBeSigned && !signed(ex, payload)) {
            reply(ex, 401, "application/json", "{\"success\":false,\"message\":\"bad signature\"}");
            return null;
        }
        try {
            return JsonParser.parseString(payload).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /**
     * SecurityInterceptor's headers: X-Request-Signature is HMAC-SHA256 (lowercase hex) of method + path +
     * X-Request-Time + body with the key of the setting reezn.sign.key, as the native stand-in signs it;
     * without a key the signature is empty.
     */
    static boolean signed(HttpExchange ex, String payload) {
        String time = ex.getRequestHeaders().getFirst("X-Request-Time");
        String signature = ex.getRequestHeaders().getFirst("X-Request-Signature");
        if (time == null || signature == null) return false;
        String key = System.getProperty("reezn.sign.key");
        if (key == null) return signature.isEmpty();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((ex.getRequestMethod() + ex.getRequestURI().getRawPath() + time + payload)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString().equals(signature);
        } catch (Exception e) {
            return false;
        }
    }

    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers with a size x size PNG in one colour made from name. */
    public static void replyPng(HttpExchange ex, int size, String name) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xFFFFFF).getRGB();
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(ex, 200, "image/png", png.toByteArray());
    }

    /** Segments of the small VOD streams (StreamSites, DramaPart): 30 s, so that more than 10 s can be played. */
    static final int VOD_SEGMENTS = 15;

    /** The media playlist of a small VOD stream: seg0.ts ... seg14.ts of LiveTvPart.SEGMENT_SECONDS each, ended. */
    static String vodPlaylist() {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + LiveTvPart.SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int n = 0; n < VOD_SEGMENTS; n++) {
            m3u8.append("#EXTINF:").append(LiveTvPart.SEGMENT_SECONDS).append(".0,\nseg").append(n).append(".ts\n");
        }
        return m3u8.append("#EXT-X-ENDLIST\n").toString();
    }

    /**
     * Answers segN.ts of a small VOD stream, false for another name: an MPEG transport stream of one grey 1280x720
     * H.264 picture and the live channels' silent AAC (LiveTvPart.silence), timed from N * SEGMENT_SECONDS.
     */
    static boolean replySegment(HttpExchange ex, String file) throws IOException {
        int index = file.matches("seg\\d{1,3}\\.ts") ? Integer.parseInt(file.replaceAll("\\D", "")) : VOD_SEGMENTS;
        if (index >= VOD_SEGMENTS) return false;
        long pts = 90000L * LiveTvPart.SEGMENT_SECONDS * index;
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        // PAT: program 1 at PID 0x1000; PMT: PCR and H.264 on PID 0x100, ADTS AAC on PID 0x101.
        packets(ts, 0, section(0x00, new byte[] {0x00, 0x01, (byte) 0xF0, 0x00}));
        packets(ts, 0x1000, section(0x02, new byte[] {(byte) 0xE1, 0x00, (byte) 0xF0, 0x00,
                0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00, 0x0F, (byte) 0xE1, 0x01, (byte) 0xF0, 0x00}));
        packets(ts, 0x100, pes(0xE0, pts, greyPicture(index % 2)));
        packets(ts, 0x101, pes(0xC0, pts, LiveTvPart.silence(LiveTvPart.SEGMENT_SECONDS)));
        reply(ex, 200, "video/mp2t", ts.toByteArray());
        return true;
    }

    /** A PSI section of program 1 (version 0) with its body and CRC-32/MPEG-2, after a zero pointer field. */
    private static byte[] section(int tableId, byte[] body) {
        int length = 5 + body.length + 4;
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(0);
        s.writeBytes(new byte[] {(byte) tableId, (byte) (0xB0 | length >> 8), (byte) length, 0x00, 0x01, (byte) 0xC1, 0, 0});
        s.writeBytes(body);
        int crc = 0xFFFFFFFF;
        byte[] covered = s.toByteArray();
        for (int i = 1; i < covered.length; i++) {
            crc ^= (covered[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        s.writeBytes(new byte[] {(byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc});
        return s.toByteArray();
    }

    /** A PES packet of the stream with a PTS (90 kHz). */
    private static byte[] pes(int streamId, long pts, byte[] payload) {
        int length = 8 + payload.length;
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.writeBytes(new byte[] {0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) ((pts >> 14) & 0xFE | 1), (byte) (pts >> 7), (byte) ((pts << 1) | 1)});
        p.writeBytes(payload);
        return p.toByteArray();
    }

    /** Splits a section or PES packet into 188-byte transport packets of the PID, the last one stuffed. */
    private static void packets(ByteArrayOutputStream ts, int pid, byte[] payload) {
        for (int at = 0, counter = 0, size; at < payload.length; at += size, counter++) {
            size = Math.min(184, payload.length - at);
            ts.writeBytes(new byte[] {0x47, (byte) ((at == 0 ? 0x40 : 0) | pid >> 8), (byte) pid,
                    (byte) ((size < 184 ? 0x30 : 0x10) | counter & 0x0F)});
            if (size < 184) {
                ts.write(183 - size);
                for (int i = 0; i < 183 - size; i++) ts.write(i == 0 ? 0x00 : 0xFF);
            }
            ts.write(payload, at, size);
        }
    }

    /**
     * H.264 (Baseline, level 3.1) of one grey 1280x720 IDR picture as Annex B NAL units: access unit delimiter, SPS,
     * PPS and a slice whose 3600 macroblocks are Intra 16x16 with DC prediction and no residual (se(0) is written as
     * ue(0)). No unit holds two zero bytes in a row, so none needs emulation-prevention bytes.
     */
    private static byte[] greyPicture(int idrPicId) {
        Bits slice = new Bits().u(8, 0x65).ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId).u(2, 0).ue(0);
        for (int mb = 0; mb < 80 * 45; mb++) slice.ue(3).ue(0).ue(0).u(1, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : new byte[][] {new Bits().u(8, 0x09).u(3, 0).bytes(),
                new Bits().u(8, 0x67).u(8, 66).u(8, 0xC0).u(8, 31).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(79).ue(44).u(4, 0b1100).bytes(),
                new Bits().u(8, 0x68).ue(0).ue(0).u(2, 0).ue(0).ue(0).ue(0).u(3, 0).ue(0).ue(0).ue(0).u(3, 0).bytes(),
                slice.bytes()}) {
            out.writeBytes(new byte[] {0, 0, 0, 1});
            out.writeBytes(nal);
        }
        return out.toByteArray();
    }

    /** An RBSP written bit by bit: fixed-width fields and Exp-Golomb codes, closed by the stop bit. */
    private static final class Bits {
        private final StringBuilder bits = new StringBuilder();

        Bits u(int width, int value) {
            for (int i = width - 1; i >= 0; i--) bits.append(value >> i & 1);
            return this;
        }

        Bits ue(int value) {
            int width = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(width - 1, 0).u(width, value + 1);
        }

        byte[] bytes() {
            bits.append('1');
            while (bits.length() % 8 != 0) bits.append('0');
            byte[] out = new byte[bits.length() / 8];
            for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
            return out;
        }
    }
}
