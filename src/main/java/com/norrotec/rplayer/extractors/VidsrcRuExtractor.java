/*
 * Finds a playable HLS stream for a movie or TV episode by loading the embed page in a hidden
 * WebView and watching its network requests. extract stores the callback, resets the found flag,
 * bumps the generation and posts loadPage to the main thread. loadPage replaces any earlier
 * WebView, arms a 30 s timeout and installs a client that checks the page for an empty template,
 * injects an auto-clicker and intercepts the first "/file2/" ".m3u8" request. Success, failure and
 * timeout each report once through the callback and then tear down the WebView via destroy.
 */
package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

public class VidsrcRuExtractor implements MediaExtractor {
    private static final String TAG = "VidsrcRuDebug";
    /**
     * The base URL can be overridden by a system property. It forms the embed URL, and mainUrl +
     * "/" is passed as the second onSuccess argument.
     */
    private final String mainUrl = System.getProperty("vidsrcru.base.url", "https://vidsrc.ru");
    /**
     * This agent is sent with every page request and handed to onSuccess, so later stream requests
     * can use the same agent.
     */
    private static final String MOBILE_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 15_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.0 Mobile/15E148 Safari/604.1";

    Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private final Context context;

    Callback coordinatorCallback;
    boolean isFound = false;
    /** Counts extract calls so that a page loaded for an earlier call reports nothing. */
    private int extractGeneration = 0;

    /**
     * Test-and-set under the object lock. Request interception runs off the main thread, so only
     * the first matching request wins and later matches return false until extract resets the
     * flag.
     */
    private synchronized boolean claimFound() {
        if (isFound) return false;
        isFound = true;
        return true;
    }

    private synchronized int currentGeneration() {
        return extractGeneration;
    }

    public VidsrcRuExtractor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "Vidsrc.Ru";
    }

    Runnable timeoutRunnable;

    /**
     * Polls every 500 ms and clicks the first match, falling back to any button element. It also
     * removes an overlay, and the interval is cleared once attempts exceeds 20.
     */
    void injectDebugAutoClicker(WebView view) {
        String jsCode =
                "(function() {" +
                        "   console.log('Auto-clicker script injected.');" +
                        "   var attempts = 0;" +
                        "   var interval = setInterval(function() {" +
                        "       attempts++;" +

                        // 1. Broadly search for ANY of the known selectors
                        "       var playBtn = document.querySelector('.play_btn') || " +
                        "                     document.querySelector('#play_btn') || " +
                        "                     document.querySelector('.player_button') || " +
                        "                     document.querySelector('button');" +

                        "       if (playBtn) {" +
                        "           console.log('Found Play Button! Clicking it...');" +
                        "           playBtn.click();" +
                        "       } else if (attempts === 1) {" +
                        "           console.log('Play button not found on attempt 1. Waiting...');" +
                        "       }" +

                        // 2. Also remove the video overlay if present
                        "       var overlay = document.querySelector('.video_overlay');" +
                        "       if (overlay) {" +
                        "           console.log('Removed Video Overlay');" +
                        "           overlay.remove();" +
                        "       }" +

                        // 3. Give up after about 10 seconds (20 attempts * 500ms)
                        "       if (attempts > 20) {" +
                        "           console.log('Auto-clicker giving up after 10 seconds.');" +
                        "           clearInterval(interval);" +
                        "       }" +
                        "   }, 500);" +
                        "})();";

        view.evaluateJavascript(jsCode, null);
    }

    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * Stops, blanks and destroys the WebView, ignoring any exception, and nulls the field so a
     * repeated call does nothing.
     */
    private void releaseWebView() {
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.destroy();
            } catch (Exception ignored) {
            }

            webView = null;
        }
    }

    /**
     * Reports only while a WebView still exists, so a timeout that fires after teardown stays
     * silent.
     */
    private void onTimeout() {
        if (webView != null) {
            if (coordinatorCallback != null)
                coordinatorCallback.onFailure("Vidsrc.Ru: Timeout");
            destroy();
        }
    }

    private void loadPage(String embedUrl) {
        // Release the previous WebView right away so the new one is not released afterwards
        cancelTimeout();
        releaseWebView();
        // Runs on the main thread because loadPage is only reached through mainHandler, as WebView
        // requires.
        webView = new WebView(context);

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setUserAgentString(MOBILE_UA);

        // Lets the player start without a tap, so the auto-clicker's click can trigger the stream
        // request.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setBlockNetworkImage(false);

        // Nearly invisible, yet it still loads and runs scripts.
        webView.setAlpha(0.01f);


        // Returning true marks every page console message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {

                return true;
            }
        });

        // using a member runnable to allow cancellation from other methods
        timeoutRunnable = this::onTimeout;
        mainHandler.postDelayed(timeoutRunnable, 30000);
        // Capturing this runnable and the generation lets a stream found by an older page be
        // ignored. For example, after a second extract the generation is 2, so the first page's
        // onStreamFound sees 1 != 2 and returns.
        final Runnable pageTimeout = timeoutRunnable;
        final int pageGeneration = currentGeneration();

        webView.setWebViewClient(new WebViewClient() {

            private void onStreamFound(WebResourceRequest request) {
                if (timeoutRunnable != pageTimeout || currentGeneration() != pageGeneration) return;
                mainHandler.removeCallbacks(timeoutRunnable);

                // The stream URL is reported exactly as the page requested it.
                coordinatorCallback.onSuccess(
                        request.getUrl().toString(),
                        (mainUrl + "/"),
                        MOBILE_UA
                );

                destroy();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String checkEmptyJs = "(function() {" +
                        "  var root = document.getElementById('root');" +
                        "  var title = document.title;" +
                        "  /* If root is empty and title is still Loading..., it's broken */" +
                        "  if ((!root || root.innerHTML === '') && title === 'Loading...') {" +
                        "    return 'FAIL_EMPTY';" +
                        "  }" +
                        "  return 'OK';" +
                        "})();";

                // The result arrives JSON-encoded, for example "\"FAIL_EMPTY\"", so contains is
                // used instead of equals.
                view.evaluateJavascript(checkEmptyJs, result -> {
                    if (result != null && result.contains("FAIL_EMPTY")) {
                        mainHandler.removeCallbacks(timeoutRunnable); // Stop the 30s timer
                        coordinatorCallback.onFailure("Vidsrc.Ru: Empty Template");
                        destroy();
                    } else {
                        injectDebugAutoClicker(view);
                    }
                });
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Lower-casing makes the path and extension match case-insensitive.
                String fullUrl = request.getUrl().toString().toLowerCase();

                if (fullUrl.contains("/file2/")
                        && fullUrl.contains(".m3u8")
                        && claimFound()) {

                    // Interception runs on a WebView background thread, so reporting and teardown
                    // are moved onto the main thread.
                    mainHandler.post(() -> onStreamFound(request));

                    // Answers with an empty body so the page does not go on to fetch the stream
                    // itself.
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        webView.loadUrl(embedUrl);
    }

    @Override
    public void destroy() {
        // The timeout is cancelled at once, but release is posted because WebView calls must
        // happen on the main thread.
        cancelTimeout();
        mainHandler.post(this::releaseWebView);
    }

    @Override
    public void extract(String tmdbId, String mediaType, String season, String episode, String title, Callback coordinatorCallback) {
        // Resetting under the lock keeps claimFound and currentGeneration consistent with this
        // call.
        this.coordinatorCallback = coordinatorCallback;
        synchronized (this) {
            isFound = false;
            extractGeneration++;
        }

        // Any mediaType other than "movie" is treated as TV. For example, id 123, season 1 and
        // episode 2 give mainUrl + "/tv/123/1/2".
        String embedUrl = "movie".equals(mediaType) ? (mainUrl + "/movie/" + tmdbId)
                : (mainUrl + "/tv/" + tmdbId + "/" + season + "/" + episode);

        mainHandler.post(() -> loadPage(embedUrl));
    }
}
