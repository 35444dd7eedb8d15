package com.norrotec.rplayer.sports;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds and rewrites ysscores.com links for the language code stored in the "user_data"
 * preferences.
 */
public class SportsUrlHelper {
    private static final String PREF_NAME = "user_data";
    private static final String KEY_LANG = "content_language_api_code";

    /**
     * Get the base YSS URL for the user's selected language
     */
    public static String getBaseUrl(Context context) {
        String lang = getSiteLanguageCode(context);
        // No trailing slash; callers append paths that start with "/".
        return "https://www.ysscores.com/" + lang;
    }

    /**
     * Get the site language code (e.g., 'ar', 'en') for URL patterns
     */
    public static String getSiteLanguageCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Falls back to "en" when no language has been stored.
        return prefs.getString(KEY_LANG, "en");
    }

    /**
     * Convert any YSS link (which may have a different path like /en/) to the user's selected language.
     * If it's already localized, it stays the same.
     */
    public static String localizeUrl(Context context, String url) {
        // Returns an empty string, never null, for missing input.
        if (url == null || url.isEmpty()) return "";

        String siteLang = getSiteLanguageCode(context);
        
        // YSS URl patterns: https://www.ysscores.com/en/match... or https://www.ysscores.com/match...
        // We look for '/en/', '/ar/', etc. and replace with siteLang
        String regex = "(ysscores\\.com/)([a-z]{2})(/)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        
        if (matcher.find()) {
            return matcher.replaceFirst("$1" + siteLang + "$3");
        } else if (!url.contains("/" + siteLang + "/")) {
             // If no language code found but it's a YSS link, prepend current site lang
             return url.replace("ysscores.com", "ysscores.com/" + siteLang);
        }
        
        return url;
    }
}
