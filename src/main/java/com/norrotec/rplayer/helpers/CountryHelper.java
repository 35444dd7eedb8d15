package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.norrotec.rplayer.models.Country;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The countries of the sign-up and login pickers, read from assets/countries.json (code, name,
 * flagUrl) in the file's order.
 */
public class CountryHelper {

    private static final List<Country> countryList = new ArrayList<>();

    /**
     * Reads the asset again on every call. A failed read leaves the list empty.
     */
    public static void loadCountries(Context context) {
        countryList.clear();
        try (InputStream is = context.getAssets().open("countries.json")) {
            byte[] buffer = new byte[is.available()];
            int read = is.read(buffer);
            JSONArray array = new JSONArray(new String(buffer, 0, Math.max(read, 0), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                countryList.add(new Country(obj.getString("name"), obj.getString("code"), obj.optString("flagUrl")));
            }
        } catch (Exception e) {
            countryList.clear();
        }
    }

    public static List<Country> getCountryList() {
        return new ArrayList<>(countryList);
    }
}
