/*
 * Walks the subscription, about and offer screens in one test, in an order that matters. A
 * signed-out user cannot copy an id. A newly created Firebase user sees their uid, can copy it to
 * the clipboard and can open the contact link. The about screen shows the version and opens a
 * share chooser. An offer deep link with a wrong code leaves the user on the free status. The
 * Firebase user in place before each launch decides what that screen shows. The premium status
 * must be settled to false before the offer screen opens.
 */
package com.norrotec.rplayer.activities;

import static com.norrotec.rplayer.Ui.idle;
import static com.norrotec.rplayer.Ui.launch;
import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.offers.OffersActivity;
import com.norrotec.rplayer.helpers.PremiumManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void subscriptionAboutAndOfferScreens() throws Exception {
        StubServer.start();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        SubscriptionActivity guest = launch(SubscriptionActivity.class);
        assertFalse(guest.findViewById(R.id.button_copy_id).isEnabled());

        // The nanoTime suffix gives each run a new address, so account creation does not meet an
        // address that is already registered.
        auth.createUserWithEmailAndPassword("sub" + System.nanoTime() + "@mail.test", "secret1");
        String uid = auth.getCurrentUser().getUid();
        SubscriptionActivity subscription = launch(SubscriptionActivity.class);
        assertEquals(uid, ((TextView) subscription.findViewById(R.id.textview_user_id)).getText().toString());
        subscription.findViewById(R.id.button_copy_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) subscription.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy is read back through the platform clipboard: the first item of the primary clip
        // must hold exactly the uid.
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        subscription.findViewById(R.id.button_contact_telegram).performClick();
        // Only the host of the opened link's data is checked, not the full address.
        assertEquals("telegram.me", shadowOf(subscription).getNextStartedActivity().getData().getHost());

        AboutActivity about = launch(AboutActivity.class);
        assertEquals("Version 2.0.14", ((TextView) about.findViewById(R.id.textview_version)).getText().toString());
        about.findViewById(R.id.linear_share_app).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(about).getNextStartedActivity().getAction());

        // The licence stand-in answers "not premium"; a wrong offer code grants nothing.
        PremiumManager.getInstance().checkLicense(RuntimeEnvironment.getApplication());
        // checkLicense answers asynchronously. Waiting for an explicit FALSE, not just any value,
        // means the offers screen opens with the status already known.
        await(() -> Boolean.FALSE.equals(PremiumManager.getInstance().getPremiumStatus().getValue()));
        OffersActivity offers = launch(OffersActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("norrotec://offer?code=guess")));
        // launch idles the looper, so the invalid-code toast from handling the deep link has
        // already been shown. The extra idle lets the status text update before it is read.
        assertEquals("Invalid activation code.", ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(offers.getString(R.string.status_free_user), ((TextView) offers.findViewById(R.id.txt_status)).getText().toString());
    }
}
