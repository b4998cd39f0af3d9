package com.google.android.gms.maps.model;

/** Part of the Google Maps stand-in: a marker icon (a hue). */
public class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
