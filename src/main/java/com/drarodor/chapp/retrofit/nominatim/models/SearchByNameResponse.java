package com.drarodor.chapp.retrofit.nominatim.models;

/**
 * A place found by name (Nominatim search); coordinates come as strings.
 */
public class SearchByNameResponse {
    private String lat;
    private String lon;

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }
}
