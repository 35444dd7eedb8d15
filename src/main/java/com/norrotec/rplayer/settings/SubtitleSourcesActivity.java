/*
 * Lets the user switch three subtitle sources on or off and enter API keys for two of them,
 * keeping every choice in the "user_data" preferences. onCreate binds the views and sets each
 * switch from the stored flags before any listener is attached. The two key-based sources can only
 * be switched on once a key is stored: turning one on without a key bounces the switch back and
 * opens the key dialog. Saving a key through that dialog also sets the matching switch and enable
 * flag. The two ignore flags stop the switch listeners from reacting to these changes made from
 * code.
 */
package com.norrotec.rplayer.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.norrotec.rplayer.R;

public class SubtitleSourcesActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    private ImageView iconBack;
    private SwitchCompat switchOpenSubtitles, switchSubdl, switchWyzie;
    private ImageView btnConfigSubdl, btnConfigWyzie; 

    
    /**
     * Raised around each setChecked call on switchSubdl made from code, so onSubdlToggled returns
     * at once instead of rerunning its key check or writing the flag; ignoreWyzieChange does the
     * same for switchWyzie.
     */
    private boolean ignoreSubdlChange = false;
    private boolean ignoreWyzieChange = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subtitle_manager);

        prefs = getSharedPreferences("user_data", MODE_PRIVATE);

        // Order matters: loadCurrentStates runs before setupListeners, so restoring the switches
        // fires no listener and writes nothing back to preferences.
        bindViews();
        loadCurrentStates();
        setupListeners();
    }

    private void bindViews() {
        iconBack = findViewById(R.id.icon_back);
        switchOpenSubtitles = findViewById(R.id.switch_opensubtitles);
        switchSubdl = findViewById(R.id.switch_subdl);
        switchWyzie = findViewById(R.id.switch_wyzie);
        btnConfigSubdl = findViewById(R.id.btn_config_subdl);
        btnConfigWyzie = findViewById(R.id.btn_config_wyzie);
    }

    private void loadCurrentStates() {
        // The keyless source shows on when its flag was never stored.
        switchOpenSubtitles.setChecked(prefs.getBoolean("enable_opensubtitles", true));

        String subdlKey = prefs.getString("subdl_api_key", "");
        // A switch shows on only if a key is stored and the flag is not false; with no stored key
        // it shows off even when enable_subdl is still true.
        switchSubdl.setChecked(!subdlKey.isEmpty() && prefs.getBoolean("enable_subdl", true));

        String wyzieKey = prefs.getString("wyzie_api_key", "");
        switchWyzie.setChecked(!wyzieKey.isEmpty() && prefs.getBoolean("enable_wyzie", true));
    }

    private void setupListeners() {
        iconBack.setOnClickListener(SubtitleSourcesActivity.this::onBackClicked);
        switchOpenSubtitles.setOnCheckedChangeListener(SubtitleSourcesActivity.this::onOpenSubtitlesToggled);
        switchSubdl.setOnCheckedChangeListener(SubtitleSourcesActivity.this::onSubdlToggled);
        switchWyzie.setOnCheckedChangeListener(SubtitleSourcesActivity.this::onWyzieToggled);
        btnConfigSubdl.setOnClickListener(SubtitleSourcesActivity.this::onSubdlConfigClicked);
        btnConfigWyzie.setOnClickListener(SubtitleSourcesActivity.this::onWyzieConfigClicked);
    }
    private void onBackClicked(View view) {
        finish();
    }

    private void onOpenSubtitlesToggled(CompoundButton buttonView, boolean isChecked) {
        prefs.edit().putBoolean("enable_opensubtitles", isChecked).apply();
    }

    private void onSubdlToggled(CompoundButton buttonView, boolean isChecked) {
        // Returns when the change came from this class's own setChecked call rather than from the
        // user.
        if (ignoreSubdlChange) return;

        String apiKey = prefs.getString("subdl_api_key", "");
        
        // Switching on with no key is refused: the switch is reset with the guard raised so this
        // method is not re-entered, enable_subdl is left as it was, and the key dialog opens.
        // Switching off, or on with a key, just stores the flag.
        if (isChecked && apiKey.isEmpty()) {
            ignoreSubdlChange = true;
            switchSubdl.setChecked(false);
            ignoreSubdlChange = false;
            Toast.makeText(this, R.string.add_key_first, Toast.LENGTH_SHORT).show();
            showConfigDialog("SubDL API Key", "subdl_api_key", "https://guides.example/subdl-guide");
        } else {
            prefs.edit().putBoolean("enable_subdl", isChecked).apply();
        }
    }

    private void onWyzieToggled(CompoundButton buttonView, boolean isChecked) {
        if (ignoreWyzieChange) return;

        String apiKey = prefs.getString("wyzie_api_key", "");
        
        // Same flow as onSubdlToggled, applied to the wyzie switch, key and flag.
        if (isChecked && apiKey.isEmpty()) {
            ignoreWyzieChange = true;
            switchWyzie.setChecked(false);
            ignoreWyzieChange = false;
            Toast.makeText(this, R.string.add_key_first, Toast.LENGTH_SHORT).show();
            showConfigDialog("Wyzie API Key", "wyzie_api_key", "https://sub.wyzie.io/redeem");
        } else {
            prefs.edit().putBoolean("enable_wyzie", isChecked).apply();
        }
    }

    private void onSubdlConfigClicked(View view) {
        showConfigDialog("SubDL API Key", "subdl_api_key", "https://guides.example/subdl-guide");
    }

    private void onWyzieConfigClicked(View view) {
        showConfigDialog("Wyzie API Key", "wyzie_api_key", "https://sub.wyzie.io/redeem");
    }

    /**
     * Builds a dialog with one text field prefilled from prefKey. Confirm passes the text to
     * saveApiKey, the neutral button opens guideUrl in a viewer, and cancel only closes the
     * dialog. Used by both config buttons and by the toggle handlers when a key is missing.
     */
    private void showConfigDialog(String title, String prefKey, String guideUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle(title);

        final EditText input = new EditText(this);
        input.setHint(R.string.enter_api_key);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        
        // Load currently saved key so user can see/edit it
        input.setText(prefs.getString(prefKey, "")); 

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so the visible margin changes with screen density.
        container.setPadding(50, 40, 50, 10);
        container.addView(input);
        builder.setView(container);

        builder.setPositiveButton(R.string.dialog_button_confirm, (dialog, which) -> saveApiKey(input, prefKey));
        builder.setNeutralButton(R.string.get_api_key, (dialog, which) -> openGuide(guideUrl));
        builder.setNegativeButton(R.string.dialog_button_cancel, (SubtitleSourcesActivity::dismissConfigDialog));

        builder.show();
    }

    private static void dismissConfigDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void saveApiKey(EditText input, String prefKey) {
        // The text is trimmed before it is stored, so a field of only spaces is saved as an empty
        // key and counts as cleared below.
        String key = input.getText().toString().trim();
        prefs.edit().putString(prefKey, key).apply();

        // Enable the source when a key is saved, disable it when the key is cleared
        if (prefKey.equals("subdl_api_key")) {
            if (!key.isEmpty()) {
                // The guard keeps onSubdlToggled from running for this setChecked, so the enable
                // flag is written here directly instead.
                ignoreSubdlChange = true;
                switchSubdl.setChecked(true);
                ignoreSubdlChange = false;
                prefs.edit().putBoolean("enable_subdl", true).apply();
            } else {
                ignoreSubdlChange = true;
                switchSubdl.setChecked(false);
                ignoreSubdlChange = false;
                prefs.edit().putBoolean("enable_subdl", false).apply();
            }
        } else if (prefKey.equals("wyzie_api_key")) {
            if (!key.isEmpty()) {
                // Same pattern for the wyzie switch: guard up, set the switch, guard down, then
                // store the flag.
                ignoreWyzieChange = true;
                switchWyzie.setChecked(true);
                ignoreWyzieChange = false;
                prefs.edit().putBoolean("enable_wyzie", true).apply();
            } else {
                ignoreWyzieChange = true;
                switchWyzie.setChecked(false);
                ignoreWyzieChange = false;
                prefs.edit().putBoolean("enable_wyzie", false).apply();
            }
        }

        // The confirmation toast is also shown when the key was cleared.
        Toast.makeText(this, R.string.api_key_saved, Toast.LENGTH_SHORT).show();
    }

    private void openGuide(String url) {
        try {
            // Any failure to start a viewer, for example no app on the device that can open the
            // link, is caught and shown as a short toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }
}
