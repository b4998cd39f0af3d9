package com.drarodor.chapp.retrofit.chapp.models;

/**
 * Request body of a radius search; radius is in kilometres.
 */
public class RadiusSearchRequest {
    private double lat;
    private double lon;
    private double radius;

    public RadiusSearchRequest(double lat, double lon, double radius) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }
}
