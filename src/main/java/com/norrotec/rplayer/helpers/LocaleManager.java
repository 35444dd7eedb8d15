/*
 * Keeps the chosen language tag in private shared preferences and applies it app-wide through
 * AppCompatDelegate. applySavedLocaleOnStartup reapplies the stored tag and leaves the system
 * locale alone when nothing has been saved.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

public class LocaleManager {
    private static final String PREFS_NAME = "language_prefs";
    private static final String KEY_LANGUAGE = "selected_language";
    private final SharedPreferences prefs;

    public LocaleManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void applySavedLocaleOnStartup() {
        String lang = prefs.getString(KEY_LANGUAGE, null);
        if (lang != null) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang));
        }
    }

    public void setLocale(String lang) {
        // apply writes asynchronously, so the preference may not yet be on disk when the locale
        // switch below takes effect.
        prefs.edit().putString(KEY_LANGUAGE, lang).apply();
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang));
    }

    public String getSavedLanguageCode() {
        // With no saved choice this reports the device's default language, e.g. "en", even though
        // no locale was ever applied.
        return prefs.getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }
}
