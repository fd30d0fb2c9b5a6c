/*
 * Shows a dash-camera's driving track for one day on a Google Map, with a bottom date picker that
 * chooses which day's track file to load. When a network is available, the track is downloaded as
 * a text file into the local location folder; otherwise the copy already saved there is read. A
 * background task parses each "-" separated line into LocationBean entries in the shared
 * latlngBeans list, then posts message 1 so addMarker can draw speed-coloured markers and fill in
 * distance and speed on the UI thread. Live AMap fixes centre the map only until a parsed track
 * has framed the camera.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.LoginService;
import com.pridero.dvr.R;
import com.pridero.dvr.adapter.CalendarTextAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.bean.LocationBean;
import com.pridero.dvr.location.LocationUtils;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.util.DisPlayUtils;
import com.pridero.dvr.util.EncoderData;
import com.pridero.dvr.util.FileUtils;
import com.pridero.dvr.util.WifiConnect;
import com.pridero.dvr.wheelview.OnWheelChangedListener;
import com.pridero.dvr.wheelview.OnWheelScrollListener;
import com.pridero.dvr.wheelview.WheelView;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.easemob.chat.EMChatManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecorderActivity extends FragmentActivity implements
		View.OnClickListener, OnMapReadyCallback, AMapLocationListener {
	private LinearLayout mainView;
	private GoogleMap map;
	private ImageView backView;
	private TextView titleView;
	private FrameLayout mapContainer;
	private SupportMapFragment mapFragment;
	private RelativeLayout bigerView;
	private Button refreshBtn;
	private TextView distanceView, speedView, maxSpeedView;

	private PopupWindow popupWindow;
	/** 年 **/
	private WheelView wvYear;
	/** 月 **/
	private WheelView wvMonth;
	/** 日 **/
	private WheelView wvDay;

	/** 中间选中项的字体大小 **/
	private int maxTextSize = 14;
	/** 两边字体大小 **/
	private int minTextSize = 14;
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	private String selectMonth;
	private String selectDay;
	private String selectYear;
	private CalendarTextAdapter mYearAdapter;
	private CalendarTextAdapter mMonthAdapter;
	private CalendarTextAdapter mDaydapter;

	private ArrayList<String> arry_years = new ArrayList<String>();
	private ArrayList<String> arry_months = new ArrayList<String>();
	private ArrayList<String> arry_days = new ArrayList<String>();

	private int month;
	private int day;

	private List<LocationBean> latlngBeans = new ArrayList<LocationBean>();

	private int pHeigh;
	private LinearLayout.LayoutParams layoutParams;

	private String locationFileName;

	ProgressDialog parseDialog;

	private LocationUtils locationUtils;

	private TextView connectView;

	private LatLng latLng;
	boolean googleserviceFlag = true;
	private boolean isMapCameraMove = false;

	/**
	 * Message 1 comes from parseLocation on the worker thread, so drawing always happens on the
	 * main thread; message 4369 opens the video list, and this handler is passed to WifiConnect
	 * when the time_text view is clicked.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WifiConnect.CONNECTED:
				Intent intent = new Intent(RecorderActivity.this,
						VideoListActivity.class);
				startActivity(intent);
				break;
			case 1:
				addMarker(latlngBeans, map);
				break;

			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jiluyi);
		locationUtils = new LocationUtils(this, this);
		// The default track file name is today's date in yyyy-MM-dd form, the same shape the date
		// picker builds, so both lead to the same download path and local file name.
		locationFileName = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date(System.currentTimeMillis()));
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.jiluyi_map);
		mapFragment.getMapAsync(this);
		initViews();

		MyApplication.activityList.add(this);
		// Runs before onMapReady may have stored the map, in which case addMarker returns early
		// and onPostExecute skips the camera fit.
		reFreshMarker();

		 GoogleApiAvailability googleApiAvailability =
		 GoogleApiAvailability.getInstance();
		
		 // When Play services are missing, a resolvable error shows the library's dialog with
		 // request code 2404, and googleserviceFlag is set to false in either case.
		 int resultCode =
		 googleApiAvailability.isGooglePlayServicesAvailable(this);
		 if (resultCode != ConnectionResult.SUCCESS) {
		 if (googleApiAvailability.isUserResolvableError(resultCode)) {
		 googleApiAvailability.getErrorDialog(this, resultCode, 2404).show();
		 }
		 googleserviceFlag = false;
		 }
	}

	private void initViews() {
		mainView = (LinearLayout) findViewById(R.id.jiluyi_main);
		backView = (ImageView) findViewById(R.id.ret);
		backView.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title);
		mapContainer = (FrameLayout) findViewById(R.id.map_container);
		bigerView = (RelativeLayout) findViewById(R.id.biger);
		refreshBtn = (Button) findViewById(R.id.refresh_location);
		distanceView = (TextView) findViewById(R.id.distance);
		distanceView.setText(getResources().getString(R.string.day_distance)
				+ ": " + 0 + "km");
		speedView = (TextView) findViewById(R.id.speed);
		speedView.setText(getResources().getString(R.string.day_speed) + ": "
				+ 0 + "km/h");
		maxSpeedView = (TextView) findViewById(R.id.max_speed);
		connectView = (TextView) findViewById(R.id.time_text);
		connectView.setVisibility(View.GONE);
		maxSpeedView.setText(getResources().getString(R.string.max_speed)
				+ ": " + 0 + "km/h");

		refreshBtn.setOnClickListener(this);
		connectView.setOnClickListener(this);

		layoutParams = (LinearLayout.LayoutParams) mapContainer
				.getLayoutParams();

		// The container's first laid-out height is kept in pHeigh and the listener removes itself,
		// so later resizes by the enlarge button don't overwrite that base height.
		mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						pHeigh = mapContainer.getHeight();
						mapContainer.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		Calendar canlendar = Calendar.getInstance();
		currentYear = canlendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to get 1 to 12 for the title and for the
		// month wheel.
		currentMonth = canlendar.get(Calendar.MONTH) + 1;
		currentDay = canlendar.get(Calendar.DATE);
		selectMonth = currentMonth + "";
		selectDay = currentDay + "";
		selectYear = currentYear + "";
		titleView.setText(selectMonth + "-" + selectDay);
		titleView.setOnClickListener(this);

		ImageView ft_photo = (ImageView) findViewById(R.id.jiluyi_fornt_pic);
		ImageView bk_photo = (ImageView) findViewById(R.id.jiluyi_back_pic);
		backView.setOnClickListener(this);
		bigerView.setOnClickListener(this);
		ft_photo.setOnClickListener(this);
		bk_photo.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Clearing the map and dismissing a showing progress dialog keeps the dialog's window from
		// outliving the activity.
		if (map != null) {
			map.clear();
		}

		if ((parseDialog != null) && parseDialog.isShowing()) {
			parseDialog.dismiss();
		}
		MyApplication.activityList.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ret:
			onBackPressed();
			break;
		case R.id.title:
			// A new popup and new wheels are built on every title click, starting from the
			// current* fields.
			initPopWindow();
			popupWindow.setAnimationStyle(R.style.popupwindow_animation);
			popupWindow.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.biger:
			// The weight is zeroed so the explicit height takes effect, and the height toggles
			// around the saved pHeigh; e.g. with pHeigh 600, a height below 602 becomes 900, and a
			// height of 900 goes back to 600.
			layoutParams.weight = 0f;
			if (layoutParams.height < pHeigh + 2) {
				layoutParams.height = pHeigh + (pHeigh / 2);
			} else {
				layoutParams.height = pHeigh;
			}

			layoutParams.width = this.getResources().getDisplayMetrics().widthPixels;
			mapContainer.setLayoutParams(layoutParams);
			break;
		case R.id.btn_myinfo_cancel:
			popupWindow.dismiss();
			break;
		case R.id.btn_myinfo_sure:
			titleView.setText(selectMonth + "-" + selectDay);
			// Month and day are padded to two digits so the name matches the yyyy-MM-dd form; e.g.
			// year 2016, month "3", day "7" give "2016-03-07". Only locationFileName changes here,
			// and the track for that day is loaded on the next refresh.
			String m = selectMonth;
			if (m.length() < 2) {
				m = "0" + m;
			}
			String d = selectDay;
			if (d.length() < 2) {
				d = "0" + d;
			}

			locationFileName = selectYear + "-" + m + "-" + d;
			popupWindow.dismiss();

			break;
		case R.id.refresh_location:
			reFreshMarker();
			break;
		case R.id.jiluyi_fornt_pic:
			isLogin("START_PICTURE_MODE-0", PhotoCallActivity.class);
			break;
		case R.id.jiluyi_back_pic:
			isLogin("START_PICTURE_MODE-1", PhotoCallActivity.class);
			break;
		case R.id.time_text:
			new WifiConnect(this).connectToHost(mHandler, "confirm");
			break;
		}
	}

	private void reFreshMarker() {
		// The list is emptied first because both the download and the local path append to it
		// through parseLocation.
		latlngBeans.clear();
		if (DisPlayUtils.isNetworkAvailable(this)) {
			parseDialog = new ProgressDialog(this);
			parseDialog.setMessage(getResources().getString(R.string.draw_lines));
			parseDialog.show();
			parseDialog.setCanceledOnTouchOutside(false);
			downLoadLocation(locationFileName);
		} else {
			showPreLocation(locationFileName);
		}

	}

	private void showPreLocation(String locationFileName) {
		new parseLocationTask().execute(locationFileName);
	}

	private boolean isLogin(String command, Class<? extends Activity> cls) {
		boolean flag = false;
		// With the chat connection up, the target activity starts with the command in the
		// "command" extra; otherwise a toast is shown and LoginService is started with the account
		// and password saved in the "user" preferences, and false is returned.
		if (EMChatManager.getInstance().isConnected()) {
			Intent intent = new Intent(this, cls);
			intent.putExtra("command", command);
			startActivity(intent);
			flag = true;
		} else {
			Toast.makeText(this, getResources().getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, LoginService.class);
			intent.putExtra("account",
					getSharedPreferences("user", MODE_PRIVATE).getString(
							"userHuanXin", null));
			intent.putExtra("passWord",
					getSharedPreferences("user", MODE_PRIVATE).getString(
							"userPwd", null));
			startService(intent);
		}
		return flag;
	}

	private void initPopWindow() {
		View contentView = getLayoutInflater().inflate(R.layout.time_pick, null);
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A focusable popup takes touch and key input; cancel and confirm are routed back to this
		// activity's onClick by id.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		TextView cancel = (TextView) contentView
				.findViewById(R.id.btn_myinfo_cancel);
		TextView sure = (TextView) contentView.findViewById(R.id.btn_myinfo_sure);
		cancel.setOnClickListener(this);
		sure.setOnClickListener(this);
		wvYear = (WheelView) contentView.findViewById(R.id.wv_birth_year);
		wvMonth = (WheelView) contentView.findViewById(R.id.wv_birth_month);
		wvDay = (WheelView) contentView.findViewById(R.id.wv_birth_day);
		initWheelView();
	}

	private void initWheelView() {

		initYears();
		// setYear also sets the month field that setMonth reads, so it must run before the month
		// wheel is built.
		mYearAdapter = new CalendarTextAdapter(this, arry_years,
				setYear(currentYear), maxTextSize, minTextSize);
		wvYear.setVisibleItems(3);// 设置显示行数
		wvYear.setViewAdapter(mYearAdapter);
		wvYear.setCurrentItem(setYear(currentYear));

		initMonths(12);
		mMonthAdapter = new CalendarTextAdapter(this, arry_months,
				setMonth(currentMonth), maxTextSize, minTextSize);
		wvMonth.setVisibleItems(5);
		wvMonth.setViewAdapter(mMonthAdapter);
		wvMonth.setCurrentItem(currentMonth - 1);

		// The day field used here was set by calDays, reached through the setMonth call above, so
		// the day list ends at the month's length or at today for the current month.
		initDays(day);
		mDaydapter = new CalendarTextAdapter(this, arry_days, currentMonth,
				maxTextSize, minTextSize);
		wvDay.setVisibleItems(5);
		wvDay.setViewAdapter(mDaydapter);
		wvDay.setCurrentItem(currentDay - 1);

		// 年
		wvYear.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String currentText = (String) mYearAdapter.getItemText(wheel
						.getCurrentItem());
				selectYear = currentText;
				// currentYear holds the wheel's year, which calDays later uses for the leap-year
				// check; getYear stays this year, so only this year's month is cut at today.
				currentYear = Integer.parseInt(currentText);
				setYear(currentYear);

			}
		});
		wvYear.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {

			}
		});
		// 月
		wvMonth.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String currentText = (String) mMonthAdapter
						.getItemText(wheel.getCurrentItem());
				selectMonth = currentText;

				// setMonth recomputes the day field through calDays, then the day list is rebuilt
				// in place with that many entries.
				setMonth(Integer.parseInt(currentText));
				initDays(day);
				// Keeps the chosen day within the new month, e.g. 31 becomes 30 for April.
				wvDay.setCurrentItem(Math.min(wvDay.getCurrentItem(), day - 1));
			}
		});
		wvMonth.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {

			}
		});
		// 日
		wvDay.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String currentText = (String) mDaydapter.getItemText(wheel
						.getCurrentItem());
				selectDay = currentText;
			}
		});
		wvDay.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {

			}
		});
	}

	/**
	 * 设置年
	 */
	public void initYears() {
		// Adds the years 1990 to this year, so a year's wheel index is its offset from 1990.
		arry_years.clear();
		for (int i = 1990; i <= getYear(); i++) {
			arry_years.add(i + "");
		}
	}

	/**
	 * 设置月份
	 * 
	 * @param months
	 */
	public void initMonths(int months) {
		arry_months.clear();
		for (int i = 1; i <= months; i++) {
			arry_months.add(i + "");
		}
	}

	/**
	 * 设置日
	 * 
	 * @param days
	 */
	public void initDays(int days) {
		arry_days.clear();
		for (int i = 1; i <= days; i++) {
			arry_days.add(i + "");
		}
	}

	public int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public int getMonth() {
		return currentMonth;
	}

	public int getDay() {
		return currentDay;
	}

	/**
	 * Returns the wheel index of year counted from 1990, e.g. 2016 gives 26, and a year after this
	 * one gives the list's size. As a side effect month becomes 12 for a year other than this
	 * year, or currentMonth for this year.
	 */
	public int setYear(int year) {
		int yearIndex = 0;
		if (year != getYear()) {
			month = 12;
		} else {
			month = getMonth();
		}
		for (int i = 1990; i <= getYear(); i++) {
			if (i == year) {
				return yearIndex;
			} else {
				yearIndex++;
			}
		}
		return yearIndex;
	}

	/**
	 * Calls calDays first so the day field matches the given month, then counts up to the month
	 * field; e.g. with the month field at 12, setMonth(5) returns 4.
	 */
	public int setMonth(int month) {
		int monthIndex = 0;
		calDays(currentYear, month);
		for (int i = 1; i < this.month; i++) {
			if (month == i) {
				return monthIndex;
			} else {
				monthIndex++;
			}
		}
		return monthIndex;
	}

	/**
	 * Leaves the month's length in the day field: 31 or 30 by month, and February 29 in leap years
	 * (divisible by 4 but not 100, or by 400), e.g. 29 in 2000 and 2016 but 28 in 1900.
	 */
	public void calDays(int year, int month) {
		boolean leayyear = false;
		if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
			leayyear = true;
		} else {
			leayyear = false;
		}
		for (int i = 1; i <= 12; i++) {
			switch (month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				day = 31;
				break;
			case 2:
				if (leayyear) {
					day = 29;
				} else {
					day = 28;
				}
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				day = 30;
				break;
			}
		}

		// For today's own year and month the length is cut to today's date, so the day wheel
		// offers no later days.
		if (year == getYear() && month == getMonth()) {
			day = getDay();
		}
	}

	private void addMarker(List<LocationBean> latlngBeans, GoogleMap map) {
		if (map == null) {
			return;
		}

		// Nothing is drawn for an empty or single-point list; the map is cleared first so a
		// refresh does not stack markers on the previous track.
		map.moveCamera(CameraUpdateFactory.zoomTo(12));
		map.clear();

		MarkerOptions options = new MarkerOptions();

		double speed = 0;
		int count = 0;
		double sumSpeed = 0;
		double maxSpeed = 0;
		float totalDistance = 0;
		if (latlngBeans.size() > 1) {
			for (int i = 0; i < latlngBeans.size(); i++) {
				speed = latlngBeans.get(i).getSpeed();
				if (speed > maxSpeed) {
					maxSpeed = speed;

				}
				// Only positive speeds count toward the average; e.g. speeds 0, 60 and 90 give
				// count 2, sum 150, average 75.
				if (speed > 0) {
					count++;
					sumSpeed += speed;
				}
				if (i < latlngBeans.size() - 1) {
					LatLng latLng1 = latlngBeans.get(i).getLatlng();
					LatLng latLng2 = latlngBeans.get(i + 1).getLatlng();
					// Distance between each point and the next is summed, but any gap above 150 is
					// skipped and not added.
					double dl = LocationUtils.CalculationByDistance(latLng1,
							latLng2);
					if (dl <= 150) {
						totalDistance += dl;
					}
				}
				// The first point gets an azure start marker (hue 210) and the camera is centred
				// on it at zoom 16; because the chain below is separate, it also gets a
				// speed-coloured marker.
				if (i == 0) {
					options.position(latlngBeans.get(i).getLatlng())
							.icon(BitmapDescriptorFactory.defaultMarker(210))
							.title(getResources().getString(R.string.start_point));
					map.addMarker(options);
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							latlngBeans.get(i).getLatlng(), 16));
				}

				// The last point gets a red end marker (hue 0); every other point is coloured by
				// its speed: up to 80 a dot, over 80 to 100 blue, over 100 to 120 yellow, above
				// 120 red. The same MarkerOptions object is reused for each marker.
				if (i == latlngBeans.size() - 1) {
					options.position(latlngBeans.get(i).getLatlng())
							.icon(BitmapDescriptorFactory.defaultMarker(0))
							.title(getResources().getString(R.string.end_point));
					map.addMarker(options);
				} else if (speed <= 80) {
					options.position(latlngBeans.get(i).getLatlng()).icon(
							BitmapDescriptorFactory
									.fromResource(R.drawable.new_func_dot));
					map.addMarker(options);
				} else if ((speed > 80) && (speed <= 100)) {
					options.position(latlngBeans.get(i).getLatlng()).icon(
							BitmapDescriptorFactory
									.fromResource(R.drawable.new_func_blue));
					map.addMarker(options);
				} else if ((speed > 100) && (speed <= 120)) {
					options.position(latlngBeans.get(i).getLatlng()).icon(
							BitmapDescriptorFactory
									.fromResource(R.drawable.new_func_yellow));
					map.addMarker(options);
				} else {
					options.position(latlngBeans.get(i).getLatlng()).icon(
							BitmapDescriptorFactory
									.fromResource(R.drawable.new_func_red));
					map.addMarker(options);
				}

			}

			// Values are truncated to whole numbers for display, and the average line keeps its
			// previous text when no point had a positive speed.
			distanceView.setText(getResources().getString(R.string.day_distance)
					+ ": " + (int) totalDistance + "km");
			if (count > 0) {
				speedView.setText(getResources().getString(R.string.day_speed)
						+ ": " + (int) (sumSpeed / count) + "km/h");
			}
			maxSpeedView.setText(getResources().getString(R.string.max_speed)
					+ ": " + (int) maxSpeed + "km/h");
		}
	}

	private class parseLocationTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after parsing: once the map is there, the camera is fitted to
			// every parsed point with 30 pixels of padding, and isMapCameraMove then stops live
			// fixes from moving the camera.
			if (parseDialog != null) {
				parseDialog.dismiss();
			}
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			if (latlngBeans.size() > 0 && map != null) {
				for (int i = 0; i < latlngBeans.size(); i++) {
					boundsBuilder.include(latlngBeans.get(i).getLatlng());
				}
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(
						boundsBuilder.build(), 30));
				isMapCameraMove = true;
			}

			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {
			// Parsing runs off the UI thread; its results go into latlngBeans, and drawing is
			// triggered through mHandler, not through this return value.
			parseLocation(params[0]);
			return null;
		}
	}

	private void parseLocation(String locationFileName) {

		File file = new File(FileUtils.locationDir(this), locationFileName);
		// A missing file means no track for that day; the toast is posted to the UI thread because
		// this runs on the worker.
		if (!file.exists()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(
							RecorderActivity.this,
							getResources().getString(R.string.without_data),
							Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		FileInputStream fis = null;
		BufferedReader reader = null;
		try {
			fis = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fis));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Only lines that EncoderData.isNotBlank accepts are parsed; fields are time,
				// latitude, longitude and speed joined by "-".
				if (EncoderData.isNotBlank(line)) {

					// A minus sign on a coordinate splits into an empty field, so the field count
					// tells which coordinates were negative; a line that fails to parse is skipped
					// by the empty catch.
					String[] buff = line.split("-");
					if (buff.length == 4) {

						try {
							long time = Long.parseLong(buff[0].trim());

							LatLng latLng = new LatLng(
									Double.parseDouble(buff[1].trim()),
									Double.parseDouble(buff[2].trim()));
							double speed = Double.parseDouble(buff[3].trim());
							LocationBean bean = new LocationBean();
							bean.setTime(time);
							bean.setLatlng(latLng);
							bean.setSpeed(speed);
							latlngBeans.add(bean);
						} catch (Exception e) {
						}
					} else if (buff.length == 5) {

						try {

							long time = Long.parseLong(buff[0].trim());

							if (TextUtils.isEmpty(buff[1].trim())) {
								LatLng latLng = new LatLng(-Double
										.parseDouble(buff[2].trim()),
										Double.parseDouble(buff[3].trim()));
								double speed = Double
										.parseDouble(buff[4].trim());
								LocationBean bean = new LocationBean();
								bean.setTime(time);
								bean.setLatlng(latLng);
								bean.setSpeed(speed);
								latlngBeans.add(bean);
							} else if (TextUtils.isEmpty(buff[2].trim())) {
								LatLng latLng = new LatLng(
										Double.parseDouble(buff[1].trim()),
										-Double.parseDouble(buff[3].trim()));
								double speed = Double
										.parseDouble(buff[4].trim());
								LocationBean bean = new LocationBean();
								bean.setTime(time);
								bean.setLatlng(latLng);
								bean.setSpeed(speed);
								latlngBeans.add(bean);
							}
						} catch (Exception e) {
						}
					} else if (buff.length == 6) {

						try {
							long time = Long.parseLong(buff[0].trim());
							LatLng latLng = new LatLng(-Double.parseDouble(buff[2]
									.trim()), -Double.parseDouble(buff[4].trim()));
							double speed = Double.parseDouble(buff[5].trim());
							LocationBean bean = new LocationBean();
							bean.setTime(time);
							bean.setLatlng(latLng);
							bean.setSpeed(speed);
							latlngBeans.add(bean);
						} catch (Exception e) {
						}
					}
				}
			}

			// Sent only after the whole file was read without an I/O error, and even when no line
			// was accepted, in which case addMarker draws nothing.
			mHandler.sendEmptyMessage(1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void downLoadLocation(final String locationFileName) {

		HttpUtils httpUtils = new HttpUtils();

		// The yyyy-MM-dd name supplies the path parts; e.g. "2016-03-07" requests ".../<car
		// id>/2016/03/road_07.txt" and saves it under the local name "2016-03-07".
		String[] dateStr = locationFileName.split("-");
		String urlLocation = HttpUrls.LOCATIONFILE
				+ FileUtils.getCarTachId(this) + "/" + dateStr[0] + "/"
				+ dateStr[1] + "/" + "road_" + dateStr[2] + ".txt";
		File file = new File(FileUtils.locationDir(this), locationFileName);
		httpUtils.download(urlLocation, file.getAbsolutePath(),
				new RequestCallBack<File>() {

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// The downloaded file then goes through the same parse task used offline,
						// since it was saved where parseLocation looks.
						new parseLocationTask().execute(locationFileName);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure the dialog is dismissed and the library's message is shown,
						// and no local copy is parsed.
						if ((parseDialog != null) && parseDialog.isShowing()) {
							parseDialog.dismiss();
						}
						Toast.makeText(RecorderActivity.this, msg,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Live location updates start once the map exists; onLocationChanged and addMarker both
		// ignore calls while map is still null.
		locationUtils.startLoaction();
		this.map = map;
	}

	@Override
	public void onLocationChanged(AMapLocation loc) {
		// Until a track has framed the camera, each fix recentres at zoom 16 and adds another
		// location marker, so markers accumulate with each fix; addMarker's map.clear removes
		// them.
		if (map != null && loc != null && !isMapCameraMove) {
			latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
			map.addMarker(new MarkerOptions().position(latLng).icon(
					BitmapDescriptorFactory.fromResource(R.drawable.location)));
		}
	}
}
