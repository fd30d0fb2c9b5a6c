package com.pridero.dvr.location;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.google.android.gms.maps.model.LatLng;

/**
 * Location fixes through the AMap client to one listener, and the distance between two points.
 */
public class LocationUtils {

	/**
	 * Mean earth radius in km.
	 */
	private static final double EARTH_RADIUS = 6371;

	private AMapLocationClient locationClient;

	/**
	 * The client is made here, so each instance delivers fixes to its own listener.
	 */
	public LocationUtils(Context context, AMapLocationListener listener) {
		locationClient = new AMapLocationClient(context.getApplicationContext());
		locationClient.setLocationListener(listener);
	}

	/**
	 * Starts location; each fix goes to the listener's onLocationChanged.
	 */
	public void startLoaction() {
		locationClient.startLocation();
	}

	/**
	 * Great-circle (haversine) distance between two points in km; e.g. one degree of latitude is
	 * about 111.2 km.
	 */
	public static double CalculationByDistance(LatLng StartP, LatLng EndP) {
		double lat1 = Math.toRadians(StartP.latitude);
		double lat2 = Math.toRadians(EndP.latitude);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(EndP.longitude - StartP.longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2)
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		return EARTH_RADIUS * c;
	}
}
