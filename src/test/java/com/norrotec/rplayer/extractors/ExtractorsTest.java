/*
 * Exercises the extractor layer against one StubServer shared by the whole class. It covers
 * ExtractionCoordinator's server list and fallback order, the HTTP-based extractors,
 * HDboxExtractor, and SubtitleFetcher under different preference settings. Robolectric's WebView
 * records what it is asked to load but loads nothing, so the WebView tests act out the page
 * themselves. They fetch the HTML with OkHttp, report page finishes to the WebViewClient, answer
 * evaluateJavascript callbacks and call the JavaScript interface objects by reflection. Result
 * collects the output of either callback interface, and the local await idles the main looper
 * until a Result is done.
 */
package com.norrotec.rplayer.extractors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrotec.rplayer.models.StreamSource;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExtractorsTest {

    private static StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    /** Records what an extraction reports, through the coordinator or directly. */
    static class Result implements ExtractionCoordinator.Callback, MediaExtractor.Callback {
        /**
         * The fields are volatile because extractors may call back on other threads while the test
         * thread polls done().
         */
        volatile String url, referer, error;
        volatile List<SubtitleInfo> subs;

        /**
         * The referer is written before the url; since done() watches url, a non-null url means
         * the referer is already visible.
         */
        @Override public void onExtractionComplete(StreamSource s) { referer = s.getReferer(); url = s.getUrl(); }
        @Override public void onExtractionError(String e) { error = e; }
        @Override public void onProgress(String message) { }
        /**
         * Writes subs and referer before url for the same reason as above.
         */
        @Override public void onSuccess(String u, String r, String ua, List<SubtitleInfo> s) { subs = s; referer = r; url = u; }
        /**
         * The three-argument form passes an empty list, so subs is never null after a success.
         */
        @Override public void onSuccess(String u, String r, String ua) { onSuccess(u, r, ua, new ArrayList<>()); }
        @Override public void onFailure(String e) { error = e; }
        boolean done() { return url != null || error != null; }
    }

    /**
     * Polls for up to 15000 ms. Each round idles the main looper so that posted callbacks run,
     * then sleeps 5 ms. It fails with "no result in time" if the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no result in time", done.getAsBoolean());
    }

    /**
     * Returns the status code and body joined by a newline, for example "200\n#EXTM3U...". That is
     * why callers strip four characters to get the bare body. A null referer sends no Referer
     * header.
     */
    static String get(String url, String referer) throws Exception {
        Request.Builder b = new Request.Builder().url(url);
        if (referer != null) b.header("Referer", referer);
        // try-with-resources closes the response and its body after reading.
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return r.code() + "\n" + r.body().string();
        }
    }

    /** The stream is an HLS playlist that the stand-in serves. */
    static void assertPlaylist(String url, String referer) throws Exception {
        // The URL must point at the stub server, and fetching it with the given referer must
        // return 200 with a body that starts with #EXTM3U.
        assertTrue(url, url.startsWith(server.url("/")));
        assertTrue(get(url, referer).startsWith("200\n#EXTM3U"));
    }

    private Result run(ExtractionCoordinator c, int index, String id, String type, String s, String e)
            throws InterruptedException {
        // Each call uses a fresh Result, so no earlier url or error can end the wait early.
        Result r = new Result();
        c.extractSpecific(index, id, type, s, e, null, r);
        await(r::done);
        return r;
    }

    @Test
    public void coordinatorRunsItsServersInOrderAndMovesOnWhenOneFails() throws Exception {
        ExtractionCoordinator c = new ExtractionCoordinator(context);
        List<String> names = new ArrayList<>();
        for (ExtractionCoordinator.ExtractorDefinition d : c.getAvailableExtractors()) names.add(d.getName());
        // The coordinator lists 27 servers; index 0 to 5 and index 26 are fixed here, and other
        // tests select servers by these indexes.
        assertEquals(27, names.size());
        assertEquals(Arrays.asList("VixSrc", "Vidsrc", "VidLink", "MoviesAPI", "VidsrcRu", "Neon"), names.subList(0, 6));
        assertEquals("PrimeSrc", names.get(26));

        // As the player falls back: Neon's provider lacks the episode, Yoru plays movies only, Cypher has it
        List<String> tried = new ArrayList<>();
        Result r = null;
        // Starts at Neon's index and moves to the next server until a run reports a url, each time
        // asking for episode 2 of season 1 of show 3001.
        for (int i = names.indexOf("Neon"); r == null || r.url == null; i++) {
            tried.add(names.get(i));
            r = run(c, i, "3001", "tv", "1", "2");
        }
        assertEquals(Arrays.asList("Neon", "Yoru", "Cypher"), tried);
        assertPlaylist(r.url, null);
        // Index 99 lies past the 27 servers and yields an error containing "not found".
        assertTrue(run(c, 99, "3001", "tv", "1", "2").error.contains("not found"));
        c.destroyAll();
    }

    @Test
    public void httpExtractorsFindTheStandInStreams() throws Exception {
        ExtractionCoordinator c = new ExtractionCoordinator(context);
        // VixSrc: API -> embed page tokens -> signed playlist, fetched with the embed page as Referer
        Result vix = run(c, 0, "1001", "movie", null, null);
        assertTrue(vix.referer.startsWith(server.url("/vixsrc/embed/")));
        assertPlaylist(vix.url, vix.referer);
        // An id the server doesn't know, 9999, makes the error carry the HTTP 404.
        assertTrue(run(c, 0, "9999", "movie", null, null).error.contains("404"));
        // Vidzee (Nflix = server 0): AES-GCM wrapped key, AES-CBC link
        assertPlaylist(run(c, 13, "3001", "tv", "1", "3").url, null);
        assertNotNull(run(c, 13, "3001", "tv", "1", "4").error);
        // PrimeSrc: the first mirror's page is packed (not read by its VidHide branch), the next one plays
        Result prime = run(c, 26, "1001", "movie", null, null);
        assertTrue(prime.url.endsWith("/streams/hls/primesrc-movie-1001/master.m3u8"));
        assertTrue(prime.referer.contains("/mirror/vidnest.io/"));
        assertPlaylist(prime.url, null);
        c.destroyAll();
    }

    @Test
    public void hdboxFindsTheTitleWithItsDubsQualitiesAndCaptions() throws Exception {
        Result r = new Result();
        // Searches by title, with "2025" as the year.
        new HDboxExtractor().extract("The Glass Harbor", "movie", null, null, "2025", r);
        await(r::done);
        assertTrue(r.url.contains("/hdbox-sj1001-0-0-1080/"));
        assertPlaylist(r.url, null);
        // availableQualities and availableDubs are static, so each extraction replaces what the
        // previous one left, whichever instance ran it.
        assertEquals(2, HDboxExtractor.availableQualities.size());
        assertEquals("MovieBox", r.subs.get(0).source);
        HDboxExtractor.DubInfo dub = HDboxExtractor.availableDubs.get(1);
        assertEquals("French dub", dub.name);

        Result dubbed = new Result();
        // A dub is requested by passing "DUB||subjectId||detailPath" as the title, with no year.
        new HDboxExtractor().extract("DUB||" + dub.subjectId + "||" + dub.detailPath, "movie", null, null, null, dubbed);
        await(dubbed::done);
        assertTrue(dubbed.url.contains("/hdbox-sj1001fr-0-0-1080/"));
        Result otherYear = new Result();
        // The same title with year "2015" finds no match, so the year takes part in matching.
        new HDboxExtractor().extract("The Glass Harbor", "movie", null, null, "2015", otherYear);
        await(otherYear::done);
        assertTrue(otherYear.error.contains("No match"));
    }

    private List<SubtitleInfo> fetchSubtitles(SubtitleFetcher fetcher) throws InterruptedException {
        // Failure adds null, so the wait ends either way and the method returns null on failure.
        List<List<SubtitleInfo>> out = new ArrayList<>();
        fetcher.fetchMovieSubtitles("The Glass Harbor", "1001", "tt9001001", null, "VidLink", "2025",
                new SubtitleFetcher.SubtitleCallback() {
                    @Override public void onSubtitlesLoaded(List<SubtitleInfo> subtitles) { out.add(subtitles); }
                    @Override public void onSubtitlesFailed(Exception error) { out.add(null); }
                });
        await(() -> !out.isEmpty());
        return out.get(0);
    }

    private static Set<String> sources(List<SubtitleInfo> subs, String language) {
        Set<String> out = new HashSet<>();
        // Collects the distinct source names of the subtitles in one language.
        for (SubtitleInfo s : subs) if (s.languageCode.equals(language)) out.add(s.source);
        return out;
    }

    @Test
    public void subtitlesComeFromEachProviderSwitchedOnAndZipsAreUnpacked() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // commit writes synchronously, so the fetcher created next already sees the key.
        prefs.edit().putString("subdl_api_key", "key-1").commit();
        SubtitleFetcher fetcher = new SubtitleFetcher(context, context.getCacheDir());
        List<SubtitleInfo> subs = fetchSubtitles(fetcher);
        assertEquals(new HashSet<>(Arrays.asList("Wyzie", "SubDL", "OpenSubtitles", "MovieBox")), sources(subs, "en"));
        // Arabic declared in CP1252 cannot hold Arabic script: dropped where the encoding is given
        assertEquals(new HashSet<>(Arrays.asList("SubDL")), sources(subs, "ar"));

        String zip = null;
        // If several English entries come from SubDL, the last one is kept.
        for (SubtitleInfo s : subs) if (s.source.equals("SubDL") && s.languageCode.equals("en")) zip = s.url;
        // Returns a URI string; its path is read back and must match the plain srt file byte for
        // byte.
        String saved = fetcher.downloadAndUnzipIfNeeded(zip);
        assertEquals(new String(Files.readAllBytes(StubServer.data("subs/1001.en.srt"))),
                new String(Files.readAllBytes(new File(Uri.parse(saved).getPath()).toPath())));

        // With OpenSubtitles switched off and the SubDL key blank, only the two remaining
        // providers supply English.
        prefs.edit().putBoolean("enable_opensubtitles", false).putString("subdl_api_key", "").commit();
        assertEquals(new HashSet<>(Arrays.asList("Wyzie", "MovieBox")), sources(fetchSubtitles(fetcher), "en"));
    }

    // ---- WebView extractors: their pages are loaded by the test as the WebView would ----

    static WebView webViewOf(Object extractor) throws Exception {
        // Reads the extractor's private webView field by reflection; getDeclaredField throws
        // NoSuchFieldException if the class has no such field.
        Field f = extractor.getClass().getDeclaredField("webView");
        f.setAccessible(true);
        return (WebView) f.get(extractor);
    }

    /** The page last loaded has finished, as the WebView reports it to its client. */
    static ShadowWebView pageFinished(WebView v) {
        ShadowWebView w = shadowOf(v);
        // Reports the last loaded URL as finished, which moves the extractor on to its next step.
        w.getWebViewClient().onPageFinished(v, w.getLastLoadedUrl());
        return w;
    }

    /** Calls a method of a JavaScript interface object, as page script does. */
    static void js(ShadowWebView w, String name, String method, String arg) throws Exception {
        // Looks up the object registered under that interface name; getMethod finds only a public
        // method that takes a single String.
        Object bridge = w.getJavascriptInterface(name);
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    static WebResourceRequest request(String url) {
        // Minimal GET request; only getUrl carries data, and the headers are an empty map.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static void idle() {
        // Runs every task already due on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vidsrcWarmsUpFiltersRequestsAndFollowsItsThreePages() throws Exception {
        Result r = new Result();
        VidsrcExtractor vidsrc = new VidsrcExtractor(context);
        // Extraction starts with the shared warm-up, whose WebView the test reads from
        // WarmUpManager.
        vidsrc.extract("1001", "movie", null, null, null, r);
        WebViewWarmUp warmUp = WarmUpManager.getInstance().current;
        assertEquals(server.url("/vidsrc/"), shadowOf(warmUp.webView).getLastLoadedUrl());
        // Finishing the warm-up page marks it complete; idling afterwards lets the extractor load
        // its embed page.
        pageFinished(warmUp.webView);
        assertTrue(WarmUpManager.getInstance().isComplete());
        idle();

        WebView v = webViewOf(vidsrc);
        ShadowWebView w = shadowOf(v);
        String embed = w.getLastLoadedUrl();
        assertEquals(server.url("/vidsrc/embed/movie?tmdb=1001"), embed);
        WebViewClient client = w.getWebViewClient();
        // A request for a third-party script is answered with an empty body, while the embed page
        // itself gets null, so the WebView loads it normally.
        assertEquals("", new String(client.shouldInterceptRequest(null,
                request("https://www.googletagmanager.com/gtm.js?id=1")).getData().readAllBytes()));
        assertNull(client.shouldInterceptRequest(null, request(embed)));

        // Page 1: no challenge, not unavailable, then the iframe is read
        pageFinished(v);
        // Answering the first check makes the extractor evaluate the second one, whose callback is
        // then the last registered.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // Hands over the src of the iframe inside div#the_frame, as the page script would.
        js(w, "AndroidFirst", "processResult",
                Jsoup.parse(get(embed, null)).selectFirst("div#the_frame iframe").attr("src"));
        idle();
        // Page 2: the src of loadIframe
        String rcp = w.getLastLoadedUrl();
        pageFinished(v);
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // Captures the single-quoted value that follows "src:" in page 2's HTML.
        Matcher m = Pattern.compile("src:\\s*'([^']+)'").matcher(get(rcp, null));
        assertTrue(m.find());
        js(w, "AndroidSecond", "processSrc", m.group(1));
        idle();
        // Page 3 is loaded with page 2 as Referer; its HTML holds the playlist
        assertEquals(rcp, w.getLastAdditionalHttpHeaders().get("Referer"));
        // Fetched with page 2 as Referer, just as the WebView was asked to load it.
        String html = get(w.getLastLoadedUrl(), rcp);
        assertTrue(html.startsWith("200"));
        pageFinished(v);
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // Passing page 3's HTML leads to the result, which await then waits for.
        js(w, "M3U8Interface", "processHTML", html);
        await(r::done);
        assertPlaylist(r.url, null);
        vidsrc.destroy();
    }

    @Test
    public void vidLinkBridgeTakesTheApiReplyOnlyWithItsToken() throws Exception {
        Result r = new Result();
        VidLinkExtractor vidLink = new VidLinkExtractor(context);
        vidLink.extract("1001", "movie", null, null, null, r);
        idle();
        ShadowWebView w = shadowOf(webViewOf(vidLink));
        assertEquals(server.url("/vidlink/movie/1001"), w.getLastLoadedUrl());
        pageFinished(webViewOf(vidLink));
        // The token is taken from the script the extractor injected into the page.
        Matcher token = Pattern.compile("const token = '(\\w+)'").matcher(w.getLastEvaluatedJavascript());
        assertTrue(token.find());

        // substring(4) strips the "200\n" prefix that get adds.
        String reply = get(server.url("/vidlink/api/b/movie/1001"), null).substring(4);
        StreamFoundBridge bridge = (StreamFoundBridge) w.getJavascriptInterface("Android");
        // A reply with the wrong token is ignored, so url stays null.
        bridge.onStreamFound("{\"token\":\"forged\",\"data\":" + reply + "}");
        assertNull(r.url);
        // The reply carrying the injected token is accepted at once, so the playlist is checked
        // without waiting.
        bridge.onStreamFound("{\"token\":\"" + token.group(1) + "\",\"data\":" + reply + "}");
        assertPlaylist(r.url, null);
        assertEquals("English", r.subs.get(0).originalDisplayName);
        idle();
    }

    @Test
    public void vidsrcRuReportsTheFirstFile2PlaylistRequest() throws Exception {
        Result r = new Result();
        VidsrcRuExtractor ru = new VidsrcRuExtractor(context);
        ru.extract("1001", "movie", null, null, null, r);
        idle();
        ShadowWebView w = shadowOf(webViewOf(ru));
        WebViewClient client = w.getWebViewClient();
        // The main page request is not intercepted.
        assertNull(client.shouldInterceptRequest(null, request(w.getLastLoadedUrl())));
        Matcher play = Pattern.compile("'([^']*/file2/[^']*)'").matcher(get(w.getLastLoadedUrl(), null));
        assertTrue(play.find());
        // Only the first request to the /file2/ playlist is reported: the first call returns a
        // response, and the same request again returns null.
        assertNotNull(client.shouldInterceptRequest(null, request(play.group(1))));
        assertNull(client.shouldInterceptRequest(null, request(play.group(1))));
        await(r::done);
        assertPlaylist(r.url, null);
    }
}
