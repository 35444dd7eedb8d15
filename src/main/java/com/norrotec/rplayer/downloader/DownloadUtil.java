package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.Preconditions;
import unnamed.DownloadManager2;
import unnamed.HttpDataSourceFactory;
import unnamed.Cache;
import unnamed.HeaderOptions;
import unnamed.HeaderInjectionConfig;
import unnamed.CacheEvictor;
import unnamed.DatabaseHelper;
import unnamed.DataSourceFactory;
import unnamed.SimpleCache;

/**
 * A process-wide holder of the download cache and manager, built once from the application
 * context.
 */
public class DownloadUtil {
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    private static volatile DownloadUtil instance;

    private final DownloadManager2 downloadManager;
    private final Cache downloadCache;

    private DownloadUtil(Context context) {
        // The cache and the manager share this one database.
        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext(), "exoplayer_internal.db", null, 1);
        File downloadContentDirectory = new File(context.getExternalFilesDir(null), DOWNLOAD_CONTENT_DIRECTORY);
        CacheEvictor evictor = new CacheEvictor();

        downloadCache = new SimpleCache(downloadContentDirectory, evictor, databaseHelper);

        HeaderOptions options = new HeaderOptions();
        options.allowCrossProtocolRedirects = true;
        HttpDataSourceFactory dataSourceFactory = new HttpDataSourceFactory(context, options);

        // Three worker threads are handed to the manager.
        ExecutorService downloadExecutor = Executors.newFixedThreadPool(3);

        downloadManager = new DownloadManager2(
                context, databaseHelper, (SimpleCache) downloadCache, dataSourceFactory, downloadExecutor);

        SharedPreferences sharedPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Defaults to 2 when no limit is stored.
        int maxParallelDownloads = sharedPrefs.getInt("download_limit", 2);
        // A stored limit of zero or less throws IllegalArgumentException. Construction then fails,
        // and the next getInstance call tries again.
        Preconditions.checkArgument(maxParallelDownloads > 0);
        // The message is sent only when the stored limit differs from the current one.
        if (downloadManager.maxConcurrentDownloads != maxParallelDownloads) {
            downloadManager.maxConcurrentDownloads = maxParallelDownloads;
            // The counter is raised before the message is queued.
            downloadManager.pendingCommandCount++;
            downloadManager.handler.obtainMessage(5, maxParallelDownloads, 0).sendToTarget();
        }
    }

    public static DataSourceFactory createHeaderInjectionFactory(Context context, HeaderOptions options) {
        // The config is built from the options' current field values.
        HeaderInjectionConfig headerConfig = new HeaderInjectionConfig(
                options.userAgent,
                options.connectTimeoutMs,
                options.readTimeoutMs,
                options.allowCrossProtocolRedirects,
                options.defaultRequestProperties
        );
        return new HeaderInjectionDataSource(context, headerConfig);
    }
    
    public static synchronized DownloadUtil getInstance(Context context) {
        // Synchronized lazy creation ensures at most one manager and cache exist.
        if (instance == null) {
            instance = new DownloadUtil(context.getApplicationContext());
        }
        return instance;
    }

    public Cache getDownloadCache() {
        return downloadCache;
    }

    public DownloadManager2 getDownloadManager() {
        return downloadManager;
    }
}
