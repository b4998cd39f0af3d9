package com.google.android.gms.maps.model;

/** Part of the Google Maps stand-in. */
public class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
