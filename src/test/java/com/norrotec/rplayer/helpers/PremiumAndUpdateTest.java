/*
 * Exercises two helpers against StubServer. The first is PremiumManager's licence check, watched
 * through its premium and banned LiveData. The second is AppUpdateChecker, which reads a
 * configured app version and opens an update dialog only for the versions the test treats as
 * newer, and starts a download from it. Dialogs are read through ShadowAlertDialog and the queued
 * download through the DownloadManager shadow.
 */
package com.norrotec.rplayer.helpers;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PremiumAndUpdateTest {

    @Test
    public void licenceIsNeverPremiumNorBannedSignedInOrOut() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PremiumManager premium = PremiumManager.getInstance();
        List<Boolean> seen = new ArrayList<>();
        // Both observers feed one list, so a check that posts once to each LiveData yields two
        // values. The list is cleared at the start of each pass, so values from registration or
        // the previous pass don't count.
        premium.getPremiumStatus().observeForever(seen::add);
        premium.getBannedStatus().observeForever(seen::add);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        // The first pass runs signed out. An account is then created before the second pass, and
        // the nanoTime suffix gives a new address on each run.
        for (int signedIn = 0; signedIn < 2; signedIn++) {
            seen.clear();
            premium.checkLicense(activity);
            await(() -> seen.size() == 2);
            assertEquals(List.of(false, false), seen);
            auth.createUserWithEmailAndPassword("licence" + System.nanoTime() + "@example.com", "secret1");
        }
        auth.signOut();
    }

    @Test
    public void onlyANewerVersionOpensTheUpdateDialog() throws Exception {
        String url = StubServer.start().url("/reezn/update.apk");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateChecker checker = new AppUpdateChecker(activity);
        for (String version : new String[] {"2.0.14", "2.0.9", "2.0.14.0", "1.99"}) checker.check(config(version, false, url));
        checker.check(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A forced update makes the dialog non-cancelable and puts the changelog in textview1.
        checker.check(config("2.1", true, url));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("notes", ((TextView) dialog.findViewById(R.id.textview1)).getText().toString());
        View update = dialog.findViewById(R.id.textview3);
        // Tapping update hides the button and queues a DownloadManager request for update_url.
        update.performClick();
        assertEquals(View.GONE, update.getVisibility());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(url, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

        // The earlier dialog was not cancelable, so a cancelable latest dialog shows that a new
        // one opened for the beta suffix, with force off.
        checker.check(config("2.0.14-beta", false, url));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    }

    /**
     * Values are spliced into the JSON unescaped, so they must contain no quotes; force goes in as
     * a bare boolean.
     */
    private static AppConfig config(String version, boolean force, String url) {
        return new Gson().fromJson("{\"app_config\":{\"app_version\":\"" + version + "\",\"app_changelog\":\"notes\","
                + "\"is_force_update\":" + force + ",\"update_url\":\"" + url + "\"}}", AppConfig.class);
    }
}
