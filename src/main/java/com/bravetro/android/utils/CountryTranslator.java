/*
 * The constructor builds, once, a reverse map from each ISO country's English display name to its
 * code. translate finds the longest of those names that starts the input and ends at a word end.
 * It then renders that code's name in the default locale and keeps the rest of the input as
 * written.
 */
package com.bravetro.android.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives a location's name in the device's language. Locations are named by their country in
 * English, alone or followed by a place ("Germany - Frankfurt"); only the country part is
 * translated. Other names are returned unchanged.
 */
public class CountryTranslator {
    private static CountryTranslator instance;

    /** Country codes by English name, lower case. */
    private final Map<String, String> codes = new HashMap<String, String>();

    private CountryTranslator() {
        for (String code : Locale.getISOCountries()) {
            // If two codes share one English name, the later code overwrites the earlier.
            codes.put(new Locale("", code).getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ENGLISH), code);
        }
    }

    public static synchronized CountryTranslator getInstance(Context context) {
        if (instance == null) {
            instance = new CountryTranslator();
        }
        return instance;
    }

    public String translate(String name) {
        if (name == null) {
            return null;
        }
        String lower = name.toLowerCase(Locale.ENGLISH);
        // The longest country name that the location's name starts with, ending at a word end.
        String match = null;
        for (String country : codes.keySet()) {
            // The word-end test keeps "niger" from matching "nigeria - lagos", because the next
            // character is a letter. Longest-wins lets "guinea-bissau" beat "guinea", since both
            // end before a non-letter.
            if (lower.startsWith(country)
                    && (lower.length() == country.length() || !Character.isLetter(lower.charAt(country.length())))
                    && (match == null || country.length() > match.length())) {
                match = country;
            }
        }
        if (match == null) {
            return name;
        }
        String translated = new Locale("", codes.get(match)).getDisplayCountry(Locale.getDefault());
        // Only the matched length is cut from the original, so the place keeps its case: with a
        // German default locale, "Germany - Frankfurt" becomes "Deutschland - Frankfurt".
        return translated + name.substring(match.length());
    }
}
