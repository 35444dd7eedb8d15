package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.norrotec.rplayer.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static lookup tables between English name keys, language codes and string resources. They are
 * filled once in the static block and only read afterwards.
 */
public class LanguagesUtil {

    // Map to resolve names to 2-letter codes
    private static final Map<String, String> NAME_TO_2_LETTER_CODE = new HashMap<>();
    // Map to get 3-letter codes from 2-letter codes
    private static final Map<String, String> TWO_TO_3_LETTER_CODE = new HashMap<>();
    // Map to get resource IDs from names for fallback localization
    private static final Map<String, Integer> NAME_KEY_TO_RESOURCE_ID = new LinkedHashMap<>();

    static {
        // Registration order matters. It sets the order of the resource map, which decides the
        // winner in the localized matching pass and the order from getAllSupportedLanguages. Keys
        // must be lowercase, since lookups lowercase the input first.
        addLanguage("english", "en", "eng", R.string.lang_english);
        addLanguage("spanish", "es", "spa", R.string.lang_spanish);
        addLanguage("french", "fr", "fre", R.string.lang_french);
        addLanguage("german", "de", "ger", R.string.lang_german);
        addLanguage("italian", "it", "ita", R.string.lang_italian);
        addLanguage("portuguese", "pt", "por", R.string.lang_portuguese);
        // This key contains " (", which getLanguageCodeFromName strips from its input. The name
        // pass therefore resolves "Portuguese (BR)" to "pt", not "pt-BR".
        addLanguage("portuguese (br)", "pt-BR", "pob", R.string.lang_portuguese_br);
        addLanguage("dutch", "nl", "dut", R.string.lang_dutch);
        addLanguage("russian", "ru", "rus", R.string.lang_russian);
        addLanguage("swedish", "sv", "swe", R.string.lang_swedish);
        addLanguage("norwegian", "no", "nor", R.string.lang_norwegian);
        addLanguage("danish", "da", "dan", R.string.lang_danish);
        addLanguage("finnish", "fi", "fin", R.string.lang_finnish);
        addLanguage("polish", "pl", "pol", R.string.lang_polish);
        addLanguage("romanian", "ro", "rum", R.string.lang_romanian);
        addLanguage("hungarian", "hu", "hun", R.string.lang_hungarian);
        addLanguage("czech", "cs", "cze", R.string.lang_czech);
        addLanguage("slovak", "sk", "slo", R.string.lang_slovak);
        addLanguage("greek", "el", "ell", R.string.lang_greek);
        addLanguage("arabic", "ar", "ara", R.string.lang_arabic);
        addLanguage("chinese (simplified)", "zh-Hans", "chi", R.string.lang_chinese_simplified);
        addLanguage("chinese (traditional)", "zh-Hant", "zht", R.string.lang_chinese_traditional);
        addLanguage("japanese", "ja", "jpn", R.string.lang_japanese);
        addLanguage("korean", "ko", "kor", R.string.lang_korean);
        addLanguage("hindi", "hi", "hin", R.string.lang_hindi);
        addLanguage("indonesian", "id", "ind", R.string.lang_indonesian);
        addLanguage("malay", "ms", "may", R.string.lang_malay);
        addLanguage("vietnamese", "vi", "vie", R.string.lang_vietnamese);
        addLanguage("thai", "th", "tha", R.string.lang_thai);
        addLanguage("turkish", "tr", "tur", R.string.lang_turkish);
        addLanguage("hebrew", "he", "heb", R.string.lang_hebrew);
        addLanguage("persian", "fa", "per", R.string.lang_persian);
        // "persian" and "farsi" share both code and resource. getAllSupportedLanguages therefore
        // yields a single "fa" entry, in persian's position.
        addLanguage("farsi", "fa", "per", R.string.lang_persian);
        addLanguage("ukrainian", "uk", "ukr", R.string.lang_ukrainian);
        addLanguage("bulgarian", "bg", "bul", R.string.lang_bulgarian);
        addLanguage("croatian", "hr", "hrv", R.string.lang_croatian);
        addLanguage("serbian", "sr", "scc", R.string.lang_serbian);
        addLanguage("slovenian", "sl", "slv", R.string.lang_slovenian);
        addLanguage("albanian", "sq", "alb", R.string.lang_albanian);
        addLanguage("bosnian", "bs", "bos", R.string.lang_bosnian);
        addLanguage("basque", "eu", "eus", R.string.lang_basque);
        addLanguage("bengali", "bn", "ben", R.string.lang_bengali);
        addLanguage("burmese", "my", "mya", R.string.lang_burmese);
        addLanguage("catalan", "ca", "cat", R.string.lang_catalan);
        addLanguage("estonian", "et", "est", R.string.lang_estonian);
        addLanguage("filipino", "fil", "fil", R.string.lang_filipino);
        addLanguage("galician", "gl", "glg", R.string.lang_galician);
        addLanguage("georgian", "ka", "kat", R.string.lang_georgian);
        addLanguage("icelandic", "is", "isl", R.string.lang_icelandic);
        addLanguage("latvian", "lv", "lav", R.string.lang_latvian);
        addLanguage("lithuanian", "lt", "lit", R.string.lang_lithuanian);
        addLanguage("macedonian", "mk", "mkd", R.string.lang_macedonian);
        addLanguage("malayalam", "ml", "mal", R.string.lang_malayalam);
        addLanguage("marathi", "mr", "mar", R.string.lang_marathi);
        addLanguage("swahili", "sw", "swa", R.string.lang_swahili);
        addLanguage("tamil", "ta", "tam", R.string.lang_tamil);
        addLanguage("telugu", "te", "tel", R.string.lang_telugu);
        addLanguage("urdu", "ur", "urd", R.string.lang_urdu);
        addLanguage("armenian", "hy", "hye", R.string.lang_armenian);
        addLanguage("azerbaijani", "az", "aze", R.string.lang_azerbaijani);
        addLanguage("belarusian", "be", "bel", R.string.lang_belarusian);
        addLanguage("esperanto", "eo", "epo", R.string.lang_esperanto);
        addLanguage("irish", "ga", "gle", R.string.lang_irish);
        addLanguage("kannada", "kn", "kan", R.string.lang_kannada);
        addLanguage("kazakh", "kk", "kaz", R.string.lang_kazakh);
        addLanguage("khmer", "km", "khm", R.string.lang_khmer);
        addLanguage("mongolian", "mn", "mon", R.string.lang_mongolian);
        addLanguage("punjabi", "pa", "pan", R.string.lang_punjabi);
        addLanguage("sinhala", "si", "sin", R.string.lang_sinhala);
        addLanguage("welsh", "cy", "cym", R.string.lang_welsh);
    }

    /**
     * A repeated name key or two-letter code overwrites the earlier value. The resource map keeps
     * the first insertion position for a repeated key.
     */
    private static void addLanguage(String nameKey, String twoLetter, String threeLetter, int resId) {
        NAME_TO_2_LETTER_CODE.put(nameKey, twoLetter);
        TWO_TO_3_LETTER_CODE.put(twoLetter, threeLetter);
        NAME_KEY_TO_RESOURCE_ID.put(nameKey, resId);
    }

    /**
     * Resolves a name (usually in the current app locale) or a standard name key to a 2-letter ISO 639-1 code.
     * @param context Used to look up localized strings for the name key.
     * @param name The language name to resolve (e.g., "Español", "English", "Español (América Latina)").
     * @return The 2-letter code (e.g., "es", "en"), the lowercased name if it looks like a code, or null.
     */
    public static String getLanguageCodeFromName(Context context, String name) {
        if (name == null || name.isEmpty()) return null;
        
        // Clean the name (remove things in parentheses)
        String baseName = name.split(" \\(")[0].trim();
        // Locale.ROOT keeps the result independent of the device locale. Under a Turkish default
        // locale, "ITALIAN" would otherwise lowercase with a dotless i.
        String lowercaseName = baseName.toLowerCase(Locale.ROOT);

        // 1. Try direct match in DEFAULT names (English)
        for (Map.Entry<String, String> entry : NAME_TO_2_LETTER_CODE.entrySet()) {
            // Name keys are lowercase English, so only English names match here. HashMap order
            // does not matter because every name key is unique.
            if (entry.getKey().equalsIgnoreCase(lowercaseName)) {
                return entry.getValue();
            }
        }

        // 2. If not found, try matching against LOCALIZED names in current app language
        if (context != null) {
            // An exact match on the full localized name takes precedence over base-name matches.
            for (Map.Entry<String, Integer> entry : NAME_KEY_TO_RESOURCE_ID.entrySet()) {
                if (name.equalsIgnoreCase(context.getString(entry.getValue()))) {
                    String code = NAME_TO_2_LETTER_CODE.get(entry.getKey());
                    if (code != null) return code;
                }
            }
            for (Map.Entry<String, Integer> entry : NAME_KEY_TO_RESOURCE_ID.entrySet()) {
                // Loads one string per registered language in the app's current locale, up to one
                // lookup per entry before a match.
                String localizedName = context.getString(entry.getValue());
                if (localizedName != null) {
                    // Extract base name from localized string as well
                    String localizedBase = localizedName.split(" \\(")[0].trim();
                    // Accepts the full localized string, its base before " (", or the input's
                    // base. For example, "Español (América Latina)" matches a localized "Español".
                    // The first match in registration order wins.
                    if (localizedName.equalsIgnoreCase(name) || 
                        localizedBase.equalsIgnoreCase(name) || 
                        localizedBase.equalsIgnoreCase(baseName)) {
                        // Found a match! Now get the 2-letter code for the key
                        String keyFound = entry.getKey();
                        String code = NAME_TO_2_LETTER_CODE.get(keyFound);
                        if (code != null) return code;
                    }
                }
            }
        }

        // 3. Fallback: if it's already a 2 or 3 letter code, return it
        if (name.length() <= 3) {
            // Any input of 1 to 3 characters is returned lowercased, whether or not it is a known
            // code, so "ENG" gives "eng". Longer unknown inputs such as "pt-BR" give null.
            return name.toLowerCase(Locale.ROOT);
        }
        
        return null;
    }

    /**
     * Gets the current app's localized language name for a given 2-letter code.
     * @param code 2-letter ISO 639-1 code (e.g., "es", "en").
     * @param context Used to retrieve the localized string.
     * @return Localized language name (e.g., "Español"), or null if not found.
     */
    public static String getLanguageNameFromCode(Context context, String code) {
        if (context == null || code == null || code.isEmpty()) return null;

        // The comparison ignores case, so "PT-br" finds "pt-BR". For "fa", either persian or farsi
        // may be found first, but both point to the same string.
        for (Map.Entry<String, String> entry : NAME_TO_2_LETTER_CODE.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(code)) {
                // Found a match! Get the internal key
                String key = entry.getKey();
                // Find the resource ID for this KEY
                if (NAME_KEY_TO_RESOURCE_ID.containsKey(key)) {
                    return context.getString(NAME_KEY_TO_RESOURCE_ID.get(key));
                }
            }
        }
        return null;
    }

    /**
     * Returns a map of all supported languages with their localized names.
     * @param context Used to get localized names.
     * @return Map of 2-letter code -> Localized name.
     */
    public static Map<String, String> getAllSupportedLanguages(Context context) {
        // Callers always get a non-null map, which is empty when context is null.
        Map<String, String> result = new java.util.LinkedHashMap<>();
        if (context == null) return result;

        for (Map.Entry<String, Integer> entry : NAME_KEY_TO_RESOURCE_ID.entrySet()) {
            String nameKey = entry.getKey();
            String code = NAME_TO_2_LETTER_CODE.get(nameKey);
            if (code != null) {
                // Keyed by code, so name keys sharing a code collapse into one entry.
                result.put(code, context.getString(entry.getValue()));
            }
        }
        return result;
    }
}
