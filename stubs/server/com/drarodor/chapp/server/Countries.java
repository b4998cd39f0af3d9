package com.drarodor.chapp.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Part of the backend stand-in: its built-in list of countries, named in English, Slovak or
 * German (other languages get English).
 */
final class Countries {

    /** ISO code, phone code, then the names in en, sk, de. */
    private static final String[][] COUNTRIES = {
            {"SK", "421", "Slovakia", "Slovensko", "Slowakei"},
            {"CZ", "420", "Czech Republic", "Česko", "Tschechien"},
            {"AT", "43", "Austria", "Rakúsko", "Österreich"},
            {"DE", "49", "Germany", "Nemecko", "Deutschland"},
            {"HU", "36", "Hungary", "Maďarsko", "Ungarn"},
            {"PL", "48", "Poland", "Poľsko", "Polen"},
            {"GB", "44", "United Kingdom", "Spojené kráľovstvo", "Vereinigtes Königreich"},
            {"US", "1", "United States", "Spojené štáty", "Vereinigte Staaten"},
    };

    private Countries() {
    }

    static JsonArray forLanguage(String language) {
        int column = "sk".equals(language) ? 3 : "de".equals(language) ? 4 : 2;
        JsonArray countries = new JsonArray();
        for (String[] country : COUNTRIES) {
            JsonObject json = new JsonObject();
            json.addProperty("name", country[column]);
            json.addProperty("phoneCode", country[1]);
            json.addProperty("alpha1", country[0]);
            countries.add(json);
        }
        return countries;
    }
}
