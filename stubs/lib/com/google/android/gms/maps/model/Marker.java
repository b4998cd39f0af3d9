package com.google.android.gms.maps.model;

/** Part of the Google Maps stand-in. */
public class Marker {

    /**
     * The position is fixed here, unlike Google Maps markers, which setPosition can move.
     */
    private final LatLng position;
    private Object tag;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
