/*
 * Robolectric tests of RecorderActivity against the test backend. The first two tests draw a day's
 * track as map markers with distance and speed figures, and the third checks the day counts on the
 * date popup's wheels. The last test starts a remote photo through PhotoCallActivity and checks
 * the texts sent to the car's chat account. setUp writes the selected car and its bound device
 * into preferences before each test. The static helpers open and confirm the popup, read text
 * views, wait for the map and collect sent messages.
 */
package com.pridero.dvr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.pridero.dvr.LoginService;
import com.pridero.dvr.MainActivity;
import com.pridero.dvr.R;
import com.pridero.dvr.TestSupport;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.util.FileUtils;
import com.pridero.dvr.wheelview.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** Jobs 23 (driving track, date wheels) and 24 (remote photo), both started from RecorderActivity. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
	/**
	 * Chat account of the device, stored as "tachhuanxin" in setUp; sentToCar keeps only messages
	 * addressed to it.
	 */
	static final String CAR = "car20160405125010000000";

	/** The selected car with the device bound, as binding leaves it in the preferences. */
	@Before
	public void setUp() {
		TestSupport.backend();
		// The static selection and the "selectcarid" preference both name "car9901", whose own
		// preferences file is written below.
		Contact.SELECTCAR = "car9901";
		TestSupport.user().edit().putString("selectcarid", "car9901").putString("userHuanXin", "u9901")
				.putString("userPwd", "e10adc3949ba59abbe56e057f20f883e").commit();
		// The per-car preferences file is named after the car id; tachid is the device id and
		// tachhuanxin the account that remote commands go to.
		RuntimeEnvironment.getApplication().getSharedPreferences("car9901", Context.MODE_PRIVATE).edit()
				.putString("tachid", "20160405125010000000").putString("tachhuanxin", CAR).commit();
	}

	/**
	 * The map arrives through a callback, so it is stored in a one-element array (a lambda can
	 * only capture effectively final locals) and polled until set.
	 */
	static GoogleMap map(RecorderActivity a) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.jiluyi_map)).getMapAsync(m -> map[0] = m);
		// The wait's result is ignored here, so a map that never arrives comes back as null.
		TestSupport.waitFor(() -> map[0] != null);
		return map[0];
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the three figures with " | ", the form compared in both track tests.
	 */
	static String speeds(Activity a) {
		return text(a, R.id.distance) + " | " + text(a, R.id.speed) + " | " + text(a, R.id.max_speed);
	}

	/** Opens the date popup from the title; its wheels: year, month, day. */
	static WheelView[] wheels(RecorderActivity a) {
		// Clicking the title opens the popup; the latest popup window is the one just shown, so
		// each call returns that popup's wheels.
		a.findViewById(R.id.title).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return new WheelView[] {popup.findViewById(R.id.wv_birth_year), popup.findViewById(R.id.wv_birth_month),
				popup.findViewById(R.id.wv_birth_day)};
	}

	/**
	 * Applies the wheels' choice; the title then reads month-day, e.g. "4-5".
	 */
	static void confirm() {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_myinfo_sure).performClick();
	}

	/** Year and month picked on the wheels (the month after another): the days the day wheel offers. */
	static int days(WheelView[] w, int year, int month) {
		// Year index 0 is 1990, so 2016 is index 26.
		w[0].setCurrentItem(year - 1990);
		// Selects a month other than the target first (month 2 gives index 2, month 12 gives index
		// 0), so the next call is always a change of month.
		w[1].setCurrentItem(month % 12);
		w[1].setCurrentItem(month - 1);
		// Index 99 is past any month's end; the count relies on the wheel settling on its last
		// day, so item + 1 is the length, e.g. 28 for February 2015.
		w[2].setCurrentItem(99);
		return w[2].getCurrentItem() + 1;
	}

	/**
	 * With no active network, the activity works from local files or shows its no-data message.
	 */
	static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Opens the recorder from MainActivity's recorder tile, then loads the track of a chosen day
	 * through the backend.
	 */
	@Test
	public void drivingTrackOfAnotherDay() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.jiluyi_container).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(RecorderActivity.class.getName(), next.getComponent().getClassName());
		RecorderActivity a = Robolectric.buildActivity(RecorderActivity.class, next).setup().get();
		GoogleMap map = map(a);

		WheelView[] w = wheels(a);
		// Indices 26, 3 and 4 mean 2016, April and the 5th, hence the title "4-5".
		w[0].setCurrentItem(2016 - 1990);
		w[1].setCurrentItem(3);
		w[2].setCurrentItem(4);
		confirm();
		assertEquals("4-5", text(a, R.id.title));
		a.findViewById(R.id.refresh_location).performClick();
		assertTrue(TestSupport.waitFor(() -> map.getMarkers().size() == 8));
		assertEquals("Distance today: 13km | Average speed: 83km/h | Top speed: 131km/h", speeds(a));
		// The fetched day is also written to a file named by the date as yyyy-MM-dd.
		assertTrue(new File(FileUtils.locationDir(a), "2016-04-05").exists());

		View container = a.findViewById(R.id.map_container);
		// The first click on biger sets the layout height to one and a half times the measured
		// height (e.g. 400 becomes 600, 401 becomes 601 by integer division); the second click
		// sets it back.
		int height = container.getHeight();
		a.findViewById(R.id.biger).performClick();
		assertEquals(height + height / 2, container.getLayoutParams().height);
		a.findViewById(R.id.biger).performClick();
		assertEquals(height, container.getLayoutParams().height);
	}

	/**
	 * Draws today's track from a local file only, since the test goes offline before the activity
	 * starts.
	 */
	@Test
	public void placedTrackSignsDistanceAndColours() throws Exception {
		// The file carries today's date, so the activity, which opens on today, finds it.
		try (FileWriter out = new FileWriter(new File(FileUtils.locationDir(RuntimeEnvironment.getApplication()),
				new SimpleDateFormat("yyyy-MM-dd").format(new Date())))) {
			// Fields are split by dashes, so a negative value shows as a double dash:
			// "2--0.5-0.5-80" is -0.5, 0.5 at speed 80. The blank line, "x-1-2-3" and the
			// three-field "7-1-2" are not points, leaving six.
			out.write("1-0.5-0.5-0\n\nx-1-2-3\n7-1-2\n2--0.5-0.5-80\n3--0.5--0.5-100\n"
					+ "4-0.5--0.5-120\n5-0.6--0.5-121\n6-3.0--0.5-40\n");
		}
		offline();
		RecorderActivity a = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		GoogleMap map = map(a);
		// Six points give seven markers because the first point carries two.
		assertTrue(TestSupport.waitFor(() -> map.getMarkers().size() == 7));
		String drawn = "";
		for (Marker m : map.getMarkers()) {
			// An icon with resource id 0 is a hue-based default marker, so its hue is printed
			// instead of a drawable name.
			int res = m.getIcon().getResourceId();
			drawn += m.getPosition().latitude + "," + m.getPosition().longitude + " "
					+ (res != 0 ? a.getResources().getResourceEntryName(res) : m.getIcon().getHue()) + ";";
		}
		// The first point has a hue-210 marker plus a dot and the last point a hue-0 marker; the
		// others change with speed (0 and 80 dot, 100 blue, 120 yellow, 121 red). The average
		// below is (80 + 100 + 120 + 121 + 40) / 5 = 461 / 5, shown as 92.
		assertEquals("0.5,0.5 210.0;0.5,0.5 new_func_dot;-0.5,0.5 new_func_dot;-0.5,-0.5 new_func_blue;"
				+ "0.5,-0.5 new_func_yellow;0.6,-0.5 new_func_red;3.0,-0.5 0.0;", drawn);
		// 111 + 111 + 111 + 11 km, the 267 km gap to the last point left out; speeds above 0 averaged
		assertEquals("Distance today: 344km | Average speed: 92km/h | Top speed: 121km/h", speeds(a));

		// a parse that ends before onMapReady has stored the map
		ReflectionHelpers.setField(a, "map", null);
		// The refresh reparses with no stored map; there is no assertion, so the test only
		// requires that this path raises nothing while it settles.
		a.findViewById(R.id.refresh_location).performClick();
		TestSupport.settle(2000);
	}

	/**
	 * Checks the days offered for leap and common Februaries (2016 and 2000 leap, 2015 not), a
	 * 30-day and a 31-day month, then the ranges on a second opening.
	 */
	@Test
	public void dateWheelsDayCounts() {
		offline();
		RecorderActivity a = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		// Offline, the start-up load of today ends with this toast, which also shows the activity
		// finished starting.
		assertTrue(TestSupport.waitFor(() -> "No data for this day".equals(ShadowToast.getTextOfLatestToast())));
		WheelView[] w = wheels(a);
		assertEquals(expected(2016, 2, 29), days(w, 2016, 2));
		assertEquals(expected(2016, 4, 30), days(w, 2016, 4));
		assertEquals(expected(2016, 1, 31), days(w, 2016, 1));
		assertEquals(expected(2015, 2, 28), days(w, 2015, 2));
		assertEquals(expected(2000, 2, 29), days(w, 2000, 2));
		confirm();
		// The title drops the year: February 2000 gives "2-29".
		assertEquals("2-" + expected(2000, 2, 29), text(a, R.id.title));
		// opened again: the years 1990 to this year once; only this year's month ends today
		w = wheels(a);
		Calendar today = Calendar.getInstance();
		int month = today.get(Calendar.MONTH) + 1;
		// Index 999 is past the last year, so the wheel settles on the current year if it spans
		// 1990 to now.
		w[0].setCurrentItem(999);
		assertEquals(today.get(Calendar.YEAR), 1990 + w[0].getCurrentItem());
		// GregorianCalendar months count from 0, hence month - 1; in 2016 the current month is
		// offered in full.
		assertEquals(new GregorianCalendar(2016, month - 1, 1).getActualMaximum(Calendar.DATE), days(w, 2016, month));
		// In the current year's current month the wheel stops at today's date.
		assertEquals(today.get(Calendar.DATE), days(w, today.get(Calendar.YEAR), month));
		// 1900 is divisible by 100 but not by 400, so it is not a leap year and February has 28
		// days.
		a.calDays(1900, 2);
		assertEquals(28, (int) ReflectionHelpers.getField(a, "day"));
	}

	/** The month's length, or today's date in this year's month of today. */
	private static int expected(int year, int month, int length) {
		// E.g. expected(2016, 4, 30) is 30, unless the test runs in April 2016, when it is today's
		// date.
		Calendar today = Calendar.getInstance();
		return year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH) + 1 ? today.get(Calendar.DATE) : length;
	}

	/** The texts sent to the car's chat account, oldest first. */
	static List<String> sentToCar() {
		// Walks the whole conversation with CAR and keeps only the outgoing texts, whose recipient
		// is CAR; every such message's body is cast to a text body.
		List<String> sent = new ArrayList<String>();
		for (EMMessage m : EMChatManager.getInstance().getConversation(CAR).getAllMessages()) {
			if (CAR.equals(m.getTo())) {
				sent.add(((TextMessageBody) m.getBody()).getMessage());
			}
		}
		return sent;
	}

	/**
	 * Starts logged out of chat: the first photo request fails and asks LoginService to log in
	 * with the user's chat account from setUp.
	 */
	@Test
	public void remotePhotoFromTheCar() throws Exception {
		EMChatManager.getInstance().logout();
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		recorder.findViewById(R.id.jiluyi_fornt_pic).performClick();
		assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast());
		Intent login = shadowOf(recorder).getNextStartedService();
		assertEquals(LoginService.class.getName() + " u9901", login.getComponent().getClassName() + " "
				+ login.getStringExtra("account"));
		// Running the service's start command performs the login that the next assertion checks.
		Robolectric.buildService(LoginService.class, login).create().startCommand(0, 1);
		assertTrue(EMChatManager.getInstance().isConnected());

		recorder.findViewById(R.id.jiluyi_back_pic).performClick();
		// The back-camera button hands its command to a started activity as an extra, "-1" here
		// against the "-0" the front camera sends.
		assertEquals("START_PICTURE_MODE-1", shadowOf(recorder).getNextStartedActivity().getStringExtra("command"));
		recorder.findViewById(R.id.jiluyi_fornt_pic).performClick();
		Intent next = shadowOf(recorder).getNextStartedActivity();
		assertEquals(PhotoCallActivity.class.getName(), next.getComponent().getClassName());
		// Messages already in the conversation are counted, so only those sent from here on are
		// compared at the end.
		int before = sentToCar().size();
		ActivityController<PhotoCallActivity> c = Robolectric.buildActivity(PhotoCallActivity.class, next).setup();
		PhotoCallActivity a = c.get();
		assertTrue(TestSupport.waitFor(() -> "1/1".equals(text(a, R.id.record_count))));

		String url = TestSupport.backend().baseUrl() + "/Public/picture/front.jpg";
		// Waits until the front picture is in the image loader's disc cache, so a save has bytes
		// to copy.
		assertTrue(TestSupport.waitFor(() -> MyApplication.imageLoader.getDiscCache().get(url).length() > 0));
		File photos = FileUtils.photoFile(a); // a file in the folder's place: the copy fails
		// delete returns false for a missing path or a non-empty folder, so this also requires an
		// empty photo folder to exist before it is replaced by a plain file.
		assertTrue(photos.delete() && photos.createNewFile());
		a.findViewById(R.id.savepic).performClick();
		assertEquals("Could not save the picture", ShadowToast.getTextOfLatestToast());
		// With the blocking file gone, the next save succeeds and its copy matches the stub
		// picture's length.
		assertTrue(photos.delete());
		a.findViewById(R.id.savepic).performClick();
		assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
		assertEquals(new File("stubs/data/Public/picture/front.jpg").length(),
				new File(FileUtils.photoFile(a), "ront.jpg.jpg").length());
		a.findViewById(R.id.savepic).performClick();
		assertEquals("This picture is already saved", ShadowToast.getTextOfLatestToast());

		// A second request raises the count to "2/2".
		a.findViewById(R.id.refresh).performClick();
		assertTrue(TestSupport.waitFor(() -> "2/2".equals(text(a, R.id.record_count))));
		c.pause().stop().destroy();
		List<String> sent = sentToCar();
		// Three texts follow "before": two START_PICTURE_MODE-0, matching the two requests ("1/1",
		// "2/2"), then STOP_PICTURE_MODE once the activity is destroyed.
		assertEquals("[START_PICTURE_MODE-0, START_PICTURE_MODE-0, STOP_PICTURE_MODE]",
				sent.subList(before, sent.size()).toString());
	}
}
