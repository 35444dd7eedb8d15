package com.norrotec.rplayer.features.landing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.features.auth.LoginActivity;
import com.norrotec.rplayer.features.auth.SignUpActivity;
import com.norrotec.rplayer.helpers.LanguageAdapter;
import com.norrotec.rplayer.helpers.LocaleManager;
import com.norrotec.rplayer.models.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * LandingActivity serves as the initial screen for the application.
 * It allows the user to choose between logging in, signing up, or skipping the login.
 * It also handles application language selection.
 */
public class LandingActivity extends AppCompatActivity {

    private MaterialButton buttonSignUp, buttonSkip, button_language, buttonLogin;
    private LocaleManager localeManager; // Locale Manager

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        initializeViews();
        setupListeners();
    }

    /**
     * Initializes the UI components of the activity.
     */
    private void initializeViews() {
        buttonLogin = findViewById(R.id.button_login);
        button_language = findViewById(R.id.button_language);
        buttonSignUp = findViewById(R.id.button_sign_up);
        buttonSkip = findViewById(R.id.button_skip);

        // Initialize LocaleManager and set initial language text
        localeManager = new LocaleManager(this);
        // The button shows the stored language code itself, such as "en", not a display name.
        button_language.setText(localeManager.getSavedLanguageCode());
    }

    /**
     * Sets up the click listeners for the buttons.
     */
    private void setupListeners() {
        // Navigate to Login screen
        buttonLogin.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));

        // Show language selection dialog
        button_language.setOnClickListener(v -> showAppLanguageDialog());

        // Navigate to Sign Up screen
        buttonSignUp.setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));

        // Handle the skip button
        buttonSkip.setOnClickListener(v -> {
            // Mark that the user has skipped the login process
            SharedPreferences sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
            // apply() writes in the background. Anything that reads this flag must use the same
            // "user_data" file and "skipped_login" key.
            sharedPreferences.edit().putBoolean("skipped_login", true).apply();

            // Launch main activity as a guest
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("isGuest", true);
            startActivity(intent);
            // Finishing here takes the landing screen off the back stack, so Back from
            // MainActivity does not come back to it.
            finish();
        });
    }

    /**
     * Shows a bottom sheet dialog to allow the user to select the application's language.
     */
    private void showAppLanguageDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);

        // Inflate the custom layout using the activity's theme
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_setupsub, null);
        bottomSheetDialog.setContentView(sheetView);

        // Get references from the inflated sheetView
        RecyclerView languageRecyclerView = sheetView.findViewById(R.id.language_recyclerview);
        TextView sheetTitle = sheetView.findViewById(R.id.sheet_title);

        // Set the title for the sheet
        if (sheetTitle != null) {
            sheetTitle.setText(R.string.select_language);
        }

        // Only language.code is passed to setLocale. The region tag in the third field is not used
        // by this screen.
        LanguageAdapter languageAdapter = new LanguageAdapter(getAppLanguages(), language -> {
            localeManager.setLocale(language.code);
            bottomSheetDialog.dismiss(); // Dismiss on selection
        });

        // The layout must contain language_recyclerview. Unlike the title, it is not null-checked.
        languageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        languageRecyclerView.setAdapter(languageAdapter);

        bottomSheetDialog.show();
    }

    /**
     * Retrieves a list of all supported application languages.
     * @return A list of Language objects.
     */
    private List<Language> getAppLanguages() {
        // A new list is built each time the dialog opens, and this order is the order shown in the
        // sheet. Codes should match what LocaleManager saves, because the language button displays
        // the saved code as is.
        List<Language> languages = new ArrayList<>();
        languages.add(new Language("English", "en", "en-US"));
        languages.add(new Language("Francais (French)", "fr", "fr-FR"));
        languages.add(new Language("العربية (Arabic)", "ar", "ar-SA"));
        languages.add(new Language("Español (Spanish)", "es", "es-ES"));
        languages.add(new Language("한국어 (Korean)", "ko", "ko-KR"));
        languages.add(new Language("فارسی (Farsi/Persian)", "fa", "fa-IR"));
        languages.add(new Language("Português (Portuguese)", "pt", "pt-BR"));
        languages.add(new Language("हिन्दी (Hindi)", "hi", "hi-IN"));
        return languages;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes every activity below this one in the same task, so Back here
        // leaves the app.
        finishAffinity();
    }
}
