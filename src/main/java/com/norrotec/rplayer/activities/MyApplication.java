/*
 * Sets up process-wide state when the app starts: it registers a low-importance notification
 * channel, attaches a focus logger to every resumed activity, loads app configuration, reapplies
 * the saved locale, and ties WarmUpManager to the app's foreground and background transitions.
 * onCreate runs these steps in a fixed order. The focus logger keeps one listener per resumed
 * activity in a map and removes it on pause. The process lifecycle observer starts warm-up on
 * ON_START and cancels it on ON_STOP. The class also gives WorkManager its logging configuration.
 */
package com.norrotec.rplayer.activities;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.onesignal.OneSignal;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.extractors.WarmUpManager;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.helpers.LocaleManager;

public class MyApplication extends Application implements Configuration.Provider {

    private static final String ONESIGNAL_APP_ID            = "YOUR_ONESIGNAL_APP_ID";
    private static final String NOTIFICATION_KEY_ID         = "id";
    private static final String NOTIFICATION_KEY_TYPE       = "type";
    private static final String NOTIFICATION_KEY_UPDATE_LINK = "update_link";

    private static final int keepGoogleClientId = R.string.default_web_client_id;
    /**
     * Public so other code can post to the channel registered in createNotificationChannel; the
     * system keys channels by this id, so renaming it creates a second channel rather than
     * changing the existing one.
     */
    public static final String CHANNEL_ID = "ReeznDownloadChannel";
    @Override
    public void onCreate() {
        // The base Application must finish its own setup before any registration below uses the
        // context.
        super.onCreate();
        createNotificationChannel();
        setupGlobalTvFocusLogger();

        AppConfigManager.getInstance(this).loadConfigurations(null);

        LocaleManager localeManager = new LocaleManager(this);
        localeManager.applySavedLocaleOnStartup();

        // Registered last, so configuration and locale are already in place when
        // ProcessLifecycleOwner delivers ON_START for the first visible activity.
        setupLifecycleObserver(); // <-- WarmUpManager initialization for app open
    }

    private void initializeThirdPartySDKs() {
        FirebaseApp.initializeApp(this);

        // OneSignal Setup
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);
    }

    private void setupGlobalTvFocusLogger() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // The map is weakly keyed by the activity, so an activity that is destroyed without a
            // matching pause does not stay reachable through its entry.
            private final Map<Activity, ViewTreeObserver.OnGlobalFocusChangeListener> focusListeners = new WeakHashMap<>();
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {
                // Removing on pause pairs with adding on resume, so each resumed activity has at
                // most one listener; without it every resume would add another, and each focus
                // change would be logged once per earlier resume.
                ViewTreeObserver.OnGlobalFocusChangeListener l = focusListeners.remove(activity);
                if (l != null) {
                    activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalFocusChangeListener(l);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ViewTreeObserver.OnGlobalFocusChangeListener listener =
                    (oldFocus, newFocus) -> {
                        if (newFocus != null) {
                            String id = "no-id";
                            try {
                                // getResourceEntryName throws for a view with no id or an id not
                                // defined in resources, so such a view is logged as "no-id"
                                // instead of breaking focus handling.
                                id = activity.getResources().getResourceEntryName(newFocus.getId());
                            } catch (Exception ignored) {}
                            Log.d("TV_FOCUS_GLOBAL",
                                activity.getClass().getSimpleName()
                                    + " → " + newFocus.getClass().getSimpleName()
                                    + " (" + id + ")");
                        } else {
                            // A null new focus means focus left every view in this window's tree.
                            Log.d("TV_FOCUS_GLOBAL",
                                activity.getClass().getSimpleName() + " → Focus LOST");
                        }
                    };
                focusListeners.put(activity, listener);
                activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(listener);
            }
        });
    }


    /**
     * Channels exist only from API 26; on later launches, creating a channel whose id is already
     * registered does not add a new one.
     */
    private void createNotificationChannel() {
        // Android O (API level 26) aur uske upar ke versions ke liye hi yeh zaroori hai.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channel ka naam aura description define karein. Yeh user ko settings mein dikhega.
            CharSequence name = getString(R.string.notification_channel_name); // <-- Naam strings.xml se lein
            String description = getString(R.string.notification_channel_description); // <-- Description strings.xml se lein

            // Channel ki importance (priority) set karein.
            // IMPORTANCE_LOW se notification background mein aayegi aur disturb nahi karegi.
            // IMPORTANCE_DEFAULT ya IMPORTANCE_HIGH se visible hogi.
            int importance = NotificationManager.IMPORTANCE_LOW;

            // Channel object banayein
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Description set karein
            channel.setDescription(description);

            // Channel ko system mein register karein
            // NotificationManager service ko get karein.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // Check karein ki notificationManager null na ho.
            if (notificationManager != null) {
                // Channel ko create karein.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void setupLifecycleObserver() {
        // The lambda is cast to LifecycleEventObserver so addObserver receives every event; only
        // ON_START and ON_STOP for the whole process are acted on, not events for single
        // activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_START) {
                onAppForegrounded();
            } else if (event == Lifecycle.Event.ON_STOP) {
                onAppBackgrounded();
            }
        });
    }

    private void onAppForegrounded() {
        // Runs on every return to the foreground, so warm-up restarts after each background
        // period.
        WarmUpManager.getInstance().start(getApplicationContext(), null);
    }

    private void onAppBackgrounded() {
        // Pairs with start so that no warm-up keeps running while no activity is visible.
        WarmUpManager.getInstance().cancelCurrentWarmUp();
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.INFO)
            .build();
    }

}
