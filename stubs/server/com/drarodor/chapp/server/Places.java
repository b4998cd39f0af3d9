package com.drarodor.chapp.server;

import com.drarodor.chapp.server.ChappServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Part of the backend stand-in: Nominatim's search (places by name) and reverse (the address of
 * the nearest place within 30 km) over a small built-in gazetteer.
 */
final class Places {

    private static final double REVERSE_RADIUS_KM = 30;

    /** Name, latitude, longitude, then the address parts: kind (city, town or village), road, suburb, state, country. */
    private static final String[][] PLACES = {
            {"Bratislava", "48.1486", "17.1077", "city", "Hlavné námestie", "Staré Mesto", "Bratislavský kraj", "Slovakia"},
            {"Pezinok", "48.2892", "17.2667", "town", "Radničné námestie", null, "Bratislavský kraj", "Slovakia"},
            {"Košice", "48.7164", "21.2611", "city", "Hlavná", "Staré Mesto", "Košický kraj", "Slovakia"},
            {"Vienna", "48.2082", "16.3738", "city", "Stephansplatz", "Innere Stadt", "Vienna", "Austria"},
            {"Prague", "50.0755", "14.4378", "city", "Václavské náměstí", "Nové Město", "Prague", "Czechia"},
            {"Berlin", "52.5200", "13.4050", "city", "Unter den Linden", "Mitte", "Berlin", "Germany"},
            {"London", "51.5072", "-0.1276", "city", "Whitehall", "Westminster", "England", "United Kingdom"},
            {"New York", "40.7128", "-74.0060", "city", "Broadway", "Manhattan", "New York", "United States"},
            {"Slovakia", "48.6690", "19.6990", null, null, null, null, "Slovakia"},
            {"Austria", "47.5162", "14.5501", null, null, null, null, "Austria"},
            {"Czechia", "49.8175", "15.4730", null, null, null, null, "Czechia"},
            {"Germany", "51.1657", "10.4515", null, null, null, null, "Germany"},
            {"United Kingdom", "55.3781", "-3.4360", null, null, null, null, "United Kingdom"},
            {"United States", "39.8283", "-98.5795", null, null, null, null, "United States"},
    };

    Places(ChappServer server) {
        server.route("GET", "/nominatim/search", r -> server.json(search(r)));
        server.route("GET", "/nominatim/reverse", r -> server.json(reverse(r)));
    }

    private static JsonArray search(Request r) {
        String query = r.query.getOrDefault("q", "").toLowerCase().trim();
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "10"));
        JsonArray found = new JsonArray();
        for (String[] place : PLACES) {
            if (found.size() < limit && !query.isEmpty() && place[0].toLowerCase().contains(query)) {
                JsonObject json = new JsonObject();
                json.addProperty("lat", place[1]);
                json.addProperty("lon", place[2]);
                // Real Nominatim builds display_name from the full address chain, while this stub
                // only joins the place name and its country, for example "Pezinok, Slovakia".
                json.addProperty("display_name", place[0] + ", " + place[7]);
                found.add(json);
            }
        }
        return found;
    }

    private static JsonObject reverse(Request r) {
        double lat = Double.parseDouble(r.query.get("lat"));
        double lon = Double.parseDouble(r.query.get("lon"));
        String[] nearest = null;
        double nearestKm = REVERSE_RADIUS_KM;
        for (String[] place : PLACES) {
            double km = Backend.distanceKm(lat, lon, Double.parseDouble(place[1]), Double.parseDouble(place[2]));
            if (place[3] != null && km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        JsonObject json = new JsonObject();
        if (nearest == null) {
            json.addProperty("error", "Unable to geocode");
            return json;
        }
        // Unlike Nominatim, which returns the coordinates of the place it found, this stub echoes
        // back the lat and lon from the request, so callers get their own point rather than the
        // matched town's.
        json.addProperty("lat", r.query.get("lat"));
        json.addProperty("lon", r.query.get("lon"));
        JsonObject address = new JsonObject();
        address.addProperty("road", nearest[4]);
        address.addProperty("suburb", nearest[5]);
        address.addProperty(nearest[3], nearest[0]);
        address.addProperty("state", nearest[6]);
        address.addProperty("country", nearest[7]);
        json.add("address", address);
        return json;
    }
}
