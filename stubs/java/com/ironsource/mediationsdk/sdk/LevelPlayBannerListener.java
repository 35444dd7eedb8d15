/*
 * Stand-in for IronSource's LevelPlay banner callbacks (the SDK is not served). The callbacks
 * that the app's listeners leave out have empty defaults.
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;

public interface LevelPlayBannerListener {

    default void onAdLoaded(AdInfo adInfo) {
    }

    void onAdLoadFailed(IronSourceError error);

    default void onAdClicked(AdInfo adInfo) {
    }

    void onAdScreenPresented(AdInfo adInfo);

    void onAdScreenDismissed(AdInfo adInfo);

    default void onAdLeftApplication(AdInfo adInfo) {
    }
}
