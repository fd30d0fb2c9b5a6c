/*
 * A Robolectric test that GoogleMapDialogActivity, given a "latlong" float array extra holding
 * latitude then longitude, places exactly one marker at that point. The map comes through the
 * framework MapFragment's async callback and is polled until it exists and holds that marker.
 */
package com.pridero.dvr.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.pridero.dvr.R;
import com.pridero.dvr.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapDialogTest {

	@Test
	public void markerAtThePoint() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleMapDialogActivity.class)
				.putExtra("latlong", new float[] {-33.875f, 151.25f});
		GoogleMapDialogActivity a = Robolectric.buildActivity(GoogleMapDialogActivity.class, intent).setup().get();
		final GoogleMap[] map = new GoogleMap[1];
		((MapFragment) a.getFragmentManager().findFragmentById(R.id.dialog_map)).getMapAsync(m -> map[0] = m);
		assertTrue(TestSupport.waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1));
		Marker marker = map[0].getMarkers().get(0);
		// -33.875 and 151.25 are exact binary fractions (7/8 and 1/4 parts), so the
		// float-to-double widening keeps them and a delta of 0 holds.
		assertEquals(-33.875, marker.getPosition().latitude, 0);
		assertEquals(151.25, marker.getPosition().longitude, 0);
	}
}
