package com.google.android.gms.maps;

/** Part of the Google Maps stand-in: the plain map has no controls to show. */
public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
