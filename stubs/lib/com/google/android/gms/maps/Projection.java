/*
 * Holds only a precomputed visible region.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/** Part of the Google Maps stand-in. */
public class Projection {

    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
