/*
 * Stand-in server: plays, on this machine, the remote hosts that the app calls (TMDB, the app's own server,
 * the streaming and subtitle sites, ...). It listens on a free port of localhost; each part registers its
 * paths and points the app's address settings (system properties) at itself. Data comes from stubs/data/.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
}
