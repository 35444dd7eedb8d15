/*
 * Stand-in for the streaming sites that the extractors read (VixSrc, Vidsrc, VidLink, Moviesapi,
 * Vidsrc.ru, Vidzee, PrimeSrc with its mirrors, Videasy, HDbox/MovieBox): each answers with the
 * pages and API replies the extractor's own code parses, and its own encodings (signed tokens,
 * Vidzee's AES-GCM/AES-CBC, the VidHide packed script) are done for real. Every stream is a 30 s
 * HLS playlist served under /streams/hls/. Titles come from stubs/data/streams/titles.json; a site
 * named in a title's "missing" list has no stream for it.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class StreamSites {

    /** Vidzee's shared pass, as the app holds it (a placeholder). */
    private static final String VIDZEE_PASS = "YOUR_VIDZEE_STATIC_PASS";
    private static final String JSON = "application/json";
    private static final String HTML = "text/html; charset=utf-8";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] SECRET = new byte[32];
    private static final String VIDZEE_KEY = UUID.randomUUID().toString().replace("-", "");
    private static final java.util.Set<String> HDBOX_TOKENS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private StreamSites() {
    }

    static void install(StubServer s) {
        RANDOM.nextBytes(SECRET);
        s.handle("/streams/hls/", ex -> hls(s, ex));
        site(s, "vixsrc.base.url", "/vixsrc", StreamSites::vixsrc);
        site(s, "vidsrc.base.url", "/vidsrc", StreamSites::vidsrc);
        site(s, "vidlink.base.url", "/vidlink", StreamSites::vidlink);
        site(s, "moviesapi.base.url", "/moviesapi", StreamSites::moviesapi);
        site(s, "vidsrcru.base.url", "/vidsrcru", StreamSites::vidsrcru);
        site(s, "vidzee.core.url", "/vidzee/core", StreamSites::vidzeeCore);
        site(s, "vidzee.player.url", "/vidzee/player", StreamSites::vidzeePlayer);
        site(s, "primesrc.base.url", "/primesrc", StreamSites::primesrc);
        site(s, "videasy.api.url", "/videasy", StreamSites::videasy);
        site(s, "hdbox.api.url", "/hdbox/api", StreamSites::hdboxApi);
        site(s, "hdbox.site.url", "/hdbox/site", StreamSites::hdboxSite);
    }

    private interface Site {
        void serve(StubServer s, HttpExchange ex, String base, String[] path) throws Exception;
    }

    private static void site(StubServer s, String setting, String prefix, Site site) {
        s.point(setting, prefix);
        s.handle(prefix + "/", ex -> {
            try {
                String rest = ex.getRequestURI().getPath().substring(prefix.length() + 1);
                site.serve(s, ex, s.url(prefix), rest.split("/"));
            } catch (Exception e) {
                StubServer.reply(ex, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    // ---- Titles ----

    /** The title for "movie"/"tv" and id (and season/episode for tv), or null if none or missing on site. */
    static JsonObject title(String site, String type, String id, String season, String episode)
            throws IOException {
        JsonObject all = JsonParser.parseString(StubServer.text("streams/titles.json")).getAsJsonObject();
        JsonObject t = all.getAsJsonObject(("movie".equals(type) ? "movie/" : "tv/") + id);
        if (t == null || t.getAsJsonArray("missing").toString().contains("\"" + site + "\"")) return null;
        if (!"movie".equals(type)) {
            JsonObject seasons = t.getAsJsonObject("seasons");
            try {
                int count = seasons.has(season) ? seasons.get(season).getAsInt() : 0;
                if (Integer.parseInt(episode) < 1 || Integer.parseInt(episode) > count) return null;
            } catch (RuntimeException e) {
                return null;
            }
        }
        return t;
    }

    /** "movie-1001" or "tv-2002-1-3": names the stream of a title. */
    private static String streamName(String site, String type, String id, String season, String episode) {
        return site + "-" + ("movie".equals(type) ? "movie-" + id : "tv-" + id + "-" + season + "-" + episode);
    }

    private static String hlsUrl(StubServer s, String name) {
        return s.url("/streams/hls/" + name + "/master.m3u8");
    }

    private static void notFound(HttpExchange ex) throws IOException {
        StubServer.reply(ex, 404, JSON, "{\"error\":\"Not found\"}");
    }

    // ---- HLS: master, media playlist of 30 s, its segments, a WebVTT subtitle rendition ----

    private static void hls(StubServer s, HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        String file = p.length > 4 ? p[4] : "";
        String dir = "/streams/hls/" + (p.length > 3 ? p[3] : "") + "/";
        switch (file) {
            case "master.m3u8":
                StubServer.reply(ex, 200, "application/vnd.apple.mpegurl", master(dir));
                break;
            case "media.m3u8":
                StubServer.reply(ex, 200, "application/vnd.apple.mpegurl", StubServer.vodPlaylist());
                break;
            case "subs.m3u8":
                StubServer.reply(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:60\n"
                        + "#EXTINF:60.0,\nsubs.vtt\n#EXT-X-ENDLIST\n");
                break;
            case "subs.vtt":
                StubServer.reply(ex, 200, "text/vtt", "WEBVTT\n\n00:00:01.000 --> 00:00:03.000\nHello.\n");
                break;
            default:
                if (!StubServer.replySegment(ex, file)) notFound(ex);
        }
    }

    /** Master playlist whose URIs are absolute paths, with an English subtitle rendition. */
    private static String master(String dir) {
        return "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=NO,"
                + "AUTOSELECT=YES,URI=\"" + dir + "subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,SUBTITLES=\"subs\"\n" + dir + "media.m3u8\n";
    }

    // ---- VixSrc: API -> embed page with a signed token -> playlist checked against it ----

    private static void vixsrc(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        boolean movie = p.length > 2 && "movie".equals(p[1]);
        if ((p[0].equals("api") || p[0].equals("embed")) && p.length >= (movie ? 3 : 5)) {
            String id = p[2];
            String season = movie ? null : p[3];
            String episode = movie ? null : p[4];
            JsonObject t = title("vixsrc", p[1], id, season, episode);
            if (t == null) {
                notFound(ex);
                return;
            }
            String video = "5" + id + (movie ? "" : season + episode);
            if (p[0].equals("api")) {
                String src = "/embed/" + String.join("/", java.util.Arrays.copyOfRange(p, 1, p.length));
                StubServer.reply(ex, 200, JSON, "{\"src\":\"" + src + "\"}");
                return;
            }
            String expires = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
            String page = "<html><head><script>\n"
                    + "window.video = {id: '" + video + "', name: '" + t.get("title").getAsString() + "'};\n"
                    + "window.masterPlaylist = {\n    params: {\n        'token': '" + sign(video + ":" + expires)
                    + "',\n        'expires': '" + expires + "',\n    },\n    url: '" + base + "/playlist/" + video
                    + "?b=1',\n}\nwindow.canPlayFHD = true\n</script></head><body></body></html>";
            StubServer.reply(ex, 200, HTML, page);
        } else if (p[0].equals("playlist") && p.length == 2) {
            Map<String, String> q = StubServer.query(ex);
            String referer = ex.getRequestHeaders().getFirst("Referer");
            long expires = Long.parseLong(q.getOrDefault("expires", "0"));
            if (referer == null || !referer.startsWith(base + "/embed/") || expires < System.currentTimeMillis() / 1000
                    || !sign(p[1] + ":" + q.get("expires")).equals(q.get("token"))) {
                StubServer.reply(ex, 403, "text/plain", "Forbidden");
                return;
            }
            StubServer.reply(ex, 200, "application/vnd.apple.mpegurl", master("/streams/hls/vixsrc-" + p[1] + "/"));
        } else {
            notFound(ex);
        }
    }

    private static String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- Vidsrc (WebView): embed page -> iframe "rcp" page -> "prorcp" player page (needs its Referer) ----

    private static void vidsrc(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        Map<String, String> q = StubServer.query(ex);
        if (p.length == 1 && p[0].isEmpty()) {
            ex.getResponseHeaders().add("Set-Cookie", "cf_clearance=" + sign("vidsrc") + "; Path=/");
            StubServer.reply(ex, 200, HTML, "<html><head><title>Vidsrc</title></head><body></body></html>");
        } else if (p[0].equals("embed") && p.length == 2) {
            String type = p[1];
            JsonObject t = title("vidsrc", type, q.get("tmdb"), q.get("season"), q.get("episode"));
            String body = t == null
                    ? "<div class=\"error\">This media is unavailable at the moment.</div>"
                    : "<div id=\"the_frame\"><iframe src=\"/vidsrc/rcp/" + ref(streamName("vidsrc", type,
                    q.get("tmdb"), q.get("season"), q.get("episode"))) + "\"></iframe></div>";
            StubServer.reply(ex, 200, HTML, "<html><head><title>Vidsrc</title></head><body>" + body + "</body></html>");
        } else if (p[0].equals("rcp") && p.length == 2) {
            StubServer.reply(ex, 200, HTML, "<html><body><div id=\"the_iframe\"></div><script>\n"
                    + "function loadIframe(data = 1) {\n  $(\"#the_iframe\").html($(\"<iframe>\", {\n"
                    + "    src: '/vidsrc/prorcp/" + p[1] + "',\n    frameborder: 0\n  }));\n}\n</script></body></html>");
        } else if (p[0].equals("prorcp") && p.length == 2) {
            String referer = ex.getRequestHeaders().getFirst("Referer");
            if (referer == null || !referer.equals(base + "/rcp/" + p[1])) {
                StubServer.reply(ex, 403, "text/plain", "Forbidden");
                return;
            }
            String name = new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8);
            StubServer.reply(ex, 200, HTML, "<html><body><div id=\"player\"></div><script>\n"
                    + "var player = new Playerjs({id: \"player\", file: \"" + hlsUrl(s, name) + "?t=" + sign(name)
                    + "\"});\n</script></body></html>");
        } else {
            notFound(ex);
        }
    }

    private static String ref(String name) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    // ---- VidLink (WebView): player page whose script fetches /api/b/...; that reply carries the stream ----

    private static void vidlink(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        boolean api = p.length > 2 && p[0].equals("api") && p[1].equals("b");
        String[] m = api ? java.util.Arrays.copyOfRange(p, 2, p.length) : p;
        boolean movie = m[0].equals("movie");
        if (m.length != (movie ? 2 : 4)) {
            notFound(ex);
            return;
        }
        String season = movie ? null : m[2];
        String episode = movie ? null : m[3];
        JsonObject t = title("vidlink", m[0], m[1], season, episode);
        String apiPath = base + "/api/b/" + String.join("/", m);
        if (!api) {
            StubServer.reply(ex, 200, HTML, "<html><body><div id=\"player\"></div><script>fetch(\"" + apiPath
                    + "\").then(r => r.json()).then(d => play(d.stream));</script></body></html>");
        } else if (t == null) {
            notFound(ex);
        } else {
            String name = streamName("vidlink", m[0], m[1], season, episode);
            StubServer.reply(ex, 200, JSON, "{\"stream\":{\"playlist\":\"" + hlsUrl(s, name) + "\",\"captions\":[{\"id\":\""
                    + s.url("/streams/hls/" + name + "/subs.vtt") + "\",\"language\":\"English\"}]}}");
        }
    }

    // ---- Moviesapi (WebView): page with an iframe to the Vidora player, which sets up jwplayer ----

    private static void moviesapi(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        if (p.length == 2 && (p[0].equals("movie") || p[0].equals("vidora"))
                && title("moviesapi", "movie", p[1], null, null) != null) {
            String body = p[0].equals("movie")
                    ? "<iframe src=\"" + base + "/vidora/" + p[1] + "\"></iframe>"
                    : "<div id=\"vplayer\"></div><script>jwplayer(\"vplayer\").setup({file: \""
                    + hlsUrl(s, streamName("moviesapi", "movie", p[1], null, null)) + "\"});</script>";
            StubServer.reply(ex, 200, HTML, "<html><body>" + body + "</body></html>");
        } else {
            notFound(ex);
        }
    }

    // ---- Vidsrc.ru (WebView): page whose play button requests /file2/<name>/master.m3u8 ----

    private static void vidsrcru(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        if (p[0].equals("file2") && p.length == 3) {
            hls(s, ex);
            return;
        }
        boolean movie = p[0].equals("movie");
        JsonObject t = p.length == (movie ? 2 : 4)
                ? title("vidsrcru", p[0], p[1], movie ? null : p[2], movie ? null : p[3]) : null;
        if (t == null) {
            StubServer.reply(ex, 200, HTML, "<html><head><title>Loading...</title></head><body><div id=\"root\"></div></body></html>");
            return;
        }
        String name = streamName("vidsrcru", p[0], p[1], movie ? null : p[2], movie ? null : p[3]);
        StubServer.reply(ex, 200, HTML, "<html><head><title>" + t.get("title").getAsString() + "</title></head><body>"
                + "<div id=\"root\"><button class=\"play_btn\" onclick=\"hls.loadSource('" + base + "/file2/" + name
                + "/master.m3u8')\">Play</button></div></body></html>");
    }

    // ---- Vidzee: AES-GCM wrapped key (core), AES-CBC encrypted links per server (player) ----

    private static void vidzeeCore(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        if (!p[0].equals("api-key")) {
            notFound(ex);
            return;
        }
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] key = MessageDigest.getInstance("SHA-256").digest(VIDZEE_PASS.getBytes(StandardCharsets.UTF_8));
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = gcm.doFinal(VIDZEE_KEY.getBytes(StandardCharsets.UTF_8)); // ciphertext | tag
        int ct = sealed.length - 16;
        byte[] out = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(sealed, ct, out, 12, 16);
        System.arraycopy(sealed, 0, out, 28, ct);
        StubServer.reply(ex, 200, "text/plain", Base64.getEncoder().encodeToString(out));
    }

    private static void vidzeePlayer(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        Map<String, String> q = StubServer.query(ex);
        String type = q.containsKey("ss") ? "tv" : "movie";
        JsonObject t = p.length == 2 && p[1].equals("server")
                ? title("vidzee/" + q.get("sr"), type, q.get("id"), q.get("ss"), q.get("ep")) : null;
        if (t == null) {
            notFound(ex);
            return;
        }
        String name = streamName("vidzee" + q.get("sr"), type, q.get("id"), q.get("ss"), q.get("ep"));
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        byte[] key = new byte[32];
        byte[] keyBytes = VIDZEE_KEY.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(keyBytes, 0, key, 0, Math.min(32, keyBytes.length));
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        Base64.Encoder b64 = Base64.getEncoder();
        String inner = b64.encodeToString(iv) + ":"
                + b64.encodeToString(cbc.doFinal(hlsUrl(s, name).getBytes(StandardCharsets.UTF_8)));
        StubServer.reply(ex, 200, JSON, "{\"url\":[{\"link\":\""
                + b64.encodeToString(inner.getBytes(StandardCharsets.UTF_8)) + "\"}],"
                + "\"tracks\":[{\"lang\":\"English\",\"url\":\"" + s.url("/streams/hls/" + name + "/subs.vtt") + "\"}]}");
    }

    // ---- PrimeSrc: server list, link per key, mirror pages (VidHide packed, Vidnest plain) ----

    private static void primesrc(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        Map<String, String> q = StubServer.query(ex);
        String path = String.join("/", p);
        if (path.equals("api/v1/s")) {
            String type = q.get("type");
            if (title("primesrc", type, q.get("tmdb"), q.get("season"), q.get("episode")) == null) {
                notFound(ex);
                return;
            }
            String name = streamName("primesrc", type, q.get("tmdb"), q.get("season"), q.get("episode"));
            StubServer.reply(ex, 200, JSON, "{\"servers\":[{\"name\":\"Filelions\",\"key\":\"" + ref("vidhide|" + name)
                    + "\"},{\"name\":\"Vidnest\",\"key\":\"" + ref("vidnest.io|" + name) + "\"}]}");
        } else if (path.equals("api/v1/l") && q.containsKey("key")) {
            String[] k = new String(Base64.getUrlDecoder().decode(q.get("key")), StandardCharsets.UTF_8).split("\\|");
            StubServer.reply(ex, 200, JSON, "{\"link\":\"" + base + "/mirror/" + k[0] + "/e/" + ref(k[1]) + "\"}");
        } else if (p.length == 4 && p[0].equals("mirror") && p[2].equals("e")) {
            String name = new String(Base64.getUrlDecoder().decode(p[3]), StandardCharsets.UTF_8);
            String stream = hlsUrl(s, name);
            String script = p[1].equals("vidhide")
                    ? Packer.pack("var links={\"hls2\":\"" + stream + "\",\"hls4\":\"/streams/hls/" + name
                    + "/master.m3u8\"};jwplayer(\"vplayer\").setup({sources:[{file:links.hls4||links.hls2,type:\"hls\"}]});")
                    : "jwplayer(\"vplayer\").setup({file: \"" + stream + "\", type: \"hls\"});";
            StubServer.reply(ex, 200, HTML, "<html><body><div id=\"vplayer\"></div><script type=\"text/javascript\">"
                    + script + "</script></body></html>");
        } else {
            notFound(ex);
        }
    }

    // ---- Videasy: sources of one provider for a title ----

    private static void videasy(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        Map<String, String> q = StubServer.query(ex);
        String type = q.get("mediaType");
        JsonObject t = p.length == 2 && p[1].equals("sources-with-title")
                ? title("videasy/" + p[0], type, q.get("tmdbId"), q.get("seasonId"), q.get("episodeId")) : null;
        if (t == null) {
            notFound(ex);
            return;
        }
        String name = streamName("videasy-" + p[0], type, q.get("tmdbId"), q.get("seasonId"), q.get("episodeId"));
        StubServer.reply(ex, 200, JSON, "{\"sources\":[{\"url\":\"" + hlsUrl(s, name) + "\"}],"
                + "\"subtitles\":[{\"url\":\"" + s.url("/streams/hls/" + name + "/subs.vtt")
                + "\",\"language\":\"English\",\"lang\":\"en\"}]}");
    }

    // ---- HDbox/MovieBox: token cookie, search, detail with dubs, play (qualities), captions ----

    private static void hdboxApi(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        String path = String.join("/", p);
        if (path.equals("wefeed-h5api-bff/country-code")) {
            String token = UUID.randomUUID().toString();
            HDBOX_TOKENS.add(token);
            ex.getResponseHeaders().add("Set-Cookie", "token=" + token + "; Path=/; HttpOnly");
            StubServer.reply(ex, 200, JSON, "{\"code\":0}");
            return;
        }
        if (!authorized(ex)) return;
        JsonObject all = JsonParser.parseString(StubServer.text("streams/titles.json")).getAsJsonObject();
        if (path.equals("wefeed-h5api-bff/subject/search") && "POST".equals(ex.getRequestMethod())) {
            JsonObject req = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject();
            String keyword = req.get("keyword").getAsString().toLowerCase();
            String wanted = req.get("subjectType").getAsInt() == 1 ? "movie/" : "tv/";
            JsonArray items = new JsonArray();
            for (Map.Entry<String, com.google.gson.JsonElement> e : all.entrySet()) {
                JsonObject t = e.getValue().getAsJsonObject();
                if (e.getKey().startsWith(wanted) && t.get("title").getAsString().toLowerCase().contains(keyword)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("title", t.get("title").getAsString());
                    item.addProperty("releaseDate", t.get("year").getAsString() + "-05-01");
                    item.addProperty("detailPath", slug(t) + "-" + e.getKey().substring(wanted.length()));
                    items.add(item);
                }
            }
            StubServer.reply(ex, 200, JSON, "{\"code\":0,\"data\":{\"items\":" + items + "}}");
        } else if (path.equals("wefeed-h5api-bff/detail")) {
            String detailPath = StubServer.query(ex).getOrDefault("detailPath", "");
            String id = detailPath.replaceAll("^.*?-(\\d+)(-[a-z]+)?$", "$1");
            if (!all.has("movie/" + id) && !all.has("tv/" + id)) {
                notFound(ex);
                return;
            }
            StubServer.reply(ex, 200, JSON, "{\"code\":0,\"data\":{\"subject\":{\"subjectId\":\"sj" + id
                    + "\",\"detailPath\":\"" + detailPath + "\",\"dubs\":["
                    + "{\"lanName\":\"Original Audio\",\"lanCode\":\"en\",\"subjectId\":\"sj" + id + "\",\"detailPath\":\""
                    + detailPath + "\",\"original\":true},{\"lanName\":\"French dub\",\"lanCode\":\"fr\",\"subjectId\":\"sj"
                    + id + "fr\",\"detailPath\":\"" + detailPath + "-fr\",\"original\":false}]}}}");
        } else {
            notFound(ex);
        }
    }

    private static void hdboxSite(StubServer s, HttpExchange ex, String base, String[] p) throws Exception {
        if (!authorized(ex)) return;
        Map<String, String> q = StubServer.query(ex);
        String subject = q.getOrDefault("subjectId", "");
        String path = String.join("/", p);
        if (path.equals("wefeed-h5api-bff/subject/play") && subject.startsWith("sj")) {
            String name = "hdbox-" + subject + "-" + q.get("se") + "-" + q.get("ep");
            StubServer.reply(ex, 200, JSON, "{\"code\":0,\"data\":{\"streams\":["
                    + "{\"id\":\"" + name + "-720\",\"resolutions\":\"720\",\"url\":\"" + hlsUrl(s, name + "-720") + "\"},"
                    + "{\"id\":\"" + name + "-1080\",\"resolutions\":\"1080\",\"url\":\"" + hlsUrl(s, name + "-1080")
                    + "\"}]}}");
        } else if (path.equals("wefeed-h5api-bff/subject/caption") && q.getOrDefault("id", "").startsWith("hdbox-")) {
            String id = subject.replaceAll("\\D", "");
            JsonArray captions = new JsonArray();
            if (java.nio.file.Files.exists(StubServer.data("subs/" + id + ".en.srt"))) {
                JsonObject c = new JsonObject();
                c.addProperty("lan", "en");
                c.addProperty("lanName", "English");
                c.addProperty("url", s.url("/subs/file/" + id + ".en.srt"));
                captions.add(c);
            }
            StubServer.reply(ex, 200, JSON, "{\"code\":0,\"data\":{\"captions\":" + captions + "}}");
        } else {
            notFound(ex);
        }
    }

    private static boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !HDBOX_TOKENS.contains(auth.substring(7))) {
            StubServer.reply(ex, 401, JSON, "{\"code\":401,\"message\":\"token required\"}");
            return false;
        }
        return true;
    }

    private static String slug(JsonObject t) {
        return t.get("title").getAsString().toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }
}
