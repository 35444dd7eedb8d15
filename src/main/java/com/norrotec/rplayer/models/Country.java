package com.norrotec.rplayer.models;

/**
 * A country of the sign-up picker. code is the ISO code as listed; callers lowercase it before
 * storing it.
 */
public class Country {
    private final String name;
    private final String code;
    private final String flagUrl;

    public Country(String name, String code, String flagUrl) {
        this.name = name;
        this.code = code;
        this.flagUrl = flagUrl;
    }

    public String getName() { return name; }
    public String getCode() { return code; }
    public String getFlagUrl() { return flagUrl; }
}
