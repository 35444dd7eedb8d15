/*
 * Stand-in for the IronSource (LevelPlay) mediation SDK, which is not served here. Initialisation
 * completes at once and banners are empty views that load nothing, so the screens go on without
 * ads. Only the members the app calls.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.sdk.InitializationListener;

public final class IronSource {

    private IronSource() {
    }

    public static void init(Activity activity, String appKey, InitializationListener listener) {
        if (listener != null) listener.onInitializationComplete();
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.destroy();
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
