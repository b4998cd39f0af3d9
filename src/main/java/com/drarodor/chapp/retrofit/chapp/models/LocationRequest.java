package com.drarodor.chapp.retrofit.chapp.models;

/**
 * Request body carrying the current user's location.
 */
public class LocationRequest {
    private double lat;
    private double lon;

    public LocationRequest(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
