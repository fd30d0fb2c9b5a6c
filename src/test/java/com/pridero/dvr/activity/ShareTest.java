/*
 * Robolectric tests of the share park list, a share's comments and the user's own shares, run
 * against the test backend. Screens are compared with the backend's own answers fetched through
 * TestSupport.post. logIn registers a fresh account, and secondPage publishes pictures until the
 * park has a second page. Failure cases swap a static HttpUrls address for TestSupport.DOWN and
 * restore it right after the pull, so only the request just sent fails. opened reads the share_id
 * that the next started detail activity received.
 */
package com.pridero.dvr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.TestSupport;
import com.pridero.dvr.network.HttpUrls;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 16-18: the share park, a share's comments, my shares. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	@Test
	public void shareParkBannerAndRowsOfThree() throws Exception {
		logIn();
		secondPage();
		ShareParkActivity activity = Robolectric.buildActivity(ShareParkActivity.class).setup().get();
		ListView lv = (ListView) activity.findViewById(R.id.fengxiang_lv);
		assertTrue(TestSupport.waitFor(() -> lv.getAdapter() != null));
		JSONArray shares = shareList("1");
		// The banner opens the newest share, the first entry of page 1.
		activity.findViewById(R.id.fenxiang_banner_rl).performClick(); // the newest
		assertEquals(shares.getJSONObject(0).getString("share_id"), opened(activity));
		// The shares after the banner, three a row, rounded up: (n - 1 + 2) / 3; 10 shares leave
		// 9, giving 3 rows, and 11 leave 10, giving 4.
		int rows = (shares.length() + 1) / 3; // the rest, three a row
		assertEquals(rows, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// Slot order left-top, left-bottom, right maps to shares 1, 2 and 3 of the page.
		int[] slots = {R.id.left_top_img, R.id.left_bottom_img, R.id.right_img};
		for (int i = 0; i < 3; i++) {
			row.findViewById(slots[i]).performClick();
			assertEquals(shares.getJSONObject(i + 1).getString("share_id"), opened(activity));
		}

		View layout = (View) lv.getParent();
		SafeMsgTest.pull(layout, 1);
		assertTrue(TestSupport.waitFor(() -> "Refreshed".equals(text(layout, R.id.state_tv))));
		assertEquals(rows, lv.getAdapter().getCount());
		SafeMsgTest.pull(layout, -1);
		assertTrue(TestSupport.waitFor(() -> "Loaded".equals(text(layout, R.id.loadstate_tv))));
		// After the load more, page 2's shares join the rows: with 10 and 4 shares, (9 + 4 + 2) /
		// 3 = 5 rows.
		assertEquals((shares.length() - 1 + shareList("2").length() + 2) / 3, lv.getAdapter().getCount());
		activity.findViewById(R.id.fenxiang_banner_rl).performClick(); // still the newest after a load more
		assertEquals(shares.getJSONObject(0).getString("share_id"), opened(activity));
	}

	@Test
	public void shareParkFailuresEndTheSpinner() throws Exception {
		logIn();
		secondPage();
		String url = HttpUrls.SHARELIST;
		// The first load and the first refresh go to an address that fails.
		HttpUrls.SHARELIST = TestSupport.DOWN; // the first page fails
		ShareParkActivity activity = Robolectric.buildActivity(ShareParkActivity.class).setup().get();
		View layout = (View) activity.findViewById(R.id.fengxiang_lv).getParent();
		SafeMsgTest.pull(layout, 1);
		assertTrue(TestSupport.waitFor(() -> "Refresh failed".equals(text(layout, R.id.state_tv))));
		SafeMsgTest.pull(layout, -1);
		// Restored right after the load-more pull, whose request already went to the failing
		// address, so the later requests reach the backend.
		HttpUrls.SHARELIST = url;
		assertTrue(TestSupport.waitFor(() -> "Loading failed".equals(text(layout, R.id.loadstate_tv))));
		SafeMsgTest.pull(layout, -1); // page 2 again, into a list that has had no page yet
		assertTrue(TestSupport.waitFor(() -> "Loaded".equals(text(layout, R.id.loadstate_tv))));
		ListView lv = (ListView) activity.findViewById(R.id.fengxiang_lv);
		// Only page 2 is shown, all of it in rows, e.g. 4 shares give (4 + 2) / 3 = 2 rows.
		assertEquals((shareList("2").length() + 2) / 3, lv.getAdapter().getCount());
		HttpUrls.SHARELIST = TestSupport.backend().baseUrl() + "/index.php/Api/Album/viewShare"; // answers 612
		SafeMsgTest.pull(layout, 1);
		HttpUrls.SHARELIST = url;
		assertTrue(TestSupport.waitFor(() -> "Refresh failed".equals(text(layout, R.id.state_tv))));
	}

	/** Drivers publish until the park has a second page. */
	private static void secondPage() throws Exception {
		// Each pass publishes the backend's share_1.jpg through PublicPhotoActivity and waits for
		// it to finish, until page 2 is no longer empty.
		while (shareList("2").length() == 0) {
			PublicPhotoActivity publish = Robolectric.buildActivity(PublicPhotoActivity.class, new Intent()
					.putExtra("filename", new File(TestSupport.backend().publicDir(), "share/share_1.jpg").getPath())).setup().get();
			publish.findViewById(R.id.btn_change).performClick();
			assertTrue(TestSupport.waitFor(publish::isFinishing));
		}
	}

	private static JSONArray shareList(String page) throws Exception {
		// Asks the backend directly for a page of the share list and returns its body's "data2"
		// array, the data the screen is compared with.
		return TestSupport.post("/index.php/Api/Album/shareLists", Map.of("p", page, "position", "1"))
				.getJSONObject("body").getJSONArray("data2");
	}

	@Test
	public void postedCommentAppears() throws Exception {
		String name = logIn();
		// Ten newer comments fill the first page, so the older seeded ones fall to page 2.
		for (int i = 0; i < 10; i++) { // a first page of newer comments
			TestSupport.post("/index.php/Api/Album/addCommon", Map.of("share_id", "4", "comment", "Nice " + i,
					"uid", TestSupport.user().getString("userid", null), "user_ip", "10.0.0.2", "user_name", name));
		}
		ShareParkDetailActivity activity = detail("4");
		ListView list = (ListView) activity.findViewById(R.id.fengxiang_pinglun_lv);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null));
		assertEquals(10, comments(list).size());
		View layout = (View) list.getParent();
		String url = HttpUrls.VIEWSHARE;
		// The refresh and the load more below both go to the failing address.
		HttpUrls.VIEWSHARE = TestSupport.DOWN;
		SafeMsgTest.pull(layout, 1);
		assertTrue(TestSupport.waitFor(() -> "Refresh failed".equals(text(layout, R.id.state_tv))));
		SafeMsgTest.pull(layout, -1);
		HttpUrls.VIEWSHARE = url;
		assertTrue(TestSupport.waitFor(() -> "Loading failed".equals(text(layout, R.id.loadstate_tv))));
		assertEquals(10, comments(list).size()); // still shown
		SafeMsgTest.pull(layout, -1); // page 2 again
		assertTrue(TestSupport.waitFor(() -> comments(list).containsAll(Arrays.asList("Tom Baker: The old pass road",
				"Mia Chen: Which road is this?"))));

		comment(activity, "Looks steep");
		// After posting, the list is back to one page of ten with the new comment first, not the
		// page-2 rows added before, and the text box is cleared.
		assertTrue(TestSupport.waitFor(() -> comments(list).size() == 10 && comments(list).get(0).equals(name + ": Looks steep")));
		assertEquals("", text(activity, R.id.pinglun_et));
	}

	@Test
	public void commentChecksAndErrorCodes() throws Exception {
		logIn();
		ShareParkDetailActivity activity = detail("2");
		int sent = commentsSent();
		comment(activity, "   ");
		assertEquals("Please enter a comment", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, commentsSent());
		// A string of 141 'x' characters, one over the 140 limit.
		comment(activity, new String(new char[141]).replace('\0', 'x'));
		toast("The comment is too long (at most 140 characters)");
		comment(detail("999"), "Hello");
		toast("This share does not exist");
		// The stored user id is swapped for an id the backend does not know.
		TestSupport.user().edit().putString("userid", "999999").commit(); // an account the server no longer has
		comment(detail("2"), "Hello");
		toast("This user does not exist");
		String url = HttpUrls.ADDCOMMENT;
		HttpUrls.ADDCOMMENT = TestSupport.DOWN;
		comment(detail("2"), "Hello");
		HttpUrls.ADDCOMMENT = url;
		toast("Network error, please try again");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void mySharesByDayOpenTheDetail() {
		// Sets the stored user to the backend's seeded sharer, whose two shares are expected
		// below.
		TestSupport.user().edit().putString("userid", "9001").commit(); // the seeded sharer
		MyPublicActivity activity = Robolectric.buildActivity(MyPublicActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.my_public_list);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null));
		List<String> shares = new ArrayList<>();
		List<View> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			ViewGroup day = (ViewGroup) row.findViewById(R.id.anfang_item_container);
			for (int j = 0; j < day.getChildCount(); j++) {
				// Each item reads as its day header and the share's text, one entry per share
				// across all day rows.
				shares.add(text(row, R.id.my_public_time_text) + " " + text(day.getChildAt(j), R.id.my_public_content_text));
				items.add(day.getChildAt(j));
			}
		}
		assertEquals(Arrays.asList("2016-04-07 Rainy evening drive", "2016-04-05 Sunrise on the ring road"), shares);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.message_count).getVisibility()); // the seeded unread comment
		items.get(1).performClick();
		// Clicking the second item, the older share, opens share "1".
		assertEquals("1", opened(activity));
	}

	private static ShareParkDetailActivity detail(String shareId) {
		return Robolectric.buildActivity(ShareParkDetailActivity.class, new Intent().putExtra("share_id", shareId)).setup().get();
	}

	private static void comment(ShareParkDetailActivity activity, String text) {
		((TextView) activity.findViewById(R.id.pinglun_et)).setText(text);
		activity.findViewById(R.id.share_comment_btn).performClick();
	}

	private static void toast(String text) {
		assertTrue(text, TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	private static int commentsSent() {
		// Counts, under the log list's own lock, the backend's logged requests that start with the
		// add-comment path.
		synchronized (TestSupport.backend().logLines) {
			return (int) TestSupport.backend().logLines.stream().filter(l -> l.startsWith("/index.php/Api/Album/addCommon")).count();
		}
	}

	private static List<String> comments(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.share_username) + ": " + text(row, R.id.share_comment));
		}
		return rows;
	}

	/** The share_id of the ShareParkDetailActivity activity started. */
	private static String opened(Activity activity) {
		// Fails unless the next started activity is the detail screen, then returns its share_id
		// extra.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareParkDetailActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("share_id");
	}

	private static String text(Object parent, int id) {
		// Looks the id up in an Activity or a View, whichever is passed.
		return ((TextView) (parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id))).getText().toString();
	}

	/** Registers a fresh account and keeps its login answer in the "user" preferences as LoginActivity does; returns its name. */
	private static String logIn() throws Exception {
		// Registration returns the new user id, stored as "userid" with the name as "username".
		String name = TestSupport.newAccount();
		// a new account's u_name is its login name
		TestSupport.user().edit().putString("userid", TestSupport.register(name, "pw1234")).putString("username", name).commit();
		return name;
	}
}
