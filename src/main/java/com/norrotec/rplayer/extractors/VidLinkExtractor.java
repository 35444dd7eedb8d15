/*
 * Finds a stream by loading the player page in a JavaScript-enabled WebView and hooking its fetch
 * calls. extract builds the page address and posts startWebViewLoad to the main thread. That step
 * arms a 25-second timeout, registers StreamFoundBridge as "Android" with a fresh random token,
 * and injects a fetch hook when the page finishes loading. Whichever of the bridge or the timeout
 * handles the result reports to coordinatorCallback and tears down. destroy clears the timeout and
 * releases the WebView on the main thread.
 */
package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.SecureRandom;

public class VidLinkExtractor implements MediaExtractor {
    private static final String TAG = "VidLinkDebug";
    /**
     * Package-visible so StreamFoundBridge can cancel the timeout and post work to the same main
     * looper.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebView webView;
    private final Context context;
    private final String mainUrl = System.getProperty("vidlink.base.url", "https://vidlink.pro");
    Runnable timeoutRunnable;
    Callback coordinatorCallback;
    /**
     * Read on the JavaScript bridge thread and written on the main thread, hence volatile.
     */
    volatile String bridgeToken;

    public VidLinkExtractor(Context context) {
        // Only the application context is kept, and each WebView is created from it.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "VidLink";
    }

    @Override
    public void extract(String tmdbId, String type, String season, String episode, String year, Callback callback) {
        // Each call replaces the callback, so a load still running reports to the newest caller.
        this.coordinatorCallback = callback;

        // Construct the target URL based on content type
        String targetUrl;
        if ("movie".equals(type)) {
            targetUrl = mainUrl + "/movie/" + tmdbId;
        } else {
            targetUrl = mainUrl + "/tv/" + tmdbId + "/" + season + "/" + episode;
        }
        
        // WebView must be created and driven on the main thread, so the load is posted there.
        mainHandler.post(() -> startWebViewLoad(targetUrl));
    }

    private void startWebViewLoad(String url) {
        // Cancels any earlier timeout and destroys any earlier WebView, so only one load is live
        // at a time.
        mainHandler.removeCallbacks(timeoutRunnable);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Images are neither loaded nor fetched; the script only needs the page's API calls.
        webView.getSettings().setLoadsImagesAutomatically(false);
        webView.getSettings().setBlockNetworkImage(true);

        // The WebView's default user agent is passed to the bridge, which reports it with the
        // stream.
        String defaultUA = webView.getSettings().getUserAgentString();

        // Fail if no stream is reported before the timeout
        timeoutRunnable = () -> {
            // The check on webView skips the failure report after destroy has already cleared the
            // view.
            if (webView != null) {
                coordinatorCallback.onFailure("VidLink: Timeout waiting for stream");
                destroy();
            }
        };
        // The 25-second limit runs from the start of the load, not from the page finishing.
        mainHandler.postDelayed(timeoutRunnable, 25000);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Inject JS to intercept the API calls made by the player
                injectInterceptor(view);
            }
        });
        
        // A fresh token per load means the bridge rejects messages carrying an earlier load's
        // token.
        bridgeToken = newBridgeToken();
        // The name "Android" must match window.Android in the injected script.
        webView.addJavascriptInterface(new StreamFoundBridge(this, defaultUA), "Android");
        webView.loadUrl(url);
    }

    /**
     * Wraps window.fetch so each response whose URL contains "/api/b/" is cloned and its JSON sent
     * with the token. The original response goes back to the page unchanged, and JSON errors are
     * swallowed in the page. The hook is injected on page finish, so fetches made before then are
     * not seen.
     */
    private void injectInterceptor(WebView view) {
        // This script hooks into the browser's fetch API.
        // Whenever the VidLink player fetches from /api/b/,
        // we catch the response and pass it to the Android.onStreamFound java bridge.
        String js =
                "(function() {\n" +
                "    const token = '" + bridgeToken + "';\n" +
                "    const originalFetch = window.fetch;\n" +
                "    window.fetch = async function(...args) {\n" +
                "        const response = await originalFetch(...args);\n" +
                "        const clone = response.clone();\n" +
                "        const url = response.url;\n" +
                "        if (url.includes('/api/b/')) {\n" +
                "            clone.json().then(data => {\n" +
                "                window.Android.onStreamFound(JSON.stringify({token: token, data: data}));\n" +
                "            }).catch(err => {});\n" +
                "        }\n" +
                "        return response;\n" +
                "    };\n" +
                "})();";
        view.evaluateJavascript(js, null);
    }

    /**
     * Sixteen random bytes are written as 32 lowercase hex characters; "%02x" pads each byte, so
     * 0x0a becomes "0a".
     */
    private static String newBridgeToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Override
    public void destroy() {
        // The WebView work is posted, so this can be called from any thread. A second call finds
        // webView null and does nothing.
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.post(() -> {
            if (webView != null) {
                webView.stopLoading();
                webView.destroy();
                webView = null;
            }
        });
    }
}
