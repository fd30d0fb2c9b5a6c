// Stand-in for the Google Maps SDK's Marker: a marker on the map, copied from its MarkerOptions when added
// (the app reuses one MarkerOptions for many markers).
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    // Nothing is drawn, so there is no info window to show.
    public void showInfoWindow() {
    }
}
