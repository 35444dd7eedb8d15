/*
 * Checks three static helpers with plain inputs: language name and code lookup, unpacking of a
 * packed eval script and its base-62 number conversion, and the filter that keeps only fully
 * populated movie and show entries.
 */
package com.norrotec.rplayer.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void languageNamesAndCodesResolveBothWays() {
        Context context = RuntimeEnvironment.getApplication();
        // Name lookup ignores case, and a name with a regional suffix in parentheses gives the
        // base code. A three-letter code such as "ENG" comes back lowercased, a null context still
        // resolves "FRENCH", and an unknown tag gives null.
        assertEquals("es", LanguagesUtil.getLanguageCodeFromName(context, "Spanish (Latin America)"));
        assertEquals("fr", LanguagesUtil.getLanguageCodeFromName(null, "FRENCH"));
        assertEquals("eng", LanguagesUtil.getLanguageCodeFromName(context, "ENG"));
        assertNull(LanguagesUtil.getLanguageCodeFromName(context, "pt-BR-x"));
        assertEquals(context.getString(com.norrotec.rplayer.R.string.lang_korean),
                LanguagesUtil.getLanguageNameFromCode(context, "KO"));
        assertTrue(LanguagesUtil.getAllSupportedLanguages(context).containsKey("ar"));
        // With a null context, the supported-language map is empty rather than null.
        assertTrue(LanguagesUtil.getAllSupportedLanguages(null).isEmpty());
    }

    @Test
    public void packedScriptIsExpandedWordByWord() {
        // Each base-62 token in the payload indexes the split word list: 0 is var, 1 is file and 2
        // is the URL, so the payload expands to the declaration checked below.
        String packed = "eval(function(p,a,c,k,e,d){}('0 1=\"2\";',62,3,'var|file|http://host/a.m3u8'.split('|'),0,{}))";
        assertEquals("var file=\"http://host/a.m3u8\";", new JsUnpacker(packed).unpack());
        // A fragment with no eval wrapper, a count of 5 and only two words must unpack to null.
        assertNull(new JsUnpacker("}('0 1',62,5,'a|b'.split('|'))").unpack());
        // 99 is 1×62 + 37, so the digits are 1 and 37, and 37 is written as B.
        assertEquals("1B", new JsUnpacker.Unbaser(62).unbase(99));
    }

    @Test
    public void contentListKeepsOnlyCompleteTitles() {
        Gson gson = new Gson();
        Movie full = gson.fromJson("{\"id\":1,\"poster_path\":\"/p\",\"backdrop_path\":\"/b\",\"overview\":\"x\"}", Movie.class);
        // A whitespace-only overview counts as missing, as does an absent poster_path.
        Movie blank = gson.fromJson("{\"id\":2,\"poster_path\":\"/p\",\"backdrop_path\":\"/b\",\"overview\":\" \"}", Movie.class);
        TvShow noPoster = gson.fromJson("{\"id\":3,\"backdrop_path\":\"/b\",\"overview\":\"x\"}", TvShow.class);
        // Null entries and objects that are neither movies nor shows are dropped as well.
        assertEquals(List.of(full), DataFilterUtils.filterContentList(Arrays.asList(blank, null, "text", full, noPoster)));
        assertTrue(DataFilterUtils.filterContentList(null).isEmpty());
    }
}
