/*
 * Robolectric tests that click through the preferences screen and the screens it starts, then
 * check what ends up in the user_data and app_settings shared preferences, in toasts and in views.
 * setUp starts the StubServer, signs FirebaseAuth out and launches PreferencesActivity into the
 * settings field, which every test and the choose helper share. Rows that open a plain list dialog
 * go through choose, which clicks the row and then an item of the newest AlertDialog. The playlist
 * and subtitle-source screens are launched by the test from the intent that the settings activity
 * started.
 */
package com.norrotec.rplayer.settings;

import static com.norrotec.rplayer.Ui.dialog;
import static com.norrotec.rplayer.Ui.idle;
import static com.norrotec.rplayer.Ui.launch;
import static com.norrotec.rplayer.Ui.prefs;
import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.helpers.CustomPlaylistHelper;
import com.norrotec.rplayer.models.CustomPlaylist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Relaunched before every test by setUp, so no click state carries from one test to the next;
     * choose finds its rows here.
     */
    private PreferencesActivity settings;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is launched, so that work the screen triggers, such as the
        // channel refresh, has a server to answer it.
        StubServer.start();
        // Signing out makes the screen open as a guest, which the View.GONE check on logout_lin
        // depends on.
        FirebaseAuth.getInstance().signOut();
        settings = launch(PreferencesActivity.class);
    }

    @Test
    public void eachRowSavesWhatItSets() {
        settings.findViewById(R.id.linear_subtitlesettings).performClick();
        // The subtitle language list is a RecyclerView inside a custom dialog rather than an
        // AlertDialog list, so row 1 is clicked through that view and is expected to store the
        // code "en".
        Ui.clickRow(dialog().findViewById(R.id.language_recyclerview), 1);
        assertEquals("en", prefs("user_data").getString("default_subtitle_lang", null));
        // Item 2 of the aspect-ratio list stores the key name key_aspect_zoom, not a label.
        choose(R.id.linear_aspect_ratio, 2);
        assertEquals("key_aspect_zoom", prefs("user_data").getString("default_aspect_ratio", null));
        choose(R.id.linear_device_type, 1);
        assertEquals("phone", prefs("user_data").getString("device_type_override", null));
        choose(R.id.linear_subtitlesize, 2);
        // Item 2 of the size list is stored as the float 0.065; the 0.0001 delta absorbs float
        // rounding.
        assertEquals(0.065f, prefs("user_data").getFloat("subtitle_size", 0), 0.0001f);
        choose(R.id.linear_subtitlecolor, 1);
        // Item 1 of the colour list is stored as a hex string.
        assertEquals("#FFFF00", prefs("user_data").getString("subtitle_color", null));

        // The player reads "autoplay"; DownloadUtil reads the limit from app_settings.
        for (int id : new int[] {R.id.switch_autoplay, R.id.switch_custom_font, R.id.switch_sports_notifications, R.id.download_choice}) {
            // Each of these controls starts on, so a single click turns it off.
            settings.findViewById(id).performClick();
        }
        for (String key : new String[] {"autoplay", "custom_subtitle_font", "sports_notifications", "download_wifi_only"}) {
            // The default of true means a key that was never written also fails, so each assertion
            // proves that a false was actually saved.
            assertFalse(key, prefs("user_data").getBoolean(key, true));
        }
        settings.findViewById(R.id.linear_downloadlimit).performClick();
        dialog().findViewById(R.id.option_3).performClick();
        // Option 3 must both store the int 3 in app_settings and show "3" as the row's choice
        // text.
        assertEquals(3, prefs("app_settings").getInt("download_limit", 0));
        assertEquals("3", ((TextView) settings.findViewById(R.id.textview_downloadlimit_choice)).getText().toString());

        settings.findViewById(R.id.linear_clearcache).performClick();
        // linear12 is the confirming row of the clear-cache dialog; only after it does the
        // cache_cleared toast appear.
        dialog().findViewById(R.id.linear12).performClick();
        assertEquals(settings.getString(R.string.toast_cache_cleared), ShadowToast.getTextOfLatestToast());
        // A guest sees no account rows.
        assertEquals(View.GONE, settings.findViewById(R.id.logout_lin).getVisibility());

        settings.findViewById(R.id.linear_languagesettings).performClick();
        Ui.clickRow(dialog().findViewById(R.id.language_recyclerview), 3);
        // Row 3 of the content-language list stores "es" and makes the activity finish, so this
        // step has to be the last one in the test.
        assertEquals("es", prefs("user_data").getString(PreferencesActivity.KEY_CONTENT_LANGUAGE, null));
        assertTrue(settings.isFinishing());
        // Clears the locales that were set app-wide, so the language chosen here does not leak
        // into later tests.
        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList());
    }

    @Test
    public void refreshReloadsTheChannels() {
        settings.findViewById(R.id.btn_refresh).performClick();
        String done = settings.getString(R.string.channels_refreshed);
        // The toast comes after the reload finishes, so the test waits for its text instead of
        // checking at once.
        await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The button has to be enabled again once the refresh is done.
        assertTrue(settings.findViewById(R.id.btn_refresh).isEnabled());
    }

    @Test
    public void customPlaylistsImportAUrlAndAFile() throws Exception {
        settings.findViewById(R.id.linear_playlists_manager).performClick();
        // The settings activity only records the intent; the test launches
        // PlaylistsManagerActivity from it itself.
        PlaylistsManagerActivity manager = launch(PlaylistsManagerActivity.class, shadowOf(settings).getNextStartedActivity());
        manager.findViewById(R.id.btn_import_url).performClick();
        android.app.Dialog urlDialog = dialog();
        ((EditText) urlDialog.findViewById(R.id.input_playlist_name)).setText("News");
        ((EditText) urlDialog.findViewById(R.id.input_playlist_url)).setText("http://localhost/news.m3u");
        urlDialog.findViewById(R.id.btn_dialog_confirm).performClick();

        // The upper-case .M3U8 extension is dropped from the saved name, which the "Sports"
        // assertion below checks.
        Uri picked = Uri.parse("content://files.test/Sports.M3U8");
        // Makes the content resolver answer this URI with the given bytes, as a real picked
        // document would.
        shadowOf(manager.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("#EXTM3U\n".getBytes()));
        manager.findViewById(R.id.btn_import_file).performClick();
        // The file import must open the system document picker with ACTION_OPEN_DOCUMENT.
        Intent pick = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Answers the picker with RESULT_OK and the registered URI, as if the user had picked that
        // file.
        shadowOf(manager).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        List<CustomPlaylist> saved = CustomPlaylistHelper.getSavedPlaylists(manager);
        // Playlists keep their import order: the URL import first, then the file.
        assertEquals("News", saved.get(0).name);
        assertEquals("http://localhost/news.m3u", saved.get(0).url);
        assertEquals("Sports", saved.get(1).name);
        // A file import saves its own copy and stores that copy's path as the url; the copy must
        // hold the picked bytes unchanged.
        assertEquals("#EXTM3U\n", new String(Files.readAllBytes(new File(Uri.parse(saved.get(1).url).getPath()).toPath())));
        assertEquals(View.GONE, manager.findViewById(R.id.text_empty_state).getVisibility());
    }

    @Test
    public void subDlAndWyzieNeedAKeyFirst() {
        settings.findViewById(R.id.linear_subtitle_sources).performClick();
        SubtitleSourcesActivity sources = launch(SubtitleSourcesActivity.class, shadowOf(settings).getNextStartedActivity());
        SwitchCompat subdl = sources.findViewById(R.id.switch_subdl);
        subdl.performClick();
        // Switching switch_subdl on without a key leaves it off and opens an AlertDialog that asks
        // for one.
        assertFalse(subdl.isChecked());
        AlertDialog keyDialog = ShadowAlertDialog.getLatestAlertDialog();
        Ui.type(keyDialog, "my-subdl-key");
        keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only after the positive button does the switch turn on, storing both the key and
        // enable_subdl.
        assertTrue(subdl.isChecked());
        assertEquals("my-subdl-key", prefs("user_data").getString("subdl_api_key", null));
        assertTrue(prefs("user_data").getBoolean("enable_subdl", false));

        SwitchCompat wyzie = sources.findViewById(R.id.switch_wyzie);
        wyzie.performClick();
        assertFalse(wyzie.isChecked());
        // Without a key, switch_wyzie stays off and enable_wyzie is not written at all, not even
        // as false.
        assertFalse(prefs("user_data").contains("enable_wyzie"));
        ((SwitchCompat) sources.findViewById(R.id.switch_opensubtitles)).performClick();
        // switch_opensubtitles needs no key: one click writes false, and the default of true makes
        // a missing key fail the check.
        assertFalse(prefs("user_data").getBoolean("enable_opensubtitles", true));
    }

    /**
     * Opens the dialog of rowId and clicks the 0-based item of the newest AlertDialog; the idle
     * calls let the click handlers run before the dialog is looked up and before the prefs are
     * read.
     */
    private void choose(int rowId, int item) {
        settings.findViewById(rowId).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }
}
