/*
 * Loads a natively supplied script into a WebView and keeps it refreshed, hiding it whenever the
 * premium status is true. setupBanner and setupMerc observe the premium LiveData for a lifecycle
 * owner. Each emission flows through the handle and apply methods, which either stop reloading,
 * hide the views and blank the page, or show the views and load content. Loaded pages run under a
 * WebViewClient that empties requests matching fixed patterns, swallows redirects the user did not
 * trigger and sends tapped http(s) links to an external app. The main-thread handler and the
 * WebView-keyed task map are shared static state, holding at most one reload task per WebView.
 */
package com.norrotec.rplayer.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.LifecycleOwner;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class AdsterraHelper {
static{System.loadLibrary("reezn");}
	
	/**
	 * 240000 ms is four minutes between reloads.
	 */
	private static final long RELOAD_INTERVAL_MS = 240000; 
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak keys let an entry drop out once its WebView is garbage-collected.
	 */
	private static final WeakHashMap<WebView, Runnable> reloadTasks = new WeakHashMap<>();
	private static native String getBannerScriptNative();
	private static native String getMercScriptNative();

	@SuppressLint("SetJavaScriptEnabled")
	public static void handleBannerVisibility(WebView webView, View fallback, Boolean isPremium) {
		applyBannerVisibility(webView, fallback, isPremium);
	} 

	@SuppressLint("SetJavaScriptEnabled")
	public static void handleMercVisibility(WebView webView, View fallback, Boolean isPremium) {
		applyMercVisibility(webView, fallback, isPremium); 
	}

	@SuppressLint("SetJavaScriptEnabled")
	private static void applyBannerVisibility(WebView webView, View fallback, Boolean isPremium) { 
		// A null status is treated like false, so the content is shown until the status is known
		// to be premium.
		if (Boolean.TRUE.equals(isPremium)) { 
			stopAutoReload(webView); 
			if (fallback!= null) fallback.setVisibility(View.GONE); 
			if (webView != null) {
				webView.setVisibility(View.GONE); 
				// Loading about:blank drops the running page so its scripts stop while the view is
				// hidden.
				webView.loadUrl("about:blank"); 
			}
		} else {
			if (fallback!= null) fallback.setVisibility(View.VISIBLE);
			if (webView != null) webView.setVisibility(View.VISIBLE); 
			loadBanner(webView);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private static void applyMercVisibility(WebView webView, View fallback, Boolean isPremium) {
		if (Boolean.TRUE.equals(isPremium)) {
			stopAutoReload(webView);
			if (fallback != null) fallback.setVisibility(View.GONE);
			if (webView != null) {
				webView.setVisibility(View.GONE);
				webView.loadUrl("about:blank");
			}
		} else {
			if (fallback != null) fallback.setVisibility(View.VISIBLE);
			if (webView != null) webView.setVisibility(View.VISIBLE);
			loadMerc(webView);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static void loadBanner(WebView webView) {
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static void loadMerc(WebView webView) {
		// The script is fetched once here, and every scheduled reload reuses the same string.
		String mercScript = getMercScriptNative();
		setupAndLoad(webView, mercScript);
		startAutoReload(webView, mercScript);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private static void setupAndLoad(WebView webView, String script) {
		final Context context = webView.getContext();
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// With multiple windows off and onCreateWindow returning false, window.open calls open no
		// popup.
		settings.setSupportMultipleWindows(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
					return false;
				}
			});

		webView.setWebViewClient(new WebViewClient() {
				// Load errors are ignored, so nothing is shown or retried on failure.
				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {}

				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
					String url = request.getUrl().toString();
					if (url.contains("pixelwealthy.com") || url.contains("redirect_live.php")) {
						// Matching requests get an empty text response instead of reaching the
						// network.
						return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
					}
					return super.shouldInterceptRequest(view, request);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					String url = request.getUrl().toString();
					boolean hasGesture = request.hasGesture();

					// Swallow redirects that were not triggered by the user
					if ((url.contains("redirect") || url.contains("pixelwealthy") || url.contains("gate")) && !hasGesture) {
						return true; 
					}
					// A tapped http or https link opens through ACTION_VIEW using the WebView's
					// context, and the WebView stays on its page. Any other URL returns false and
					// loads inside the WebView.
					if (hasGesture && (url.startsWith("http://") || url.startsWith("https://"))) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivity(intent);
						return true;
					}
					return false;
				}
			});
		// Wrapping the script in a zero-margin, centered body and giving it a fixed https base URL
		// makes it run under that origin rather than a blank one.
		webView.loadDataWithBaseURL("https://www.highperformanceformat.com", "<html><body style='margin:0;padding:0;display:flex;justify-content:center;'>" + script + "</body></html>", "text/html", "UTF-8", null);
	}

	public static void setupBanner(WebView webView, LifecycleOwner owner, View fallback) {
		// The observer is bound to the owner's lifecycle. Visibility is reapplied on every status
		// change while the owner is active, and the observer is removed when the owner is
		// destroyed.
		PremiumManager.getInstance().getPremiumStatus().observe(owner, premium ->
																handleBannerVisibility(webView, fallback, premium)); 
	}

	public static void setupMerc(WebView webView, LifecycleOwner owner, View fallback) {
		PremiumManager.getInstance().getPremiumStatus().observe(owner, isPremium -> handleMercVisibility(webView, fallback, isPremium));
	}

	private static void startAutoReload(WebView webView, String script) {
		if (webView == null) return;
		// Cancelling any earlier task first keeps a single reload chain per WebView.
		stopAutoReload(webView);
		// The task holds the WebView only weakly, so the pending handler message does not keep a
		// destroyed view alive.
		WeakReference<WebView> webViewRef = new WeakReference<>(webView);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				WebView targetWebView = webViewRef.get();
				if (targetWebView == null) return;
				// A detached WebView skips this reload, but the chain keeps rescheduling until the
				// view is collected or stopAutoReload runs.
				if (targetWebView.isAttachedToWindow()) {
					setupAndLoad(targetWebView, script);
				}
				// Reposting the same Runnable instance is what lets stopAutoReload cancel the
				// chain with removeCallbacks on the stored task.
				mainHandler.postDelayed(this, RELOAD_INTERVAL_MS);
			}
		};
		reloadTasks.put(webView, task);
		mainHandler.postDelayed(task, RELOAD_INTERVAL_MS);
	}

	private static void stopAutoReload(WebView webView) {
		if (webView == null) return;
		Runnable task = reloadTasks.remove(webView);
		if (task != null) mainHandler.removeCallbacks(task);
	}
}
