/*
 * Shows today's photo albums as markers on a Google map, together with the device location
 * reported through LocationUtils. onCreate builds LocationUtils with this fragment as listener,
 * and onCreateView requests the map asynchronously. onMapReady then stores the map, registers this
 * fragment for info windows and clicks, starts location, sets day to today and calls getAlbumData.
 * The response fills dayAlbums, and addMarkersToMap puts each album's index in its marker's
 * snippet. render and onInfoWindowClick read that index back to show the image or open
 * ScanPhotoActivity.
 */
package com.pridero.dvr.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.activity.ScanPhotoActivity;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.location.LocationUtils;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.util.FileUtils;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MAP详细界面
 * 
 */
public class MapFragment extends SupportMapFragment implements OnMapReadyCallback , GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener, AMapLocationListener{

	public static final String TAG = "mapfragment";
	private LocationUtils locationUtils;
	private GoogleMap map;
	/**
	 * Built in onMapReady as year-month-day with no zero padding, so month index 2 on the fifth
	 * becomes "...-3-5".
	 */
	private String day; // 日期字段
	private LatLng latLng;
	/**
	 * Marker snippets are indexes into this list, so it must keep the order used when the markers
	 * were placed.
	 */
	private List<Map<String, String>> dayAlbums = new ArrayList<Map<String, String>>(); // 存放所有的地点
	private String type;
	
	public MapFragment() {

	}

	public MapFragment(String mode) {
		type = mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationUtils = new LocationUtils(getActivity(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		this.container = container;
		// onMapReady runs later, once the map exists; everything that needs the map starts from
		// there.
		getMapAsync(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private LayoutInflater inflater;
	private ViewGroup container;
	/**
	 * 在地图上添加多个地点，并添加标注
	 * 
	 * @param albums
	 */
	private void addMarkersToMap(List<Map<String, String>> albums) {
		// Without a ready map, nothing is drawn. clear also removes the location markers added by
		// onLocationChanged.
		if (map != null) {
			map.clear();
		} else {
			return;
		}
		for (int i = 0; i < albums.size(); i++) {
			Map<String, String> dataMap = albums.get(i);
			String lan = dataMap.get("lan");
			String lat = dataMap.get("lat");
			// LatLng takes latitude first, so "lat" comes before "lan". An album without
			// coordinates (empty strings) has no place on the map and gets no marker.
			if (lat.isEmpty() || lan.isEmpty()) {
				continue;
			}
			LatLng latlng = new LatLng(Double.valueOf(lat), Double.valueOf(lan));
			Marker marker = map.addMarker(new MarkerOptions()
					.position(latlng)
					.icon(BitmapDescriptorFactory.defaultMarker(120.0f))
					.snippet(i + ""));
			// Google Maps keeps only one info window open at a time, so after the loop only the
			// last marker placed shows its window.
			marker.showInfoWindow();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Removes all markers before the map goes away.
		if (map != null) {
			map.clear();
		}
		super.onDestroy();
	}

	/**
	 * 向服务器获取当前天所有的地点对象,并将所有数据填入到map中,并填充
	 */
	public void getAlbumData() {
		// Cleared before the request and refilled only by a successful response. Until then,
		// markers that are still on the map point into an empty list, and render and
		// onInfoWindowClick swallow the resulting lookup failure.
		dayAlbums.clear();
		Map<String, String> albumRequest = new HashMap<String, String>();
		albumRequest.put("car_tach_id", FileUtils.getCarTachId(getActivity()));
		// day must already be set; onMapReady sets it before calling here.
		albumRequest.put("day", day);
		HttpUtils.postHttpRequest(MyApplication.queue,
				HttpUrls.DAYALBUMLIST, albumRequest, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							String code = obj.optString("errcode");
							if ("0".equals(code)) {
								JSONArray bodyArr = obj.optJSONArray("body");
							    int size = bodyArr.length();
								for (int i = 0; i < size; i++) {
									JSONObject arrayObj = bodyArr
											.getJSONObject(i);
									Map<String, String> album = new HashMap<String, String>();
									album.put("album_id",
											arrayObj.optString("album_id"));
									album.put("lan", arrayObj.optString("lan"));
									album.put("lat", arrayObj.optString("lat"));
									album.put("image", arrayObj.optString("image"));
									dayAlbums.add(album);
								}
								// Markers are redrawn only when errcode is "0".
								addMarkersToMap(dayAlbums);
							} else if (isAdded()) { // no toast once the screen is gone
								Toast.makeText(
										getActivity(),
										getActivity().getResources()
												.getString(R.string.without_data),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					// Network errors are ignored, so the map keeps whatever markers it already
					// had.
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
	}

	public void setDay(String day) {
		this.day = day;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		try {
			// A location marker has no snippet, so Integer.valueOf fails and the catch turns the
			// click into a no-op.
			int i = Integer.valueOf(marker.getSnippet());
			Intent intent = new Intent(getActivity(), ScanPhotoActivity.class);
			intent.putExtra("album_id", dayAlbums.get(i).get("album_id"));
			startActivity(intent);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		// Because getInfoWindow returns null, Google Maps draws its default frame and places this
		// view inside it.
		View infowindow = getActivity().getLayoutInflater().inflate(
				R.layout.map_infowindow, null);
		render(marker, infowindow);
		return infowindow;
	}
	

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Location starts only once the map is ready, although the map field is assigned on the
		// next line. An update arriving before that assignment is dropped by the null check in
		// onLocationChanged.
		locationUtils.startLoaction();
		 map = googleMap;
		map.setInfoWindowAdapter(this);
		map.setOnInfoWindowClickListener(this);
		Calendar canlendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1.
		setDay(canlendar.get(Calendar.YEAR) + "-"
				+ (canlendar.get(Calendar.MONTH) + 1) + "-"
				+ canlendar.get(Calendar.DAY_OF_MONTH));
		//重要，当地图加载好之后，拿数据
		getAlbumData();
	}

	private void render(Marker marker, View infowindow) {
		try {
			ImageView infoimage = (ImageView) infowindow
					.findViewById(R.id.map_infowindow_image);
			// For a marker without a snippet, or an index no longer in dayAlbums, the exception is
			// swallowed and the window stays without an image.
			int i = Integer.valueOf(marker.getSnippet());
			MyApplication.imageLoader.displayImage(dayAlbums.get(i).get("image"), infoimage, MyApplication.options);
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// Each update moves the camera to zoom 16 and adds another location marker; earlier ones
		// stay until the map is cleared.
		if (location == null) {
			return;
		}
		if (map == null) {
			return;
		}
		latLng = new LatLng(location.getLatitude(), location.getLongitude());
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));  //移动地图显示区域
		map.addMarker(new MarkerOptions().position(latLng)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location)));
		
	}



}
