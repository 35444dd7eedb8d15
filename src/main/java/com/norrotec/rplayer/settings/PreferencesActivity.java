/*
 * Runs the app's settings screen, where each row opens a picker, toggles a flag or starts another
 * screen. onCreate must bind the view fields first, then hide rows on TV, open the preference
 * stores and attach handlers; the handlers and the onResume redraw use those fields and userData,
 * so the order matters. Each picker handler writes one key and then calls the matching update
 * method, so only that summary is redrawn. Account rows depend on whether FirebaseAuth has a
 * current user, and the premium label follows PremiumManager's LiveData, which onResume asks to
 * recheck.
 */
package com.norrotec.rplayer.settings;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.AboutActivity;
import com.norrotec.rplayer.activities.SubscriptionActivity;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.landing.LandingActivity;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.LanguageAdapter;
import com.norrotec.rplayer.helpers.LanguagesUtil;
import com.norrotec.rplayer.helpers.LocaleManager;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Language;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is the settings screen. Each option writes straight to the "user_data" preferences (the
 * download limit to "app_settings", where DownloadUtil reads it) and refreshes its own summary
 * text. The whole screen is redrawn from the stored values on each resume.
 */
public class PreferencesActivity extends AppCompatActivity {

    /**
     * Key in "user_data" under which handleAppLanguageSelected stores the chosen language's
     * apiCode. Because it is public, other classes can read the same key without repeating the
     * string.
     */
    public static final String KEY_CONTENT_LANGUAGE = "content_language_api_code";

    private ImageView icon_back;
    private TextView textview_email, textview_username;
    /**
     * download_choice holds the "download_wifi_only" flag and switch_custom_font holds
     * "custom_subtitle_font". Both are set from storage on each resume.
     */
    private SwitchCompat download_choice, switch_custom_font;
    private SwitchCompat switch_autoplay, switch_sports_notifications;
    private TextView textViewLoginLogout;
    private ImageView imageview_copy_id;
    private TextView textview_user_id;

    /**
     * Opened in initializeDependencies. It stays null until then, so every handler and the
     * onResume redraw depend on onCreate having run that step first.
     */
    private SharedPreferences userData;
    /**
     * Holds the saved app language code, which is compared on selection, shown by
     * updateAppLanguageDisplay and changed before a restart.
     */
    private LocaleManager localeManager;

    private TextView textview_language_choice;
    private TextView textviewSubtitleChoice;
    private TextView textview_downloadlimit_choice;
    private TextView textview_account_status;
    private View go_pro_divider;
    private MaterialCardView card_upgrade_to_premium;
    private TextView textview_subsize_choice;
    private View view_color_preview;
    private TextView textview_device_type_choice;
    private TextView textview_aspect_ratio_choice;

    private LinearLayout
            logout_lin,
            linear_subtitlesettings,
            linear_clearcache,
            linear_about,
            contact_us,
            telegram,
            linear_languagesettings,
            linear_downloadlimit,
            linear_subtitle_sources,
            linear_playlists_manager,
            account_line,
            linear_reezn_lab,
            linear_aspect_ratio,
            linear_device_type,
            linear_subtitlesize,
            linear_subtitlecolor,
            linear_cleardata;

    /**
     * The layout may not contain this view, so every use checks it for null. It is disabled while
     * a channel refresh runs and enabled again by either callback or by cancelling the overlay.
     */
    private TextView btn_refresh;
    /**
     * Built on the first call to showLoadingOverlay and reused after that. It is null until a
     * refresh has been started once.
     */
    private Dialog loadingOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

        bindViews();
        hideTvUnsupportedOptions();
        initializeDependencies();
        setupListeners();
        setupPremiumObserver();
    }

    @Override
    public void onResume() {
        // Redraws every summary and switch on each resume, so values changed on other screens,
        // such as login state or a new username, appear on return. checkLicense may post a new
        // premium value, which the observer from onCreate applies.
        super.onResume();
        loadAndDisplayCurrentState();
        PremiumManager.getInstance().checkLicense(this);
    }

    /**
     * Looks up every field by id. A few views, such as edit_profile, account_status_linear and
     * userid_linear, are also looked up again by id later instead of through a field.
     */
    private void bindViews() {
        logout_lin = findViewById(R.id.logout_lin);
        linear_subtitlesettings = findViewById(R.id.linear_subtitlesettings);
        linear_clearcache = findViewById(R.id.linear_clearcache);
        linear_about = findViewById(R.id.linear_about);
        contact_us = findViewById(R.id.contact_us);
        switch_autoplay = findViewById(R.id.switch_autoplay);
        telegram = findViewById(R.id.telegram);
        textViewLoginLogout = findViewById(R.id.logout_lin_text);
        linear_subtitle_sources = findViewById(R.id.linear_subtitle_sources);
        icon_back = findViewById(R.id.icon_back);
        textview_username = findViewById(R.id.textview_username);
        linear_playlists_manager = findViewById(R.id.linear_playlists_manager);
        linear_aspect_ratio = findViewById(R.id.linear_aspect_ratio);
        linear_device_type = findViewById(R.id.linear_device_type);
        textview_device_type_choice = findViewById(R.id.textview_device_type_choice);
        textview_aspect_ratio_choice = findViewById(R.id.textview_aspect_ratio_choice);
        textview_email = findViewById(R.id.textview_email);
        switch_sports_notifications = findViewById(R.id.switch_sports_notifications);
        download_choice = findViewById(R.id.download_choice);
        btn_refresh = findViewById(R.id.btn_refresh);
        linear_reezn_lab = findViewById(R.id.linear_reezn_lab);
        account_line = findViewById(R.id.account_line);
        linear_cleardata = findViewById(R.id.linear_cleardata);
        textview_user_id = findViewById(R.id.textview_user_id);
        imageview_copy_id = findViewById(R.id.imageview_copy_id);
        textview_account_status = findViewById(R.id.textview_account_status);
        go_pro_divider = findViewById(R.id.go_pro_divider);
        linear_languagesettings = findViewById(R.id.linear_languagesettings);
        textview_language_choice = findViewById(R.id.textview_language_choice);
        textviewSubtitleChoice = findViewById(R.id.textview_subtitle_choice);
        linear_downloadlimit = findViewById(R.id.linear_downloadlimit);
        card_upgrade_to_premium = findViewById(R.id.card_upgrade_to_premium);
        textview_downloadlimit_choice = findViewById(R.id.textview_downloadlimit_choice);
        linear_subtitlesize = findViewById(R.id.linear_subtitlesize);
        linear_subtitlecolor = findViewById(R.id.linear_subtitlecolor);
        textview_subsize_choice = findViewById(R.id.textview_subsize_choice);
        view_color_preview = findViewById(R.id.view_color_preview);
        switch_custom_font = findViewById(R.id.switch_custom_font);
    }

    /**
     * Acts only when the UI mode is television; a missing UiModeManager counts as not TV. It then
     * hides the download limit, Wi-Fi-only, autoplay and sports notification rows.
     */
    private void hideTvUnsupportedOptions() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            return;
        }

        int[] idsToHide = new int[] {
                R.id.linear_downloadlimit,
                R.id.download_choice_linear,
                R.id.autoplay_linear,
                R.id.switch_sports_notifications_linear
        };


        for (int id : idsToHide) {
            View v = findViewById(id);
            // Ids not present in this layout are skipped, so the same list works for layouts that
            // omit some rows.
            if (v == null) continue;

            v.setVisibility(View.GONE);


            // The divider check needs a ViewGroup parent, and it needs the row not to be the first
            // child (idx 0), because otherwise there is no preceding sibling.
            if (v.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) v.getParent();
                int idx = parent.indexOfChild(v);

                // An id-less view right before the option is its divider line
                if (idx > 0) {
                    View maybeLine = parent.getChildAt(idx - 1);
                    if (maybeLine != null && maybeLine.getId() == View.NO_ID) {
                        maybeLine.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void initializeDependencies() {
        // Firebase is initialised here, before any FirebaseAuth call in the handlers or in the
        // redraw run by onResume.
        FirebaseApp.initializeApp(this);
        // The settings on this screen live in the private "user_data" file, all but the download
        // limit. Other screens that read these keys must use the same name.
        userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        localeManager = new LocaleManager(this);
    }

    private void setupListeners() {
        // Toggle listeners fire when loadAndDisplayCurrentState calls setChecked with a value
        // different from the current state. Each then writes that same value back to userData,
        // which leaves storage unchanged.
        icon_back.setOnClickListener(this::handleBackClick);
        linear_cleardata.setOnClickListener(this::handleClearDataClick);
        linear_subtitlesettings.setOnClickListener(this::handleSubtitleLanguageClick);
        switch_custom_font.setOnCheckedChangeListener(this::handleCustomFontToggle);
        linear_aspect_ratio.setOnClickListener(this::handleAspectRatioClick);
        linear_device_type.setOnClickListener(this::handleDeviceTypeClick);
        linear_subtitlesize.setOnClickListener(this::handleSubtitleSizeClick);
        linear_subtitlecolor.setOnClickListener(this::handleColorSelectionClick);
        linear_clearcache.setOnClickListener(this::handleClearCacheClick);
        linear_about.setOnClickListener(this::handleAboutClick);
        card_upgrade_to_premium.setOnClickListener(this::handleSubscriptionClick);
        findViewById(R.id.edit_profile).setOnClickListener(this::handleEditProfileClick);
        switch_autoplay.setOnCheckedChangeListener(this::handleAutoplayToggle);
        linear_languagesettings.setOnClickListener(this::handleAppLanguageClick);
        linear_downloadlimit.setOnClickListener(this::handleDownloadLimitClick);
        logout_lin.setOnClickListener(this::handleLoginOrLogoutClick);
        download_choice.setOnCheckedChangeListener(this::handleDownloadWifiToggle);
        imageview_copy_id.setOnClickListener(this::handleCopyUserIdClick);
        // The contact row goes through handleTelegramClick, which catches a failed startActivity
        // and shows a toast instead.
        contact_us.setOnClickListener(this::handleTelegramClick);
        account_line.setOnClickListener(this::handleLoginClick);
        // The refresh button is optional in the layout, so its handler is attached only when the
        // view exists.
        if (btn_refresh != null) {
            btn_refresh.setOnClickListener(this::handleRefreshClick);
        }
        linear_playlists_manager.setOnClickListener(this::handlePlaylistsManagerClick);
        switch_sports_notifications.setOnCheckedChangeListener(this::handleSportsNotificationsToggle);
        linear_subtitle_sources.setOnClickListener(this::handleSubtitleSourcesClick);
        // This row and the lab row below each open an external link with a plain ACTION_VIEW
        // intent.
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent INTtelegram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/example_channel"));
                startActivity(INTtelegram);
            }
        });
        linear_reezn_lab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent INTreeznlab = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/example_channel"));
                startActivity(INTreeznlab);
            }
        });
    }

    private void setupPremiumObserver() {
        // LiveData delivers the current value when this activity starts and later changes while it
        // is at least started. handlePremiumStatusChanged receives each of them.
        PremiumManager.getInstance().getPremiumStatus().observe(this, this::handlePremiumStatusChanged);
    }

    /**
     * Order of the calls does not matter: each update method reads its own key and writes only its
     * own view.
     */
    private void loadAndDisplayCurrentState() {
        updateUserInfo();
        updateAppLanguageDisplay();
        updateDeviceTypeDisplay();
        updateAspectRatioDisplay();
        updateSubtitleChoiceDisplay();
        updateDownloadLimitDisplay();
        updateSubtitleSizeDisplay();
        updateSubtitleColorDisplay();
        // Every switch defaults to on when its key has never been written.
        switch_custom_font.setChecked(userData.getBoolean("custom_subtitle_font", true));
        switch_sports_notifications.setChecked(userData.getBoolean("sports_notifications", true));
        switch_autoplay.setChecked(userData.getBoolean("autoplay", true));
        download_choice.setChecked(userData.getBoolean("download_wifi_only", true));
    }

    private void handleBackClick(View v) { finish(); }
    private void handleClearDataClick(View v) { showClearDataDialog(); }
    private void handleSubtitleSourcesClick(View v) { startActivity(new Intent(this, SubtitleSourcesActivity.class)); }
    /**
     * Each toggle handler stores the new checked state under its own key at once, with no confirm
     * step.
     */
    private void handleCustomFontToggle(CompoundButton b, boolean c) { userData.edit().putBoolean("custom_subtitle_font", c).apply(); }
    private void handleAspectRatioClick(View v) { showAspectRatioDialog(); }
    private void handleDeviceTypeClick(View v) { showDeviceTypeDialog(); }
    private void handleSubtitleSizeClick(View v) { showSizeSelectionDialog(); }
    private void handleColorSelectionClick(View v) { showColorSelectionDialog(); }
    private void handleClearCacheClick(View v) { showClearCacheDialog(); }
    private void handleAboutClick(View v) { startActivity(new Intent(this, AboutActivity.class)); }
    private void handleSubscriptionClick(View v) { startActivity(new Intent(this, SubscriptionActivity.class)); }
    private void handleEditProfileClick(View v) {
        // Only a signed-in user can open the profile editor; guests get a toast instead.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            startActivity(new Intent(this, EditProfileActivity.class));
        } else {
            Toast.makeText(this, "Please login to edit profile", Toast.LENGTH_SHORT).show();
        }
    }
    private void handleSubtitleLanguageClick(View v) { showSubtitleLanguageDialog(); }
    /**
     * A signed-in user gets a logout confirmation sheet. A guest is sent to LandingActivity in a
     * fresh task, and this screen finishes.
     */
    private void handleLoginOrLogoutClick(View v) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            showLogoutDialog();
        } else {
            Intent intent = new Intent(this, LandingActivity.class);
            // NEW_TASK with CLEAR_TASK replaces the whole back stack with LandingActivity, so Back
            // cannot return to settings.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
    private void handleDownloadWifiToggle(CompoundButton b, boolean c) { userData.edit().putBoolean("download_wifi_only", c).apply(); }
    private void handleCopyUserIdClick(View v) { copyUserIdToClipboard(); }
    private void handleTelegramClick(View v) {
        try {
            Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/example_channel"));
            startActivity(telegramIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Telegram not installed or an error occurred.", Toast.LENGTH_SHORT).show();
        }
    }
    private void handleDownloadLimitClick(View v) { showDownloadLimitDialog(); }
    private void handleAutoplayToggle(CompoundButton b, boolean c) { userData.edit().putBoolean("autoplay", c).apply(); }
    private void handleAppLanguageClick(View v) { showAppLanguageDialog(); }
    private void handleLoginClick(View v) { checklogin(); }

    private void handleRefreshClick(View v) {
        // The button is disabled and the overlay shown before the request starts, and both are
        // reset in onSuccess and onError. Cancelling the overlay re-enables the button even though
        // the refresh keeps running.
        btn_refresh.setEnabled(false);
        showLoadingOverlay();
        String url = DomainHelper.getApiBaseUrlNative() + "channels/";
        if (url == null) {
            hideLoadingOverlay();
            btn_refresh.setEnabled(true);
            Toast.makeText(this, "Refresh failed", Toast.LENGTH_SHORT).show();
            return;
        }
        // forceRefreshData reports through this callback. onUpdateStarted is left empty because
        // the overlay is already showing.
        PlaylistManager.getInstance().forceRefreshData(this, new PlaylistManager.LoadCallback() {
            @Override
            public void onUpdateStarted() {
            }

            @Override
            public void onSuccess() {
                hideLoadingOverlay();
                btn_refresh.setEnabled(true);
                // The success toast uses a string resource, while the failure toast below appends
                // the message passed to onError.
                Toast.makeText(PreferencesActivity.this, R.string.channels_refreshed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                hideLoadingOverlay();
                btn_refresh.setEnabled(true);
                Toast.makeText(PreferencesActivity.this, "Refresh failed: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handlePlaylistsManagerClick(View v) { startActivity(new Intent(this, PlaylistsManagerActivity.class)); }
    private void handleSportsNotificationsToggle(CompoundButton b, boolean c) { userData.edit().putBoolean("sports_notifications", c).apply(); }
    /**
     * A null status counts as free, so the label shows "free user" until a real value arrives.
     */
    private void handlePremiumStatusChanged(Boolean isPremium) { updatePremiumUI(isPremium != null && isPremium); }

    /**
     * Shared by both language pickers. It inflates one list layout into the themed builder, sets
     * the title only when the layout has a title view, and attaches the adapter.
     */
    private void showBottomSheetListDialog(String title, RecyclerView.Adapter<?> adapter, AlertDialog.Builder builder) {
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_setupsub, null);
        builder.setView(view);

        // The dialog is created before the adapter's listener is wrapped, because the wrapper
        // needs bottomSheet in order to dismiss it.
        final Dialog bottomSheet = builder.create();

        TextView sheetTitle = view.findViewById(R.id.sheet_title);
        if (sheetTitle != null) {
            sheetTitle.setText(title);
        }

        final RecyclerView recyclerView = view.findViewById(R.id.language_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        if (adapter instanceof LanguageAdapter) {
            LanguageAdapter languageAdapter = (LanguageAdapter) adapter;
            // The current listener is captured before it is replaced. The wrapper first runs the
            // picker's own handler and then closes the sheet, so no caller has to dismiss it.
            LanguageAdapter.OnLanguageClickListener originalListener = languageAdapter.getListener();

            languageAdapter.setListener(lang -> {
                if (originalListener != null) {
                    originalListener.onLanguageClick(lang);
                }
                bottomSheet.dismiss();
            });
        }

        bottomSheet.show();
        // Rows exist only after the list has laid out, so the focus request is posted. If the list
        // is still empty when the post runs, nothing gets focus.
        recyclerView.post(() -> {
            if (recyclerView.getChildCount() > 0) {
                recyclerView.getChildAt(0).requestFocus();
            }
        });
    }

    /**
     * Picking the language that is already saved does nothing; any other choice saves it and
     * restarts the app.
     */
    private void showAppLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        List<Language> languages = getAppLanguages();
        LanguageAdapter adapter = new LanguageAdapter(languages, lang -> {
            handleAppLanguageSelected(lang);
        });
        showBottomSheetListDialog(getString(R.string.select_language), adapter, builder);
    }

    /**
     * The first entry has a null code and stands for "no subtitle"; the rest come from
     * LanguagesUtil.
     */
    private void showSubtitleLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        List<Language> languages = getAvailableLanguages(this);
        LanguageAdapter adapter = new LanguageAdapter(languages, lang -> handleSubtitleLanguageSelected(lang));
        showBottomSheetListDialog(getString(R.string.dialog_select_subtitle), adapter, builder);
    }

    private void showColorSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.dialog_title_select_text_color));
        // colorNames and colorValues are parallel arrays; the tapped index which picks from both.
        // For example, which = 1 shows the yellow label and stores "#FFFF00".
        String[] colorNames = {getString(R.string.color_white), getString(R.string.color_yellow), getString(R.string.color_cyan), getString(R.string.color_red)};
        String[] colorValues = {"#FFFFFF", "#FFFF00", "#00FFFF", "#FF0000"};
        builder.setItems(colorNames, (d, which) -> handleColorSelected(colorValues, d, which));
        builder.show();
    }

    private void handleColorSelected(String[] values, DialogInterface dialog, int which) {
        // The stored string is read back by updateSubtitleColorDisplay, which falls back to white
        // if it cannot be parsed.
        userData.edit().putString("subtitle_color", values[which]).apply();
        updateSubtitleColorDisplay();
    }

    private void handleSubtitleSizeSelected(float[] values, CharSequence[] labels, DialogInterface dialog, int which) {
        // Stores the numeric size and the label shown as the summary. The label is saved as text
        // in the language active at that moment, so a later language switch does not change it.
        // For example, which = 2 stores 0.065f with the "large" label.
        userData.edit().putFloat("subtitle_size", values[which]).putString("subtitle_size_label", labels[which].toString()).apply();
        updateSubtitleSizeDisplay();
    }

    private void showSizeSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.dialog_title_select_text_size));
        CharSequence[] sizeLabels = {getString(R.string.subtitle_size_small), getString(R.string.subtitle_size_normal), getString(R.string.subtitle_size_large)};
        // Parallel to sizeLabels, index for index.
        float[] sizeValues = {0.045f, 0.055f, 0.065f};
        builder.setItems(sizeLabels, (dialog, which) -> handleSubtitleSizeSelected(sizeValues, sizeLabels, dialog, which));
        builder.show();
    }

    private void showDownloadLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        // The three options share one listener, which tells them apart by view id.
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_download_limit, null);
        builder.setView(view);
        // Created before the listener, because the listener must dismiss this dialog after saving.
        final AlertDialog bottomSheet = builder.create();
        View.OnClickListener listener = v -> handleDownloadLimitSelected(bottomSheet, v);
        view.findViewById(R.id.option_1).setOnClickListener(listener);
        view.findViewById(R.id.option_2).setOnClickListener(listener);
        view.findViewById(R.id.option_3).setOnClickListener(listener);
        bottomSheet.show();
    }

    private void handleDownloadLimitSelected(AlertDialog dialog, View v) {
        // Any view other than option_2 or option_3 counts as 1, so the stored limit is always 1 to
        // 3. It goes to "app_settings", where DownloadUtil reads it; unset, both use 2.
        int limit = 1;
        int id = v.getId();
        if (id == R.id.option_2) limit = 2;
        else if (id == R.id.option_3) limit = 3;

        // Only this setting is written to "app_settings"; every other key on this screen goes to
        // userData.
        getSharedPreferences("app_settings", MODE_PRIVATE).edit().putInt("download_limit", limit).apply();
        updateDownloadLimitDisplay();
        // The toast formats the limit into its string, so option_3 shows a message with 3.
        Toast.makeText(this, getString(R.string.toast_download_limit_set, limit), Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    private void showDeviceTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle(R.string.device_interface_mode);
        CharSequence[] items = {getString(R.string.auto_detect), getString(R.string.phone_tablet), getString(R.string.android_tv)};
        // Parallel to items. updateDeviceTypeDisplay shows any stored value other than "phone" or
        // "tv" as auto detect.
        String[] values = {"auto", "phone", "tv"};
        builder.setItems(items, (dialog, which) -> handleDeviceTypeSelected(values, dialog, which));
        builder.show();
    }

    private void showAspectRatioDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.dialog_title_choose_aspect_ratio));
        CharSequence[] ratioLabels = {getString(R.string.aspect_ratio_fit), getString(R.string.aspect_ratio_fill), getString(R.string.aspect_ratio_zoom)};
        // These keys are the stored values. updateAspectRatioDisplay shows anything other than
        // fill or zoom as fit.
        String[] ratioValues = {"key_aspect_fit", "key_aspect_fill", "key_aspect_zoom"};
        builder.setItems(ratioLabels, (d, which) -> handleAspectRatioSelected(ratioValues, d, which));
        builder.show();
    }

    private void handleAspectRatioSelected(String[] values, DialogInterface dialog, int which) {
        userData.edit().putString("default_aspect_ratio", values[which]).apply();
        updateAspectRatioDisplay();
    }

    private void handleDeviceTypeSelected(String[] values, DialogInterface dialog, int which) {
        // Only the preference changes here. The toast asks for a restart, and nothing on this
        // screen performs one for this setting.
        userData.edit().putString("device_type_override", values[which]).apply();
        updateDeviceTypeDisplay();
        Toast.makeText(this, R.string.restart_app_apply, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only linear12 in the sheet is wired, so the sheet can be closed only by the dialog's own
     * dismissal.
     */
    private void showClearCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View v = getLayoutInflater().inflate(R.layout.sheet_clearcache, null);
        builder.setView(v);
        final AlertDialog bottomSheets = builder.create();
        v.findViewById(R.id.linear12).setOnClickListener(v1 -> handleClearCacheConfirmed(bottomSheets, v1));
        bottomSheets.show();
    }

    /**
     * linear12 signs out and leaves this screen, and linear13 just closes the sheet.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View v = getLayoutInflater().inflate(R.layout.sheet_logout, null);
        builder.setView(v);
        final AlertDialog bottomSheets = builder.create();
        // The confirm path does not dismiss the sheet, because finish() ends the activity that
        // owns it.
        v.findViewById(R.id.linear12).setOnClickListener(this::handleLogoutConfirmed);
        v.findViewById(R.id.linear13).setOnClickListener(v1 -> handleLogoutCancelled(bottomSheets, v1));
        bottomSheets.show();
    }

    private void showClearDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle(R.string.clear_data_title);
        builder.setMessage(R.string.clear_data_message);
        builder.setPositiveButton(R.string.clear_data_button, (dialog, which) -> handleClearAppData(dialog, which));
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> handleClearDataCancel(dialog, which));
        builder.show();
    }

    private void handleClearCacheConfirmed(AlertDialog dialog, View v) {
        try {
            // deleteDirectory also removes the cache folder itself, after removing its contents.
            deleteDirectory(getCacheDir());
            Toast.makeText(this, R.string.toast_cache_cleared, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_cache_failed, Toast.LENGTH_SHORT).show();
        }
        // Runs after both success and failure, so the sheet always closes.
        dialog.dismiss();
    }

    private void handleLogoutConfirmed(View v) {
        // Sign-out happens before LandingActivity starts, so that screen already sees no current
        // user.
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(this, LandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void handleLogoutCancelled(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    private void handleClearAppData(DialogInterface dialog, int which) {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // clearApplicationUserData wipes all of this app's data, and the system then kills the
            // app, so no success message follows. A null manager does nothing and shows no toast.
            if (am != null) am.clearApplicationUserData();
        } catch (Exception e) {
            Toast.makeText(this, R.string.clear_data_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleClearDataCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void handleSubtitleLanguageSelected(Language language) {
        // The null code comes from the "no subtitle" entry. Removing the key makes
        // updateSubtitleChoiceDisplay show no_subtitle instead of a language name.
        if (language.code == null) {
            userData.edit().remove("default_subtitle_lang").apply();
        } else {
            userData.edit().putString("default_subtitle_lang", language.code).apply();
        }
        updateSubtitleChoiceDisplay();
        Toast.makeText(this, getString(R.string.toast_subtitle_set, language.name), Toast.LENGTH_SHORT).show();
    }

    private void handleAppLanguageSelected(Language language) {
        // A restart happens only when the code differs from the saved one. For example, choosing
        // the Farsi entry sets locale "fa", stores its apiCode under KEY_CONTENT_LANGUAGE and
        // restarts.
        if (!localeManager.getSavedLanguageCode().equals(language.code)) {
            localeManager.setLocale(language.code);

            // The content language is stored separately from the UI locale, so other code can look
            // up the content code without mapping it from the locale.
            userData.edit().putString(KEY_CONTENT_LANGUAGE, language.apiCode).apply();

            restartApp();
        }
    }

    private void updateUserInfo() {
        // Signed-in users see their stored username, email and uid. Guests see placeholder texts,
        // and the logout, edit profile, account status and user id rows are hidden.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            // The username comes from userData rather than from the Firebase user, with a default
            // string when it was never saved.
            textview_username.setText(userData.getString("username", getString(R.string.default_username)));
            textview_email.setText(user.getEmail());
            textview_user_id.setText(user.getUid());
            imageview_copy_id.setVisibility(View.VISIBLE);

        } else {
            textview_username.setText(R.string.guest_account);
            textview_email.setText(R.string.login_button_text);

            // Only the guest branch changes visibility. A user who signs in later while this
            // activity is alive does not get these rows shown again by this method.
            logout_lin.setVisibility(View.GONE);
            findViewById(R.id.edit_profile).setVisibility(View.GONE);
            findViewById(R.id.account_status_linear).setVisibility(View.GONE);


            findViewById(R.id.userid_linear).setVisibility(View.GONE);
        }
    }
    private void updatePremiumUI(boolean isPremium) {
        // Premium shows the accent-coloured status and the go-pro divider; a free account shows a
        // grey status and hides the divider.
        if (isPremium) {
            textview_account_status.setText(R.string.status_premium);
            textview_account_status.setTextColor(getResources().getColor(R.color.colorAccent));
            go_pro_divider.setVisibility(View.VISIBLE);
        } else {
            textview_account_status.setText(R.string.status_free_user);
            textview_account_status.setTextColor(getResources().getColor(android.R.color.darker_gray));
            go_pro_divider.setVisibility(View.GONE);
        }
    }

    private void updateAppLanguageDisplay() {
        String savedCode = localeManager.getSavedLanguageCode();
        String name;

        // The saved code is mapped to a fixed native name, and any code not listed, including an
        // unknown one, is shown as English.
        switch (savedCode) {
            case "ar":
                name = "العربية";
                break;
            case "fr":
                name = "Français";
                break;
            case "es":
                name = "Español";
                break;
            case "fa":
                name = "فارسی";
                break;
            case "pt":
                name = "Português";
                break;
            case "hi":
                name = "हिन्दी";
                break;
            case "tr":
                name = "Türkçe";
                break;
            case "id":
                name = "Bahasa id";
                break;
            case "en":
            default:
                name = "English";
                break;
        }

        textview_language_choice.setText(name);
    }

    private void updateSubtitleChoiceDisplay() {
        // Three outcomes: no key shows no_subtitle, a known code shows its language name, and a
        // code LanguagesUtil cannot name shows text_none.
        String apiCode = userData.getString("default_subtitle_lang", null);

        if (apiCode != null) {
            String languageName = LanguagesUtil.getLanguageNameFromCode(getApplicationContext(), apiCode);

            if (languageName != null) {
                textviewSubtitleChoice.setText(languageName);
            } else {
                textviewSubtitleChoice.setText(getString(R.string.text_none));
            }
        } else {
            textviewSubtitleChoice.setText(getString(R.string.no_subtitle));
        }
    }

    private void updateDownloadLimitDisplay() {
        // The default of 2 is used until handleDownloadLimitSelected writes a value, so a fresh
        // install shows 2.
        int limit = getSharedPreferences("app_settings", MODE_PRIVATE).getInt("download_limit", 2);
        textview_downloadlimit_choice.setText(String.valueOf(limit));
    }

    private void updateSubtitleSizeDisplay() {
        // Before any size is chosen, the summary shows the localized "normal" label.
        String sizeLabel = userData.getString("subtitle_size_label", getString(R.string.subtitle_size_normal));
        if (textview_subsize_choice != null) {
            textview_subsize_choice.setText(sizeLabel);
        }
    }

    private void updateSubtitleColorDisplay() {
        String colorHex = userData.getString("subtitle_color", "#FFFFFF");
        if (view_color_preview != null) {
            try {
                // The tint is applied to the view's background drawable. A stored value that
                // parseColor rejects falls back to white.
                view_color_preview.getBackground().setTint(android.graphics.Color.parseColor(colorHex));
            } catch (Exception e) {
                view_color_preview.getBackground().setTint(android.graphics.Color.WHITE);
            }
        }
    }

    private void updateDeviceTypeDisplay() {
        // Any stored value other than "phone" or "tv", including the default "auto", is shown as
        // auto detect.
        String type = userData.getString("device_type_override", "auto");
        if ("phone".equals(type)) textview_device_type_choice.setText(R.string.phone_tablet);
        else if ("tv".equals(type)) textview_device_type_choice.setText(R.string.android_tv);
        else textview_device_type_choice.setText(R.string.auto_detect);
    }

    private void updateAspectRatioDisplay() {
        // Fit is the default and also the fallback for any value that is not fill or zoom.
        String ratio = userData.getString("default_aspect_ratio", "key_aspect_fit");
        if ("key_aspect_fill".equals(ratio)) textview_aspect_ratio_choice.setText(getString(R.string.aspect_ratio_fill));
        else if ("key_aspect_zoom".equals(ratio)) textview_aspect_ratio_choice.setText(getString(R.string.aspect_ratio_zoom));
        else textview_aspect_ratio_choice.setText(getString(R.string.aspect_ratio_fit));
    }

    private void copyUserIdToClipboard() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Guests have no uid, so the tap is ignored without a message.
        if (user == null) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("User ID", user.getUid());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.toast_userid_copied, Toast.LENGTH_SHORT).show();
    }

    private void showLoadingOverlay() {
        // The full-screen translucent dialog with a centred spinner is built only once. It is
        // cancelable, and its cancel listener gives the refresh button back.
        if (loadingOverlay == null) {
            loadingOverlay = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            RelativeLayout v = new RelativeLayout(this);
            v.setBackgroundColor(android.graphics.Color.parseColor("#B0000000"));
            v.setGravity(Gravity.CENTER);
            v.addView(new ProgressBar(this));
            loadingOverlay.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingOverlay.setCancelable(true);
            loadingOverlay.setOnCancelListener(dialog -> {
                if (btn_refresh != null) {
                    btn_refresh.setEnabled(true);
                }
            });
        }
        // The dialog is not shown while the activity is finishing or while it is already visible,
        // so repeated calls do not stack windows.
        if (!isFinishing() && !loadingOverlay.isShowing()) loadingOverlay.show();
    }

    private void hideLoadingOverlay() {
        if (loadingOverlay != null && loadingOverlay.isShowing()) {
            loadingOverlay.dismiss();
        }
    }

    /**
     * Depth-first: children are deleted before their folder, because File.delete removes a
     * directory only when it is empty. Failed deletions return false and are ignored here.
     */
    private void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) deleteDirectory(child);
        }
        dir.delete();
    }

    private void restartApp() {
        // The launcher intent with CLEAR_TASK restarts the app from its entry activity, so the new
        // locale applies to every screen. If the intent is null, nothing happens and this screen
        // stays open.
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }


    private void checklogin(){
        // Acts only for guests. NEW_TASK with CLEAR_TASK replaces the task with LandingActivity,
        // which also removes this screen; a signed-in user's tap does nothing.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            Intent intent = new Intent(this, LandingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


    private List<Language> getAppLanguages() {
        // The order of this list is the order shown in the picker. Farsi, Portuguese and Hindi
        // pass "en" as the third argument while their second argument is their own code.
        List<Language> list = new ArrayList<>();
        list.add(new Language("English", "en", "en"));
        list.add(new Language("العربية (Arabic)", "ar", "ar"));
        list.add(new Language("Français (French)", "fr", "fr"));
        list.add(new Language("Español (Spanish)", "es", "es"));
        list.add(new Language("Türkçe (Turkish)", "tr", "tr"));
        list.add(new Language("Bahasa Indonesia", "id", "id"));
        list.add(new Language("فارسی (Farsi)", "fa", "en"));
        list.add(new Language("Português", "pt", "en"));
        list.add(new Language("हिन्दी (Hindi)", "hi", "en"));
        return list;
    }

    private List<Language> getAvailableLanguages(Context context) {
        List<Language> list = new ArrayList<>();
        // The first entry's null code is what handleSubtitleLanguageSelected treats as clearing
        // the subtitle preference.
        list.add(new Language(context.getString(R.string.no_subtitle), null));


        Map<String, String> langs = LanguagesUtil.getAllSupportedLanguages(context);
        // The remaining entries follow the map's iteration order, with the map value used as the
        // name and the key as the code.
        for (Map.Entry<String, String> e : langs.entrySet()) list.add(new Language(e.getValue(), e.getKey()));
        return list;
    }
}
