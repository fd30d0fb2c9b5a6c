/*
 * Shows a map centred on one point and places a default marker there. onCreate reads the point
 * from the launching Intent and then asks the map fragment for its map. The onMapReady callback
 * later uses the stored latlng, so that field must be set before getMapAsync is called.
 */
package com.pridero.dvr.view;

import android.os.Bundle;
import android.app.Activity;

import com.pridero.dvr.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMapDialogActivity extends Activity implements OnMapReadyCallback {
    private LatLng latlng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_dialog);
        // Expects latitude at index 0 and longitude at index 1. A missing extra or a shorter array
        // throws here.
        float[] latlngs = getIntent().getFloatArrayExtra("latlong");
        latlng = new LatLng(latlngs[0], latlngs[1]);
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.dialog_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Moves the camera straight to the point at zoom 16, without animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16f));
        googleMap.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.defaultMarker()));
    }
}
