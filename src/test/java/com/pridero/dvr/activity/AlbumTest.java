/*
 * Exercises the album screens against the backend's seeded data. TimeLineActivity lists albums by
 * day, falls back to its cache when requests fail or the network is off, survives recreation, and
 * shows a chosen day's albums as map markers. ScanPhotoActivity pages through, saves and deletes
 * photos. A photo goes through cropping, EditPhotoActivity's caption and PublicPhotoActivity's
 * upload. Tests that point a static HttpUrls field elsewhere restore it in finally, since later
 * tests read the same field. Helpers run the main looper until lists, cached images or toasts are
 * ready.
 */
package com.pridero.dvr.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pridero.dvr.MainActivity;
import com.pridero.dvr.R;
import com.pridero.dvr.TestSupport;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.fragments.MapFragment;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.util.FileUtils;
import com.pridero.dvr.wheelview.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Jobs 19-22: the album timeline, the album map by date, an album's photos, a photo captioned and published. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	/**
	 * Expected timeline rows: each is the day heading followed by its album times, so the third
	 * day holds two albums.
	 */
	private static final List<String> DAYS = Arrays.asList("4/8/16 Friday 12:30", "4/6/16 Wednesday 10:05", "4/5/16 Tuesday 17:15 08:40");

	@Before
	public void setUp() {
		TestSupport.backend();
		// a logged-in user (uid 9200, no shares yet) whose selected car has the seeded device, as the app keeps them
		RuntimeEnvironment.getApplication().getSharedPreferences("car77", 0).edit().putString("carid", "77")
				.putString(Contact.TACHID, "20160405125010000000").putString(Contact.CARNAME, "Audi A4L").commit();
		// The selected car is set both in the preferences and in the static Contact.SELECTCAR.
		TestSupport.user().edit().putString("userid", "9200").putString("username", "Ann").putString(Contact.SELECTCARID, "car77").commit();
		Contact.SELECTCAR = "car77";
	}

	@Test
	public void timelineFromTheAlbumTile() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The album tile starts TimeLineActivity, and its recorded intent is used to build the
		// activity.
		main.findViewById(R.id.xiangche_container).performClick();
		TimeLineActivity activity = Robolectric.buildActivity(TimeLineActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ExpandableListView list = timeline(activity);
		assertEquals(DAYS, days(list));
		// Flat position 1 is the first album under the first day, since position 0 is that day's
		// heading.
		list.performItemClick(null, 1, 0); // the album of 4/8
		assertEquals("4", opened(activity));
	}

	@Test
	public void timelineOfflineFromCache() throws Exception {
		ExpandableListView list = timeline(Robolectric.buildActivity(TimeLineActivity.class, new Intent().setType("xiangce")).setup().get());
		View layout = (View) list.getParent();
		String url = HttpUrls.ABLUMLIST;
		// Refresh and load more are each made to fail; the list and the cache must survive for the
		// offline run below.
		try { // failed refreshes and load more end with their failure and keep the list and the cache
			HttpUrls.ABLUMLIST = HttpUrls.ALBUMDETAIL; // answers this request with errcode 621
			// A pull of 1 is a refresh, reported on state_tv; the pull of -1 below is a load more,
			// reported on loadstate_tv.
			SafeMsgTest.pull(layout, 1);
			assertTrue(TestSupport.waitFor(() -> "Refresh failed".equals(label(layout, R.id.state_tv))));
			// The failed refresh left the rows as they were.
			assertEquals(DAYS, days(list));
			// Nothing listens at DOWN, so this refresh fails on the connection rather than on an
			// error code.
			HttpUrls.ABLUMLIST = TestSupport.DOWN;
			SafeMsgTest.pull(layout, 1);
			assertTrue(TestSupport.waitFor(() -> "Refresh failed".equals(label(layout, R.id.state_tv))));
			SafeMsgTest.pull(layout, -1);
			assertTrue(TestSupport.waitFor(() -> "Loading failed".equals(label(layout, R.id.loadstate_tv))));
		} finally {
			// Restored even when an assert fails, since later tests read the same static URL.
			HttpUrls.ABLUMLIST = url;
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Album list requests logged so far; the offline screen must not add one.
		int asked = albumListsAsked();
		ExpandableListView cached = timeline(Robolectric.buildActivity(TimeLineActivity.class, new Intent().setType("xiangce")).setup().get());
		// With no network, the rows come from the cache written by the earlier loads.
		assertEquals(DAYS, days(cached));
		SafeMsgTest.pull((View) cached.getParent(), 1); // offline a refresh only tells of the network
		// Two seconds of looper time let any delayed refresh work run before the toast and the
		// request count are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast());
		assertEquals(asked, albumListsAsked());
	}

	@Test
	public void timelineAndMapRotated() {
		ActivityController<TimeLineActivity> rotated = Robolectric.buildActivity(TimeLineActivity.class, new Intent().setType("xiangce")).setup();
		rotated.get().findViewById(R.id.map_tv).performClick();
		assertTrue(TestSupport.waitFor(() -> rotated.get().getSupportFragmentManager().findFragmentByTag("mapfragment") != null));
		rotated.recreate(); // the system brings back both fragments, the activity adds its own timeline
		assertEquals(DAYS, days(timeline(rotated.get())));
		// After recreate, a single child in photo_frame shows the timeline was not added twice
		// alongside the restored fragments.
		assertEquals(1, ((ViewGroup) rotated.get().findViewById(R.id.photo_frame)).getChildCount());
	}

	@Test
	public void mapOfAChosenDay() {
		TimeLineActivity activity = Robolectric.buildActivity(TimeLineActivity.class, new Intent().setType("xiangce")).setup().get();
		activity.findViewById(R.id.map_tv).performClick();
		assertTrue(TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("mapfragment") != null));
		// A one-slot array, so the lambda can hand out the map it receives.
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) activity.getSupportFragmentManager().findFragmentByTag("mapfragment")).getMapAsync(m -> map[0] = m);
		// The map opens on today, for which the seeded data has no albums.
		assertTrue(TestSupport.waitFor(() -> "No data for this day".equals(ShadowToast.getTextOfLatestToast()))); // today

		// Opening and cancelling the picker first means the wheels checked below come from a
		// second build.
		activity.findViewById(R.id.time_text).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_myinfo_cancel).performClick();
		activity.findViewById(R.id.time_text).performClick(); // the wheels built a second time
		View wheels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		WheelView year = (WheelView) wheels.findViewById(R.id.wv_birth_year), day = (WheelView) wheels.findViewById(R.id.wv_birth_day);
		Calendar today = Calendar.getInstance();
		year.setCurrentItem(99); // spun to the end: this year, once
		// Year items count from 1990, and item 99 is clamped to the last item, which is this year:
		// the year minus 1990.
		assertEquals(today.get(Calendar.YEAR) - 1990, year.getCurrentItem());
		year.setCurrentItem(2016 - 1990); // this month of 2016 has all its days
		day.setCurrentItem(30);
		// Day item 30 is clamped to the month's last day; for example, a 29-day month gives index
		// 28.
		assertEquals(YearMonth.of(2016, today.get(Calendar.MONTH) + 1).lengthOfMonth() - 1, day.getCurrentItem());
		// Pairs of wheel id and item index, applied in order: January, March, day item 30, then
		// April.
		int[] turns = {R.id.wv_birth_month, 0, R.id.wv_birth_month, 2, R.id.wv_birth_day, 30, R.id.wv_birth_month, 3};
		for (int i = 0; i < turns.length; i += 2) { // the month wheel spun past January to 31 March, then April
			((WheelView) wheels.findViewById(turns[i])).setCurrentItem(turns[i + 1]);
		}
		// April has 30 days, so the day wheel standing at item 30 is pulled back to index 29.
		assertEquals(29, day.getCurrentItem()); // 30 April
		day.setCurrentItem(4);
		// Confirming month index 3 and day index 4 shows "4-5": both are shown one-based and
		// without padding.
		wheels.findViewById(R.id.btn_myinfo_sure).performClick();
		// The seeded data has two albums on that day, hence two markers.
		assertTrue(TestSupport.waitFor(() -> map[0].getMarkers().size() == 2));
		assertEquals("4-5", text(activity, R.id.time_text));
		List<String> places = new ArrayList<>();
		for (Marker m : map[0].getMarkers()) {
			places.add(m.getPosition().latitude + "," + m.getPosition().longitude);
		}
		// Positions are compared in marker order, as latitude,longitude strings.
		assertEquals(Arrays.asList("39.9087,116.3975", "39.999,116.326"), places);

		// with no location fix yet a tap on an info window opens its album; a fix adds its own marker
		map[0].getOnInfoWindowClickListener().onInfoWindowClick(map[0].getMarkers().get(1));
		// The second marker belongs to album "2".
		assertEquals("2", opened(activity));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The simulated GPS location adds a third marker for the user.
		assertTrue(TestSupport.waitFor(() -> map[0].getMarkers().size() == 3));
		activity.findViewById(R.id.time_text).performClick(); // confirmed as the new wheels stand: this month and day
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_myinfo_sure).performClick();
		// The reopened wheels start on today, so confirming them unchanged shows the month and day
		// without padding.
		assertEquals((today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH), text(activity, R.id.time_text));
	}

	@Test
	public void viewSaveAndDeletePhotos() throws Exception {
		ScanPhotoActivity activity = scan("1", "album/img_0101.jpg");
		// The counter reads current page over page count, counting from one.
		assertEquals("1/3", text(activity, R.id.index_view));
		((ViewPager) activity.findViewById(R.id.photo_scan_viewpager)).setCurrentItem(2); // swiped to the last
		assertEquals("3/3", text(activity, R.id.index_view));
		// The third photo's cache is awaited before saving, and its served bytes are what the
		// saved file must match.
		File served = loaded("album/img_0103.jpg");
		activity.findViewById(R.id.saveimage_btn).performClick();
		assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(served.toPath()), // named by the path's last 8 characters
				Files.readAllBytes(new File(FileUtils.photoFile(activity), "0103.jpg.jpg").toPath()));
		activity.findViewById(R.id.saveimage_btn).performClick();
		// A second save finds the saved file and only reports it.
		assertEquals("This picture is already saved", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.deleteimage_btn).performClick();
		assertTrue(TestSupport.waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast())));
		// Deleting on the last page leaves the pager on the new last page, and the backend album
		// now has two photos.
		assertEquals("2/2", text(activity, R.id.index_view));
		assertEquals(2, detail("1").getJSONArray("body").length());
	}

	@Test
	public void counterWhenTheOnlyPhotoIsDeleted() throws Exception {
		ScanPhotoActivity activity = scan("5", "album/img_0110.jpg");
		assertEquals("1/1", text(activity, R.id.index_view));
		activity.findViewById(R.id.deleteimage_btn).performClick();
		assertTrue(TestSupport.waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast())));
		// With no photos left, the counter shows 0/0 rather than a page that does not exist.
		assertEquals("0/0", text(activity, R.id.index_view));
		assertEquals(621, detail("5").getInt("errcode")); // the emptied album is gone
	}

	@Test
	public void cropCaptionAndPublish() throws Exception {
		ScanPhotoActivity scan = scan("3", "album/img_0106.jpg");
		scan.findViewById(R.id.ibtn_change).performClick();
		// the system crop writes its cut to the "output" file and answers OK
		Intent crop = shadowOf(scan).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The test plays the crop app: it writes the image to the path of the "output" Uri and
		// answers OK, and the result then leads on to EditPhotoActivity.
		Files.copy(loaded("album/img_0106.jpg").toPath(), new File(((Uri) crop.getParcelableExtra("output")).getPath()).toPath());
		shadowOf(scan).receiveResult(crop, Activity.RESULT_OK, new Intent());

		EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
		// A short looper run for the editor's start-up work before the caption is typed.
		TestSupport.settle(100);
		((TextView) editor.findViewById(R.id.edit_photo_text)).setText("Greenwich at dawn");
		// Text typed in the edit field is mirrored to the caption view.
		assertEquals("Greenwich at dawn", text(editor, R.id.edit_photo_textview));
		editor.findViewById(R.id.btn_change).performClick();
		Intent publish = shadowOf(editor).getNextStartedActivity();
		// The captioned photo is written to a file whose path travels as "filename".
		File edited = new File(publish.getStringExtra("filename"));
		Bitmap photo = BitmapFactory.decodeFile(edited.getPath());
		// Rows are probed at h - 5 and just below and above h * 3 / 4; with h = 400 that gives
		// rows 395 and 305, both in the band and equal, and row 295, above it, which differs.
		int h = photo.getHeight();
		// the caption band covers the bottom quarter (legacy graphics paint no glyphs to read back)
		assertEquals(photo.getPixel(5, h - 5), photo.getPixel(5, h * 3 / 4 + 5));
		assertNotEquals(photo.getPixel(5, h * 3 / 4 - 5), photo.getPixel(5, h - 5));

		PublicPhotoActivity publicPhoto = Robolectric.buildActivity(PublicPhotoActivity.class, publish).setup().get();
		publicPhoto.findViewById(R.id.btn_change).performClick();
		// The upload finishes asynchronously, so the test waits until an activity is started.
		assertTrue(TestSupport.waitFor(() -> shadowOf(publicPhoto).peekNextStartedActivity() != null));
		assertEquals(MainActivity.class.getName(), shadowOf(publicPhoto).getNextStartedActivity().getComponent().getClassName());
		assertTrue(publicPhoto.isFinishing());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// The user's published list on the backend, read as another client would read it.
		JSONArray mine = TestSupport.post("/index.php/Api/User/userPublish", Map.of("uid", "9200"))
				.getJSONObject("body").getJSONArray("list").getJSONObject(0).getJSONArray("data");
		assertEquals(1, mine.length());
		// The post carries the selected car's TACHID saved in setUp.
		assertEquals("20160405125010000000", mine.getJSONObject(0).getString("car_tach_id"));
		// image_path is a URL under the backend's /Public/; the rest of it names the stored file
		// inside publicDir.
		String stored = mine.getJSONObject(0).getString("image_path").substring((TestSupport.backend().baseUrl() + "/Public/").length());
		assertArrayEquals(Files.readAllBytes(edited.toPath()), Files.readAllBytes(new File(TestSupport.backend().publicDir(), stored).toPath()));
	}

	@Test
	public void publishFailsAndCanBeRetried() throws Exception {
		String url = HttpUrls.PUBLICPHOTO;
		String[] answers = {TestSupport.DOWN, // no server there
				TestSupport.backend().publicUrl("album/img_0101.jpg")}; // an answer that is no JSON
		PublicPhotoActivity activity = Robolectric.buildActivity(PublicPhotoActivity.class, new Intent()
				.putExtra("filename", new File(TestSupport.backend().publicDir(), "album/img_0101.jpg").getPath())).setup().get();
		try {
			// Both failures must end the same way: the network toast, the progress dialog closed,
			// and the button clickable for a retry.
			for (String answer : answers) {
				HttpUrls.PUBLICPHOTO = answer;
				// Reset so the wait below sees this attempt's toast, not the previous one.
				ShadowToast.reset();
				activity.findViewById(R.id.btn_change).performClick();
				assertTrue(TestSupport.waitFor(() -> "Network error, please try again".equals(ShadowToast.getTextOfLatestToast())));
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
				assertTrue(activity.findViewById(R.id.btn_change).isClickable());
			}
		} finally {
			// Restored so later tests post to the URL they expect.
			HttpUrls.PUBLICPHOTO = url;
		}
	}

	/** ScanPhotoActivity on an album, its first page's image loaded. */
	private static ScanPhotoActivity scan(String albumId, String firstImage) {
		ScanPhotoActivity activity = Robolectric.buildActivity(ScanPhotoActivity.class, new Intent().putExtra("album_id", albumId)).setup().get();
		// Waits until the pager has an adapter, then waits for the first image to reach the disc
		// cache.
		assertTrue(TestSupport.waitFor(() -> ((ViewPager) activity.findViewById(R.id.photo_scan_viewpager)).getAdapter() != null));
		loaded(firstImage);
		return activity;
	}

	/** Waits until the image loader's disc cache holds the whole photo; returns the backend's file. */
	private static File loaded(String path) {
		File served = new File(TestSupport.backend().publicDir(), path);
		// The disc cache file for the photo's URL, which may be absent or only partly written at
		// first; a length equal to the served file counts as done.
		File cached = MyApplication.imageLoader.getDiscCache().get(TestSupport.backend().publicUrl(path));
		assertTrue(TestSupport.waitFor(() -> cached.length() == served.length()));
		return served;
	}

	private static JSONObject detail(String albumId) {
		// Album details as the backend answers them: a body array of photos, or errcode 621 for an
		// album that is gone.
		return TestSupport.post("/index.php/Api/Album/ablumDetail", Map.of("ablum_id", albumId));
	}

	private static String label(View layout, int id) {
		return ((TextView) layout.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String opened(Activity activity) {
		// Consumes the next started activity, which must be ScanPhotoActivity, and returns the
		// album it was asked to show.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScanPhotoActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("album_id");
	}

	private static int albumListsAsked() {
		// Locks the log list while streaming over it, as sentCode does when reading it.
		synchronized (TestSupport.backend().logLines) {
			return (int) TestSupport.backend().logLines.stream().filter(l -> l.startsWith("/index.php/Api/Album/ablumlist")).count();
		}
	}

	private static ExpandableListView timeline(TimeLineActivity activity) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.time_line_expandlist);
		// Waits up to ten seconds for the list to get its adapter.
		assertTrue(TestSupport.waitFor(() -> list.getExpandableListAdapter() != null));
		return list;
	}

	/** Each day as "day time time ...". */
	private static List<String> days(ExpandableListView list) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		List<String> days = new ArrayList<>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			// Views are built straight from the adapter, so every day and album is read whether or
			// not the list has laid it out.
			StringBuilder s = new StringBuilder(((TextView) a.getGroupView(g, true, null, list).findViewById(R.id.day_tv)).getText());
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View child = a.getChildView(g, c, false, null, list);
				// Albums alternate sides: even child indexes use the left time view and odd ones
				// the right, so a day's second album is read from the right.
				s.append(' ').append(((TextView) child.findViewById(c % 2 == 0 ? R.id.left_time_tv : R.id.right_time_tv)).getText());
			}
			days.add(s.toString());
		}
		return days;
	}
}
