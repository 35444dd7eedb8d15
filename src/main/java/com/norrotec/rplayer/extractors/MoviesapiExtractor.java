package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Extractor for Moviesapi which uses Vidora as a provider.
 * Steps:
 * 1. Load moviesapi.club/movie/{id}
 * 2. Inject JS to find iframe (vidora.stream)
 * 3. Load iframe
 * 4. Inject JS to find stream in jwplayer config
 */
public class MoviesapiExtractor implements MediaExtractor {
    private static final String TAG = "MoviesapiDebug";
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private final String mainUrl = System.getProperty("moviesapi.base.url", "https://moviesapi.club");
    private MediaExtractor.Callback coordinatorCallback;
    private Runnable timeoutRunnable;

    public MoviesapiExtractor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "Moviesapi";
    }

    @Override
    public void extract(String tmdbId, String type, String season, String episode, String year,
            MediaExtractor.Callback callback) {
        this.coordinatorCallback = callback;

        if (!"movie".equals(type)) {
            callback.onFailure("Moviesapi only supports movies");
            return;
        }

        String url = mainUrl + "/movie/" + tmdbId;

        mainHandler.post(() -> {
            mainHandler.removeCallbacks(timeoutRunnable);
            if (webView != null) {
                webView.stopLoading();
                webView.destroy();
            }
            webView = new WebView(context);
            setupWebViewSettings();

            // Fail if no source is reported before the timeout
            timeoutRunnable = () -> {
                if (webView != null) {
                    coordinatorCallback.onFailure("Moviesapi/Vidora: Timeout waiting for stream");
                    destroy();
                }
            };
            mainHandler.postDelayed(timeoutRunnable, 25000);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d(TAG,
                            "[JS Console] " + consoleMessage.message() + " -- From line " + consoleMessage.lineNumber()
                                    + " of " + consoleMessage.sourceId());
                    return true;
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String loadedUrl) {
                    if (loadedUrl.startsWith(mainUrl)) {
                        injectIframeFinder(view);
                    } else {
                        // Iframe/Player page
                        // Wait a bit for JS to initialize player
                        mainHandler.postDelayed(() -> injectSourceFinder(view), 4000);
                    }
                }
            });

            setupJSInterface();

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "https://pressplay.top/");
            webView.loadUrl(url, headers);
        });
    }

    private void setupWebViewSettings() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUserAgentString(
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
    }

    private void setupJSInterface() {
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onIframeFound(String src) {
                mainHandler.post(() -> {
                    Map<String, String> h = new HashMap<>();
                    h.put("Referer", "https://moviesapi.club/");
                    webView.loadUrl(src, h);
                });
            }

            @JavascriptInterface
            public void onSourceFound(String source, String domDump) {
                mainHandler.post(() -> {
                    mainHandler.removeCallbacks(timeoutRunnable);
                    if (source == null || source.isEmpty()) {
                        coordinatorCallback.onFailure("Moviesapi/Vidora: Source not found");
                    } else {
                        // The webview URL is the Vidora stream URL (Referer)
                        String referer = webView != null ? webView.getUrl() : "https://vidora.stream/";
                        String ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
                        coordinatorCallback.onSuccess(source, referer, ua);
                    }
                });
            }
        }, "MoviesJS");
    }

    private void injectIframeFinder(WebView wv) {
        String js = "(function() { " +
                "var f = document.querySelector('iframe'); " +
                "if(f) MoviesJS.onIframeFound(f.src); " +
                "else MoviesJS.onSourceFound('', ''); " +
                "})();";
        wv.evaluateJavascript(js, null);
    }

    private void injectSourceFinder(WebView wv) {
        // Looks for the stream in jwplayer, a generic player object or a video element
        String js = "(function() { " +
                " var link = ''; " +
                " try { " +
                "   if (window.jwplayer) { link = jwplayer().getPlaylist()[0].file; } " +
                "   else if (window.player) { link = player.source() || player.src(); } " +
                "   else { " +
                "      var vid = document.querySelector('video') || document.querySelector('video source'); " +
                "      if(vid) link = vid.src; " +
                "   } " +
                " } catch(e) { console.log('Error in extractor JS: ' + e); } " +
                " var dump = document.body.innerHTML.substring(0, 1000).replace(/\\n/g, ''); " +
                " MoviesJS.onSourceFound(link, dump);" +
                "})();";
        wv.evaluateJavascript(js, null);
    }

    @Override
    public void destroy() {
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.post(() -> {
            if (webView != null) {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.removeJavascriptInterface("MoviesJS");
                webView.onPause();
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        });
    }
}
