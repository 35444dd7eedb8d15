package com.norrotec.rplayer.models;

/**
 * An entry of a language picker. code is the app or subtitle language code (null for "no
 * subtitle"); apiCode is the content language sent to TMDB, such as "en-US".
 */
public class Language {
    public final String name;
    public final String code;
    public final String apiCode;

    public Language(String name, String code, String apiCode) {
        this.name = name;
        this.code = code;
        this.apiCode = apiCode;
    }

    /**
     * For subtitle languages, which have no content-language code; apiCode stays null.
     */
    public Language(String name, String code) {
        this(name, code, null);
    }
}
