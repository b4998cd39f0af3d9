package com.google.android.gms.maps;

/** Part of the Google Maps stand-in. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
