package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A specialized WebView client for extracting an HLS stream from a VidSrc-like embed page.
 *
 * This utility is designed to automate the process of finding a stream URL by mimicking browser behavior.
 *
 * It performs the following steps:
 * 1. Loads the embed URL and extracts the initial `iframe` source.
 * 2. Navigates to the intermediate `iframe` URL and extracts the final source from a JavaScript call.
 * 3. Navigates to the final source URL and parses the M3U8 stream link from the page's HTML.
 *
 * To use this class, call `extract()` and handle success or failure in the `MediaExtractor.Callback`.
 */
public class VidsrcExtractor implements MediaExtractor {

    private static final String TAG = "VidsrcExtractor";
    /**
     * Retries come on top of the first attempt, so up to three attempts run in total.
     */
    private static final int MAX_RETRIES = 2;

    // Timeout for extraction operations (90 seconds)
    private static final long EXTRACTION_TIMEOUT_MS = 90000L;

    // JavaScript Snippets
    private static final String JS_STEP_1_GET_IFRAME = "(function() { var iframe = document.querySelector('div#the_frame iframe'); AndroidFirst.processResult(iframe ? iframe.src : null); })();";
    /**
     * Takes the first single-quoted src: value from the first script containing "function
     * loadIframe". It reports null when none is found, so the Java side fails that step instead of
     * waiting for the timeout.
     */
    private static final String JS_STEP_2_EXTRACT_SRC = "(function() { " +
            "  var scripts = document.getElementsByTagName('script');" +
            "  for (var i = 0; i < scripts.length; i++) {" +
            "    var content = scripts[i].innerText || scripts[i].textContent;" +
            "    if (content && content.includes('function loadIframe')) {" +
            "      var match = content.match(/src:\\s*'([^']+)'/);" +
            "      if (match && match[1]) {" +
            "        AndroidSecond.processSrc(match[1]);" +
            "        return;" +
            "      }" +
            "    }" +
            "  }" +
            "  AndroidSecond.processSrc(null);" +
            "})();";
    private static final String JS_CHECK_MEDIA_UNAVAILABLE = "(function() { " +
            "var errorDiv = document.querySelector('div.error'); " +
            "if (errorDiv && errorDiv.innerText.includes('unavailable')) { return true; } " +
            "return document.title.includes('404 Not Found'); " +
            "})();";
    private static final String JS_CHECK_CLOUDFLARE = "(function() { " +
            "return document.querySelector('div.cf-turnstile, #challenge-form') !== null || " +
            "document.title.includes('Just a moment...'); " +
            "})();";

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    // Requests to these hosts are answered with an empty response
    private static final List<String> BLOCKED_DOMAINS = Arrays.asList(
            "googletagmanager.com",
            "google-analytics.com",
            "doubleclick.net",
            "facebook.net",
            "google.com",
            "analytics.js",
            "unpkg.com"
    );

    private final Context context;
    private WebView webView;
    private final VidsrcWebViewClient webViewClient;
    private final VidsrcWebChromeClient webChromeClient;
    private VidsrcCallback originalCallback;
    private MediaExtractor.Callback coordinatorCallback;
    private int retriesLeft;
    private final Handler mainHandler;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable timeoutRunnable;
    private String extractionUrl;
    private boolean preserveSession = false;

    /**
     * Both outcomes tear down the current WebView first. A failure with retries left re-runs
     * attemptExtraction after 500 ms, which builds a fresh WebView. Only after the last retry is
     * the failure handed to the coordinator.
     */
    private final VidsrcCallback internalCallback = new VidsrcCallback() {
        @Override
        public void onStreamUrlFound(String streamUrl, String referer) {
            destroy();
            if (originalCallback != null) {
                originalCallback.onStreamUrlFound(streamUrl, referer);
            }
            if (coordinatorCallback != null) {
                coordinatorCallback.onSuccess(streamUrl, null, referer);
            }
        }

        @Override
        public void onStreamUrlFailed(String error) {
            destroy();
            if (retriesLeft > 0) {
                retriesLeft--;
                mainHandler.postDelayed(() -> attemptExtraction(), 500);
            } else {
                if (originalCallback != null) {
                    originalCallback.onStreamUrlFailed(error);
                }
                if (coordinatorCallback != null) {
                    coordinatorCallback.onFailure(error);
                }
            }
        }
    };

    /**
     * currentStep decides which script onPageFinished runs on each loaded page; IDLE runs none.
     */
    private enum ExtractionStep {
        IDLE, STEP_1_GET_IFRAME, STEP_2_GET_PRORCP, STEP_3_GET_M3U8
    }

    private ExtractionStep currentStep = ExtractionStep.IDLE;

    public VidsrcExtractor(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.webViewClient = new VidsrcWebViewClient();
        this.webChromeClient = new VidsrcWebChromeClient();
    }

    /**
     * Implementation of MediaExtractor interface.
     */
    @Override
    public void extract(String tmdbId, String mediaType, String season, String episode, String year, Callback callback) {
        // The coordinator path always asks for warm-up, so an existing completed warm-up session
        // is reused.
        this.coordinatorCallback = callback;
        
        if ("movie".equals(mediaType)) {
            extractMovieUrl(tmdbId, true, null);
        } else {
            extractShowUrl(tmdbId, season, episode, true, null);
        }
    }

    public interface VidsrcCallback {
        void onStreamUrlFound(String m3u8Url, String referer);
        void onStreamUrlFailed(String error);
    }

    public void extractMovieUrl(String tmdbId, VidsrcCallback callback) {
        extractMovieUrl(tmdbId, false, callback);
    }

    public void extractShowUrl(String tmdbId, String season, String episode, VidsrcCallback callback) {
        extractShowUrl(tmdbId, season, episode, false, callback);
    }

    /**
     * Resets the retry budget and overwrites the shared URL and callback, so a new call replaces
     * any extraction in progress.
     */
    public void extractMovieUrl(String tmdbId, boolean useWarmup, VidsrcCallback callback) {
        this.extractionUrl = System.getProperty("vidsrc.base.url", "https://vidsrc-embed.ru") + "/embed/movie?tmdb=" + tmdbId;
        this.originalCallback = callback;
        this.retriesLeft = MAX_RETRIES;
        this.preserveSession = useWarmup;
        attemptExtraction();
    }

    public void extractShowUrl(String tmdbId, String season, String episode, boolean useWarmup, VidsrcCallback callback) {
        this.extractionUrl = System.getProperty("vidsrc.base.url", "https://vidsrc-embed.ru") + "/embed/tv?tmdb=" + tmdbId + "&season=" + season + "&episode=" + episode;
        this.originalCallback = callback;
        this.retriesLeft = MAX_RETRIES;
        this.preserveSession = useWarmup;
        attemptExtraction();
    }

    private void startExtractionWebView() {
        mainHandler.post(() -> {
            destroy();
            // Keep cookies/storage when preserving the session, clear them otherwise.
            boolean clearData = !preserveSession; 
            setupWebView(clearData, () -> loadFirstPage(extractionUrl));
        });
    }

    private void attemptExtraction() {
        final Runnable extractionRunnable = this::startExtractionWebView;

        WarmUpManager warmUpManager = WarmUpManager.getInstance();
        // After a fresh warm-up, preserveSession is set to true. startExtractionWebView then keeps
        // the warm-up cookies instead of clearing them.
        if (preserveSession && warmUpManager.isComplete()) {
            // Re-use existing successful session
            extractionRunnable.run();
        } else {
            // Start a fresh warm-up
            warmUpManager.startFresh(context, new WebViewWarmUp.WarmUpCallback() {
                @Override
                public void onWarmUpComplete(String userAgent) {
                    preserveSession = true; 
                    extractionRunnable.run();
                }

                @Override
                public void onWarmUpFailed(String error) {
                    // Warm-up failure consumes no retry and is reported to the caller's callback.
                    if (originalCallback != null) {
                        originalCallback.onStreamUrlFailed("Failed to prepare session: " + error);
                    } else if (coordinatorCallback != null) {
                        coordinatorCallback.onFailure("Failed to prepare session: " + error);
                    }
                }
            });
        }
    }

    private interface OnWebViewReadyCallback {
        void onReady();
    }

    /**
     * Clearing is asynchronous, so WebView creation and readyCallback wait for the cookie-removal
     * callback and are posted to the main thread. Without clearing, both run directly on the
     * caller's thread.
     */
    private void setupWebView(boolean clearData, OnWebViewReadyCallback readyCallback) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (clearData) {
            cookieManager.removeAllCookies(success -> {
                cookieManager.flush();
                WebStorage.getInstance().deleteAllData();
                mainHandler.post(() -> {
                    createExtractorWebView(cookieManager);
                    if (readyCallback != null) {
                        readyCallback.onReady();
                    }
                });
            });
        } else {
            createExtractorWebView(cookieManager);
            if (readyCallback != null) {
                readyCallback.onReady();
            }
        }
    }

    private void createExtractorWebView(CookieManager cookieManager) {
        webView = new WebView(context);
        // The third-party cookie flag is per WebView, so it must be set again on every new
        // instance.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.clearCache(true);
        webView.clearHistory();

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setUserAgentString(USER_AGENT);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setLoadsImagesAutomatically(true);
        ws.setBlockNetworkImage(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);
        // Lets https pages load http subresources.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Enable hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    @Override
    public void destroy() {
        // Timers are cancelled right away, even when no WebView exists, so an old timeout or
        // Cloudflare poll cannot report a failure after teardown.
        cancelTimeout();
        if (webViewClient != null) {
            webViewClient.cancelCloudflareCheck();
        }
        if (webView == null) return;

        // The field is cleared before the old instance is destroyed, so callbacks that check
        // webView for null stop early.
        final WebView wvToDestroy = webView;
        webView = null;
        mainHandler.post(() -> {
            try {
                wvToDestroy.stopLoading();
                // onPageFinished ignores about:blank, so this navigation triggers no extraction
                // step.
                wvToDestroy.loadUrl("about:blank");
                wvToDestroy.setWebViewClient(null);
                wvToDestroy.setWebChromeClient(null);
                wvToDestroy.onPause();
                wvToDestroy.removeAllViews();
                wvToDestroy.destroy();
            } catch (Exception e) {
                // Ignore cleanup errors
            }
        });
    }

    /**
     * Each call replaces the pending timer, so the 90 s window restarts at every step and at every
     * Cloudflare detection.
     */
    private void startTimeout(String step) {
        cancelTimeout();
        timeoutRunnable = () -> {
            // Routed through internalCallback, so a timeout uses up a retry like any other
            // failure.
            mainHandler.post(() -> internalCallback.onStreamUrlFailed("Time out please check your connection "));
        };
        timeoutHandler.postDelayed(timeoutRunnable, EXTRACTION_TIMEOUT_MS);
    }

    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    private void loadFirstPage(String targetUrl) {
        startTimeout("loadFirstPage");
        currentStep = ExtractionStep.STEP_1_GET_IFRAME;
        // @JavascriptInterface methods run on a WebView background thread, so the result is posted
        // to the main thread before the WebView is touched.
        class FirstPageInterface {
            @JavascriptInterface
            public void processResult(String iframeSrc) {
                mainHandler.post(() -> {
                    // Both a Java null and the text "null" count as missing.
                    if (iframeSrc == null || iframeSrc.equals("null")) {
                        internalCallback.onStreamUrlFailed("Media is not available please try again later");
                        return;
                    }
                    
                    // Convert relative URL to absolute URL
                    String absoluteIframeSrc = absolutizeUrl(targetUrl, iframeSrc);

                    // Proceed to load second page
                    loadSecondPageAndExtractSrc(absoluteIframeSrc);
                });
            }
        }
        // The interface is registered before loadUrl so the page loaded next can see it.
        webView.addJavascriptInterface(new FirstPageInterface(), "AndroidFirst");
        webView.loadUrl(targetUrl);
    }

    private void loadSecondPageAndExtractSrc(String iframeSrcUrl) {
        startTimeout("loadSecondPageAndExtractSrc");
        currentStep = ExtractionStep.STEP_2_GET_PRORCP;
        class SecondPageInterface {
            @JavascriptInterface
            public void processSrc(String src) {
                mainHandler.post(() -> {
                    if (src == null || src.equals("null")) {
                        internalCallback.onStreamUrlFailed("Media fetching failed please try again later");
                        return;
                    }
                    
                    // Convert relative URL to absolute URL
                    String absoluteSrc = absolutizeUrl(iframeSrcUrl, src);
                    
                    // Proceed to load third page
                    startM3U8Extraction(absoluteSrc, iframeSrcUrl);
                });
            }
        }
        webView.addJavascriptInterface(new SecondPageInterface(), "AndroidSecond");
        webView.loadUrl(iframeSrcUrl);
    }

    private void startM3U8Extraction(String extractedSrc, String originalUrl) {
        startTimeout("startM3U8Extraction");
        currentStep = ExtractionStep.STEP_3_GET_M3U8;
        class HtmlContentInterface {
            @JavascriptInterface
            public void processHTML(String html) {
                mainHandler.post(() -> {
                    // master.m3u8 is preferred over list.m3u8. Both file: "…/master.m3u8?t=1" and
                    // file: "…/master.m3u8" match.
                    Pattern masterPattern = Pattern.compile("file:\\s*\"([^\"]+master\\.m3u8[^\"]*)\"");
                    Matcher matcher = masterPattern.matcher(html);
                    if (matcher.find()) {
                        processAndCleanUrls(matcher.group(1), originalUrl);
                        return;
                    }

                    Pattern listPattern = Pattern.compile("file:\\s*\"([^\"]+list\\.m3u8[^\"]*)\"");
                    matcher = listPattern.matcher(html);
                    if (matcher.find()) {
                        processAndCleanUrls(matcher.group(1), originalUrl);
                        return;
                    }

                    internalCallback.onStreamUrlFailed("Media data not found in player configuration.");
                });
            }
        }
        webView.addJavascriptInterface(new HtmlContentInterface(), "M3U8Interface");
        Map<String, String> extraHeaders = new HashMap<>();
        // The second page URL is sent as Referer here and is also reported to the coordinator as
        // the stream's referer.
        extraHeaders.put("Referer", originalUrl);
        webView.loadUrl(extractedSrc, extraHeaders);
    }

    private void processAndCleanUrls(String rawUrls, String originalUrl) {
        String hostname = Uri.parse(originalUrl).getHost();
        String[] urlOptions = rawUrls.split("\\s+or\\s+");
        List<String> cleanedUrls = new ArrayList<>();
        for (String urlOption : urlOptions) {
            // Only single-digit placeholders such as {v1} to {v9} are replaced, always with the
            // second page's host.
            String cleaned = urlOption.trim().replaceAll("\\{v[0-9]\\}", hostname);
            if (cleaned.startsWith("//")) {
                cleaned = "https:" + cleaned;
            }
            cleanedUrls.add(cleaned);
        }

        if (!cleanedUrls.isEmpty()) {
            // Return the first URL as primary
            internalCallback.onStreamUrlFound(cleanedUrls.get(0), originalUrl);
        } else {
            internalCallback.onStreamUrlFailed("Failed to resolve M3U8 placeholders.");
        }
    }

    /**
     * A URL starting with "//" gets https, and anything starting with "http" is returned as is.
     * Anything else is resolved against base; if that fails, the input comes back unchanged.
     */
    private String absolutizeUrl(String base, String relative) {
        if (relative == null) return null;
        if (relative.startsWith("//")) return "https:" + relative;
        if (relative.startsWith("http")) return relative;
        try {
            URL baseUrl = new URL(base);
            URL absoluteUrl = new URL(baseUrl, relative);
            return absoluteUrl.toString();
        } catch (Exception e) {
            return relative;
        }
    }

    /**
     * Get the context used by this extractor.
     */
    public Context getContext() {
        return context;
    }

    @Override
    public String getName() {
        return "Vidsrc";
    }

    private class VidsrcWebViewClient extends WebViewClient {
        private final Handler cloudflareHandler = new Handler(Looper.getMainLooper());
        private Runnable cloudflareCheckRunnable = null;
        private int cloudflareCheckCount = 0;
        /**
         * Polls run every 1000 ms, so 20 checks is about 20 s, well inside the 90 s timeout
         * restarted on detection.
         */
        private static final int MAX_CLOUDFLARE_CHECKS = 20; // 20 seconds max

        public void cancelCloudflareCheck() {
            if (cloudflareCheckRunnable != null) {
                cloudflareHandler.removeCallbacks(cloudflareCheckRunnable);
                cloudflareCheckRunnable = null;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString().toLowerCase();
            // This is a substring test on the lowercased URL, so any URL containing one of these
            // strings is answered with an empty text/plain body, including subdomains and query
            // strings.
            if (BLOCKED_DOMAINS.stream().anyMatch(url::contains)) {
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new navigation cancels polling left over from the previous page so a stale poll
            // cannot advance the step.
            cancelCloudflareCheck();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Skips pages finishing after teardown and the about:blank load used during destroy.
            if (webView != null && !url.equals("about:blank")) {
                    view.evaluateJavascript(JS_CHECK_CLOUDFLARE, result -> {
                        if ("true".equals(result)) {
                        // Cloudflare challenge detected - start timeout and poll for completion
                        startTimeout("Cloudflare-Solver");
                        // The count restarts with every new detection.
                        cloudflareCheckCount = 0;
                        cloudflareCheckRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (webView == null) return;
                                cloudflareCheckCount++;
                                
                                webView.evaluateJavascript(JS_CHECK_CLOUDFLARE, pageResult -> {
                                    // If still Cloudflare and under limit, keep checking.
                                    if ("true".equals(pageResult) && cloudflareCheckCount < MAX_CLOUDFLARE_CHECKS) {
                                        cloudflareHandler.postDelayed(this, 1000);
                                    } else {
                                        // Fail if the challenge is still shown, otherwise continue with the current step
                                        if ("true".equals(pageResult)) {
                                            internalCallback.onStreamUrlFailed("Cloudflare challenge timed out.");
                                        } else {
                                            // The challenge has cleared, so the step runs on the
                                            // page now shown.
                                            proceedWithExtractionStep(view);
                                        }
                                    }
                                });
                            }
                        };
                        cloudflareHandler.postDelayed(cloudflareCheckRunnable, 1000);
                    } else {
                        proceedWithExtractionStep(view);
                    }
                });
            }
        }

        private void proceedWithExtractionStep(WebView view) {
            if (view == null) return;
            switch (currentStep) {
                case STEP_1_GET_IFRAME:
                    // Checked first so an error or 404 page fails with its own message instead of
                    // the generic missing-iframe one.
                    view.evaluateJavascript(JS_CHECK_MEDIA_UNAVAILABLE, result -> {
                        if ("true".equals(result)) {
                            internalCallback.onStreamUrlFailed("Media is unavailable.");
                        } else {
                            view.evaluateJavascript(JS_STEP_1_GET_IFRAME, null);
                        }
                    });
                    break;
                case STEP_2_GET_PRORCP:
                    view.evaluateJavascript(JS_STEP_2_EXTRACT_SRC, null);
                    break;
                case STEP_3_GET_M3U8:
                    view.evaluateJavascript("(function() { M3U8Interface.processHTML(document.documentElement.outerHTML); })();", null);
                    break;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private static class VidsrcWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks every console message as handled, so none reach the default
            // log.
            return true;
        }
    }
}
