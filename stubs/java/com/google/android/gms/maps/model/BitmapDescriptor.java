// Stand-in for the Google Maps SDK's BitmapDescriptor: names a marker icon (a drawable or a default pin hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    // The drawable id given to fromResource, or 0 for a default marker.
    public int getResourceId() {
        return resourceId;
    }

    // The hue of a default marker, or NaN for a drawable.
    public float getHue() {
        return hue;
    }
}
