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

    /** Answers with the segment of the small HLS streams: MPEG-TS null packets, a valid, empty transport stream. */
    public static void replyEmptySegment(HttpExchange ex) throws IOException {
        byte[] ts = new byte[188 * 8];
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
            ts[i + 1] = 0x1F;
            ts[i + 2] = (byte) 0xFF;
            ts[i + 3] = 0x10;
            for (int j = 4; j < 188; j++) ts[i + j] = (byte) 0xFF;
        }
        reply(ex, 200, "video/mp2t", ts);
    }
}
