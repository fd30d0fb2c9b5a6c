// Stand-in for the Google Maps SDK's CameraUpdate: keeps what it was made from so a run can read it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng latLng;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng latLng, float zoom, LatLngBounds bounds, int padding) {
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    // null for zoomTo and newLatLngBounds updates.
    public LatLng getLatLng() {
        return latLng;
    }

    // NaN for newLatLngBounds updates.
    public float getZoom() {
        return zoom;
    }

    // null unless made by newLatLngBounds.
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }

    @Override
    public String toString() {
        return "CameraUpdate{latLng=" + latLng + ", zoom=" + zoom + ", bounds=" + bounds
                + ", padding=" + padding + "}";
    }
}
