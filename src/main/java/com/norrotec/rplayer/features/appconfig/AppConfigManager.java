package com.norrotec.rplayer.features.appconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norrotec.rplayer.features.api.TmdbApiService;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.AppConfig;
import com.norrotec.rplayer.models.DatabaseAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A singleton class to manage the fetching and caching of the AppConfig.
 * This class handles the asynchronous nature of loading configurations and provides
 * a safe way for other activities to access the configuration data once it's available.
 */
public class AppConfigManager {
	
	// --- Networking Setup ---
	private static final String BASE_URL = System.getProperty("tmdb.base.url", "https://api.themoviedb.org/3/");
	
	/**
	 * Built once on first use. Each getApiService call still creates a new service proxy from it.
	 */
	private static Retrofit retrofit = null;
	
	/**
	 * Provides a handle for the TmdbApiService. It builds the Retrofit client if it's not already created.
	 *
	 * @return An instance of TmdbApiService.
	 */
	public static TmdbApiService getApiService() {
		if (retrofit == null) {
			OkHttpClient client = new OkHttpClient.Builder()
					.build();
			
			retrofit = new Retrofit.Builder().baseUrl(BASE_URL).client(client)
					// Callbacks on the main thread, as Retrofit does by default on a device, also
					// where the VM is not Dalvik (Robolectric).
					.callbackExecutor(new Handler(Looper.getMainLooper())::post)
					// Adds the Gson converter, which transforms JSON into Java objects.
					.addConverterFactory(GsonConverterFactory.create()).build();
		}
		return retrofit.create(TmdbApiService.class);
	}
	
	// --- Singleton Pattern ---
	private static volatile AppConfigManager instance;
	
	// --- Member Variables ---
	private final ContentRepository repository;
	
	private AppConfig appConfig;
	
	private final List<Runnable> onConfigLoadedListeners = new ArrayList<>();
	
	/**
	 * Stops a second fetch from starting. Callbacks that arrive meanwhile are queued and run when
	 * the current fetch ends.
	 */
	private final AtomicBoolean isLoading = new AtomicBoolean(false);
	
	private long lastLoadTime = 0; // Variable for cache management

	private volatile List<DatabaseAds.AdItem> customAds;
	private final AtomicBoolean customAdsLoading = new AtomicBoolean(false);
	
	/**
	 * Private constructor to prevent instantiation from other classes.
	 *
	 * @param context Application context, required by the ContentRepository.
	 */
	private AppConfigManager(Context context) {
		this.repository = new ContentRepository(context);
	}
	
	/**
	 * Provides the single, globally accessible instance of the AppConfigManager.
	 *
	 * @param context The application context.
	 * @return The singleton instance.
	 */
	public static AppConfigManager getInstance(Context context) {
		// Double-checked locking. It relies on instance being volatile, so other threads see a
		// fully built object.
		if (instance == null) {
			synchronized (AppConfigManager.class) {
				if (instance == null) {
					// Always use the application context to avoid memory leaks.
					instance = new AppConfigManager(context.getApplicationContext());
				}
			}
		}
		return instance;
	}
	
	// --- Public API Methods ---
	
	/**
	 * This is the public method that activities will call to ensure the AppConfig is loaded.
	 * If config is already loaded and still fresh, the callback is run immediately.
	 * If a fetch is already in progress, the callback is queued.
	 * Otherwise, a new fetch is initiated.
	 *
	 * @param onConfigLoadedCallback An optional Runnable to be executed once the config is ready. Can be null.
	 */
	public void loadConfigurations(Runnable onConfigLoadedCallback) {
		// Case 1: Already loading, just queue the callback.
		if (isLoading.get()) {
			if (onConfigLoadedCallback != null) {
				synchronized (onConfigLoadedListeners) {
					onConfigLoadedListeners.add(onConfigLoadedCallback);
				}
			}
			return;
		}
		
		// Case 2: Already have a config, check if it's still fresh (2 hours).
		if (appConfig != null) {
			// 2 * 60 * 60 * 1000 = 7,200,000 ms. A stale config is dropped, so getAppConfig
			// returns null while it reloads.
			if (System.currentTimeMillis() - lastLoadTime > 2 * 60 * 60 * 1000) {
				// Cache is stale, clear it to reload.
				appConfig = null;
			} else {
				// Cache is fresh, run the callback immediately.
				if (onConfigLoadedCallback != null) {
					// A fresh cache runs the callback right away on the caller's thread. The fetch
					// path instead posts callbacks to the main thread.
					onConfigLoadedCallback.run();
				}
				return;
			}
		}
		
		// Case 3: Not loading and no (or stale) config. Start a new network request.
		isLoading.set(true);
		
		// Add the new callback to the queue for this session.
		if (onConfigLoadedCallback != null) {
			synchronized (onConfigLoadedListeners) {
				onConfigLoadedListeners.add(onConfigLoadedCallback);
			}
		}
		
		repository.fetchAppConfig(new ContentRepository.AppConfigCallback() {
			@Override
			public void onConfigLoaded(AppConfig config) {
				// Config and time are stored before the flag is cleared and listeners are
				// notified, so queued callbacks see the new config.
				appConfig = config;
				lastLoadTime = System.currentTimeMillis(); // Record the time of the successful load
				isLoading.set(false);
				notifyListeners();
			}
			
			@Override
			public void onConfigFailed(String message) {
				// appConfig stays null on failure, but callbacks still run. Callers must check
				// getAppConfig for null.
				isLoading.set(false);
				notifyListeners();
			}
		});
	}
	
	/**
	 * The custom ad for the current user: none for a premium user. The ads list named by the
	 * config's adsConfigUrl (a JSON array of {imageUrl, clickUrl}) is fetched on first use, so
	 * there is none until it has arrived; after that each call picks one of them at random.
	 */
	public DatabaseAds.AdItem getAdForCurrentUser(Context context) {
		if (Boolean.TRUE.equals(PremiumManager.getInstance().getPremiumStatus().getValue())) return null;
		List<DatabaseAds.AdItem> ads = customAds;
		if (ads == null) {
			String url = appConfig != null && appConfig.appDetails != null ? appConfig.appDetails.adsConfigUrl : null;
			if (url != null && !url.isEmpty() && customAdsLoading.compareAndSet(false, true)) {
				new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						customAdsLoading.set(false);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						try (Response r = response) {
							List<DatabaseAds.AdItem> loaded = r.isSuccessful() && r.body() != null
									? new Gson().fromJson(r.body().string(), new TypeToken<List<DatabaseAds.AdItem>>() {}.getType())
									: null;
							customAds = loaded != null ? loaded : new ArrayList<>();
						} catch (IOException e) {
							customAdsLoading.set(false);
						} catch (RuntimeException e) {
							customAds = new ArrayList<>();
						}
					}
				});
			}
			return null;
		}
		return ads.isEmpty() ? null : ads.get(new Random().nextInt(ads.size()));
	}

	/**
	 * Returns the cached AppConfig object. This can be null if it hasn't been loaded yet.
	 *
	 * @return The cached AppConfig object, or null.
	 */
	public AppConfig getAppConfig() {
		return appConfig;
	}
	
	// --- Private Helper Method ---
	
	/**
	 * Executes all callbacks that were queued during the loading process.
	 */
	private void notifyListeners() {
		// Callbacks are posted, not run inline, so they run after this method returns and the
		// queue is cleared.
		synchronized (onConfigLoadedListeners) {
			for (Runnable listener : onConfigLoadedListeners) {
				if (listener != null) {
					// Ensure that all UI-related actions from the listener are posted to the main thread.
					new Handler(Looper.getMainLooper()).post(listener);
				}
			}
			// Clear the queue after notifying all listeners.
			onConfigLoadedListeners.clear();
		}
	}
}
