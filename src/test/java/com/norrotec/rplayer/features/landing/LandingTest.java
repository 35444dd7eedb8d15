/*
 * Walks the landing screen. Picking the second row of the language sheet must save French through
 * LocaleManager and also set AppCompat's application locales. A relaunched landing must then show
 * that language on its button, and the login and sign-up buttons must start their screens. The
 * application locales belong to the whole process, so they are reset to the empty list at the end.
 */
package com.norrotec.rplayer.features.landing;

import static com.norrotec.rplayer.Ui.dialog;
import static com.norrotec.rplayer.Ui.launch;
import static com.norrotec.rplayer.Ui.next;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.features.auth.LoginActivity;
import com.norrotec.rplayer.features.auth.SignUpActivity;
import com.norrotec.rplayer.helpers.LocaleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    @Test
    public void languageSheetChangesTheAppLanguageAndButtonsLeadOn() {
        LandingActivity landing = launch(LandingActivity.class);
        landing.findViewById(R.id.button_language).performClick();
        Ui.clickRow(dialog().findViewById(R.id.language_recyclerview), 1);
        assertEquals("fr", new LocaleManager(RuntimeEnvironment.getApplication()).getSavedLanguageCode());
        // Both stores are checked because the saved code and AppCompat's locales are kept
        // separately.
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags());

        // A fresh launch shows that the choice outlives the first activity instance.
        LandingActivity again = launch(LandingActivity.class);
        assertEquals("fr", ((TextView) again.findViewById(R.id.button_language)).getText().toString());
        again.findViewById(R.id.button_login).performClick();
        next(LoginActivity.class);
        again.findViewById(R.id.button_sign_up).performClick();
        next(SignUpActivity.class);
        AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList());
    }
}
