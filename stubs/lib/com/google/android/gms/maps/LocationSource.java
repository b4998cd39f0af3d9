package com.google.android.gms.maps;

import android.location.Location;

/** Part of the Google Maps stand-in: the app names only the listener type. */
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
