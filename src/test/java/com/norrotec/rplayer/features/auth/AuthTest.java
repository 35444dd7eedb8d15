/*
 * Drives the sign-up, login, password-reset, profile-editing, logout and Google sign-in screens
 * under Robolectric against the FirebaseAuth instance. Results are checked through that instance's
 * current user and its record of sent mails, through SharedPreferences files, and through the
 * intent each screen starts next. Every test starts signed out and with its own address from
 * setUp, so accounts made by other tests never collide. The private helpers fill text fields, pick
 * the first row of the country sheet and answer password dialogs; confirm idles the main looper
 * after each answer so the dialog's work is done before the next check.
 */
package com.norrotec.rplayer.features.auth;

import static com.norrotec.rplayer.Ui.dialog;
import static com.norrotec.rplayer.Ui.idle;
import static com.norrotec.rplayer.Ui.launch;
import static com.norrotec.rplayer.Ui.next;
import static com.norrotec.rplayer.Ui.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.features.landing.LandingActivity;
import com.norrotec.rplayer.features.landing.OnboardingActivity;
import com.norrotec.rplayer.settings.EditProfileActivity;
import com.norrotec.rplayer.settings.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * The instance from getInstance keeps its signed-in user between tests, which is why setUp
     * signs it out first.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private String email;

    @Before
    public void setUp() {
        auth.signOut();
        email = "user" + System.nanoTime() + "@mail.test";
    }

    @Test
    public void signUpSendsTheVerificationMailAndOnboardingLeadsToMain() {
        SignUpActivity signUp = launch(SignUpActivity.class);
        fill(signUp, R.id.tx_name, "Ada");
        fill(signUp, R.id.tx_email, email);
        // "abc de1" holds a space, so the click must stop at validation with the spaces error on
        // the password field and create no account.
        fill(signUp, R.id.tx_password, "abc de1");
        signUp.findViewById(R.id.button_continue).performClick();
        assertEquals(signUp.getString(R.string.signup_error_password_spaces),
                ((EditText) signUp.findViewById(R.id.tx_password)).getError().toString());

        fill(signUp, R.id.tx_password, "secret1");
        // The country has to be chosen before the second click; the first row is expected to be
        // United States, stored as "us" under country_code.
        pickFirstCountry(signUp);
        assertEquals("United States", ((TextView) signUp.findViewById(R.id.textview_country_choice)).getText().toString());
        signUp.findViewById(R.id.button_continue).performClick();
        // The click's sign-up work runs only once the looper is idled, so the account and
        // preference checks come after this.
        idle();
        assertEquals(email, auth.getCurrentUser().getEmail());
        // Mails are recorded as a kind and the address, "verify:" here and "reset:" for password
        // resets.
        assertTrue(auth.getSentMails().contains("verify:" + email));
        assertEquals("Ada", prefs("user_data").getString("username", null));
        assertEquals("us", prefs("user_data").getString("country_code", null));

        // next hands back the intent sign-up started, and the onboarding screen is launched from
        // that very intent.
        OnboardingActivity onboarding = launch(OnboardingActivity.class, next(OnboardingActivity.class));
        onboarding.findViewById(R.id.button_next).performClick();
        assertTrue(prefs("device_prefs").getBoolean("onboarding_complete", false));
        next(MainActivity.class);
    }

    @Test
    public void loginRefusesAWrongPasswordAndAnUnverifiedEmail() {
        // The account exists but is signed out, so the login screen itself must authenticate.
        auth.createUserWithEmailAndPassword(email, "secret1");
        auth.signOut();
        LoginActivity login = launch(LoginActivity.class);
        fill(login, R.id.tx_email, email);
        fill(login, R.id.tx_password, "wrong-pass");
        // Choosing the country now, before any click, is what makes country_code "us" after the
        // final successful login.
        pickFirstCountry(login);
        login.findViewById(R.id.button_continue).performClick();
        idle();
        assertNull(auth.getCurrentUser());
        // A wrong password leaves nobody signed in and shows the error as a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("password is invalid"));

        fill(login, R.id.tx_password, "secret1");
        login.findViewById(R.id.button_continue).performClick();
        // With the right password but an unverified address, login shows a dialog instead of
        // signing in; after its negative button the user is still signed out and a verification
        // mail is on record.
        AlertDialog verify = (AlertDialog) dialog();
        assertTrue(verify.isShowing());
        verify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(auth.getCurrentUser());
        assertTrue(auth.getSentMails().contains("verify:" + email));

        // Once the address counts as verified, the same click signs in, keeps the chosen country
        // and moves on to onboarding.
        auth.markEmailVerified(email);
        login.findViewById(R.id.button_continue).performClick();
        idle();
        assertEquals(email, auth.getCurrentUser().getEmail());
        assertEquals("us", prefs("user_data").getString("country_code", null));
        next(OnboardingActivity.class);
    }

    @Test
    public void forgotPasswordSendsTheResetLink() {
        auth.createUserWithEmailAndPassword(email, "secret1");
        auth.signOut();
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class);
        // An address that fails validation sends no reset mail.
        fill(forgot, R.id.tx_email_forgot, "not-an-email");
        forgot.findViewById(R.id.button_send_reset_link).performClick();
        assertFalse(auth.getSentMails().contains("reset:" + email));

        fill(forgot, R.id.tx_email_forgot, email);
        forgot.findViewById(R.id.button_send_reset_link).performClick();
        idle();
        assertTrue(auth.getSentMails().contains("reset:" + email));
        // A sent reset link closes the screen.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void profileEditChangesNameAndPasswordThenLogoutLeadsToLanding() {
        // The new user stays signed in, since the profile screen edits the current user.
        auth.createUserWithEmailAndPassword(email, "secret1");
        EditProfileActivity edit = launch(EditProfileActivity.class);
        fill(edit, R.id.edittext_username, "Grace");
        edit.findViewById(R.id.button_save_changes).performClick();
        idle();
        assertEquals("Grace", auth.getCurrentUser().getDisplayName());
        assertEquals("Grace", prefs("user_data").getString("username", null));

        edit.findViewById(R.id.linear_change_password).performClick();
        confirm(dialog(), "wrong-pass");
        // A wrong current password in the first dialog ends the change with the auth-failed toast.
        assertEquals(edit.getString(R.string.error_auth_failed), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.linear_change_password).performClick();
        // On the second try the first dialog takes the current password and a second dialog the
        // new one, so two confirms are needed.
        confirm(dialog(), "secret1");
        confirm(dialog(), "secret22");
        assertEquals(edit.getString(R.string.edit_profile_password_success), ShadowToast.getTextOfLatestToast());
        auth.signOut();
        // The sign-in task is read at once with no idle, so the check expects it to be complete
        // when returned.
        assertTrue(auth.signInWithEmailAndPassword(email, "secret22").isSuccessful());

        PreferencesActivity settings = launch(PreferencesActivity.class);
        settings.findViewById(R.id.logout_lin).performClick();
        // linear12 in the logout dialog confirms it; afterwards no user is signed in and the
        // landing intent carries FLAG_ACTIVITY_CLEAR_TASK, which clears the earlier screens from
        // the task.
        dialog().findViewById(R.id.linear12).performClick();
        assertNull(auth.getCurrentUser());
        Intent landing = next(LandingActivity.class);
        assertTrue((landing.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private static void fill(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Opens the country sheet, takes the dialog now showing and clicks row 0 of its list.
     */
    private static void pickFirstCountry(android.app.Activity activity) {
        activity.findViewById(R.id.linear_country).performClick();
        Dialog sheet = dialog();
        Ui.clickRow(sheet.findViewById(R.id.language_recyclerview), 0);
    }

    /**
     * BUTTON_POSITIVE comes from DialogInterface, so the constant reached through
     * android.app.AlertDialog also fits the androidx dialog the cast expects.
     */
    private static void confirm(Dialog dialog, String text) {
        Ui.type(dialog, text);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void googleSignInWithNoAccountOnTheDeviceSaysItFailed() {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.google_button).performClick();
        // The Google button is disabled while sign-in is in progress and must be enabled again
        // once it fails.
        assertFalse(login.findViewById(R.id.google_button).isEnabled());
        // The intent the login screen started for a result is launched as SignInHubActivity, and
        // that activity's result code and data are handed back to login through receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        // Google Sign-In's own activity answers: without Google Play services it cancels with SIGN_IN_FAILED.
        Activity hub = launch(SignInHubActivity.class, picker.intent);
        shadowOf(login).receiveResult(picker.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hub).getResultCode());
        // The toast reports the status code the hub returned.
        assertEquals("Google Sign In Failed: Code 12500", ShadowToast.getTextOfLatestToast());
        assertNull(auth.getCurrentUser());
        assertTrue(login.findViewById(R.id.google_button).isEnabled());
    }
}
