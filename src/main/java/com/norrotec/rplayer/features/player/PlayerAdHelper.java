/*
 * Runs the player screen's two ad surfaces: a WebView native ad filled through the helper's
 * loadMerc, and a custom image ad chosen by AppConfigManager for the current user and shown in the
 * UI controller's ad container. The constructor wires the image click handler once, and
 * showDismissibleAdOverlay later picks an ad, shows the container and loads the image with Glide.
 * The click handler reads whichever ad was picked last. hideAdsForPremium hides both surfaces, and
 * cleanup destroys the WebView and forgets the picked ad.
 */
package com.norrotec.rplayer.features.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.models.DatabaseAds;

public class PlayerAdHelper {

    private final Activity activity;
    private final PlayerUiController ui;
    /**
     * Ad picked by the last successful showDismissibleAdOverlay call. It is null before any pick
     * and after cleanup, so clicks on the image do nothing then.
     */
    private DatabaseAds.AdItem currentCustomAd;

    /**
     * Set once an ad is picked and never reset in this instance, so the overlay appears at most
     * once per helper, even if its image later fails to load.
     */
    private boolean isAdShownThisSession = false;

    public PlayerAdHelper(Activity activity, PlayerUiController ui) {
        this.activity = activity;
        this.ui = ui;
        setupCustomAdListener();
    }

    private void setupCustomAdListener() {
        // Without an image view no listener is set. The listener reads currentCustomAd at click
        // time, so it follows ads picked after construction.
        if (ui.adImageView == null) return;

        ui.adImageView.setOnClickListener(v -> {
            if (currentCustomAd != null && currentCustomAd.clickUrl != null) {
                // startActivity throws when no app can handle the URL. Any exception here becomes
                // a short toast instead of a crash.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentCustomAd.clickUrl));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "Could not open link", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void loadNativeAd() {
        WebView mercWebView = activity.findViewById(R.id.adsterra_merc_1);
        AdsterraHelper.loadMerc(mercWebView);
    }

    public void showDismissibleAdOverlay(boolean isTrial) {
        // Trial sessions and any call after an ad was already shown skip the overlay entirely.
        if (!isTrial && !isAdShownThisSession) {
            // An already visible container keeps its current ad; returning here also keeps
            // currentCustomAd from being replaced under the click handler.
            if (ui.adContainer.getVisibility() == View.VISIBLE) return;

            currentCustomAd = AppConfigManager.getInstance(activity).getAdForCurrentUser(activity);

            // A null result means there is no ad for this user: nothing is shown and the flag
            // stays false, so a later call can try again.
            if (currentCustomAd != null) {
                ui.adContainer.setVisibility(View.VISIBLE);
                isAdShownThisSession = true;

                Glide.with(activity)
                        .load(currentCustomAd.imageUrl)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // A failed image load hides the container again. Returning false
                                // leaves Glide's default failure handling in place.
                                ui.adContainer.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(ui.adImageView);
            }
        }
    }

    public void hideAdsForPremium() {
        View adsterraContainer = activity.findViewById(R.id.adsterra_merc_1);
        if (adsterraContainer != null) adsterraContainer.setVisibility(View.GONE);

        if (ui.adContainer != null) ui.adContainer.setVisibility(View.GONE);
    }

    /**
     * Called when the player closes: the native ad's WebView is destroyed and the custom ad
     * dropped.
     */
    public void cleanup() {
        WebView mercWebView = activity.findViewById(R.id.adsterra_merc_1);
        // Destroying the WebView frees its page. The custom ad is cleared so a late click opens
        // nothing.
        if (mercWebView != null) mercWebView.destroy();
        currentCustomAd = null;
    }

}
