/*
 * Creates and holds the single media3 DownloadManager and its download cache. Both are stored in
 * one database and in a "downloads" folder under the app's external files. The parallel download
 * limit comes from app settings, read once when the instance is built.
 */
package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;

public class DownloadUtil {
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    private static volatile DownloadUtil instance;

    private final DownloadManager downloadManager;
    private final Cache downloadCache;

    private DownloadUtil(Context context) {
        // The cache and the manager share this one database ("exoplayer_internal.db").
        StandaloneDatabaseProvider databaseHelper = new StandaloneDatabaseProvider(context.getApplicationContext());
        File downloadContentDirectory = new File(context.getExternalFilesDir(null), DOWNLOAD_CONTENT_DIRECTORY);
        // With a no-op evictor nothing is ever evicted, so downloaded media stays until it is
        // removed explicitly.
        NoOpCacheEvictor evictor = new NoOpCacheEvictor();

        // The library rejects a second SimpleCache on the same folder, which is why only one
        // instance is built through getInstance.
        downloadCache = new SimpleCache(downloadContentDirectory, evictor, databaseHelper);

        DefaultHttpDataSource.Factory options = new DefaultHttpDataSource.Factory();
        // Lets HTTP downloads follow redirects between http and https.
        options.setAllowCrossProtocolRedirects(true);
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, options);

        // Three worker threads run segment downloads. The number of concurrent downloads is capped
        // separately below.
        ExecutorService downloadExecutor = Executors.newFixedThreadPool(3);

        downloadManager = new DownloadManager(
                context, databaseHelper, (SimpleCache) downloadCache, dataSourceFactory, downloadExecutor);

        SharedPreferences sharedPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Defaults to 2 parallel downloads when the "download_limit" setting is missing.
        int maxParallelDownloads = sharedPrefs.getInt("download_limit", 2);
        downloadManager.setMaxParallelDownloads(maxParallelDownloads);
    }

    public static DataSource.Factory createHeaderInjectionFactory(Context context, DefaultHttpDataSource.Factory options) {
        // Each source wraps an HTTP source built from the options' current values.
        return () -> new HeaderInjectionDataSource(options.createDataSource());
    }
    
    public static synchronized DownloadUtil getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadUtil(context.getApplicationContext());
        }
        return instance;
    }

    public Cache getDownloadCache() {
        return downloadCache;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
