/*
 * Robolectric tests of SafeMsgActivity, whose view pager shows the selected device's alarms
 * grouped by day on three pages: all alarms, parking and vibration. setUp binds the device to
 * car77 in preferences. page waits for a pager fragment by its tag and returns its list, and days
 * flattens rows into comparable strings. pull fakes a finger drag on the pull-to-refresh layout
 * and is reused by ShareTest. The tests check refresh and load-more status texts, the page
 * filters, the parking-alarm switch, failures when the device id is removed, and release of a
 * destroyed activity.
 */
package com.pridero.dvr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.TestSupport;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.pulltorefresh.Pullable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 15: the selected device's alarms (SAFEMSG) by day, on three AnFangFragment pages. */
@RunWith(RobolectricTestRunner.class)
public class SafeMsgTest {
	/**
	 * Two day rows, newest day first, each with its alarm times newest first; the parking and
	 * vibration pages show subsets of these times.
	 */
	private static final List<String> ALL = Arrays.asList("04-06 19:40 16:05 13:20 07:55", "04-05 22:10 18:45 12:30 08:02");

	@Before
	public void setUp() {
		TestSupport.backend();
		// the selected car with the seeded device bound, as PersonalCenterActivity and BindChezaiyi leave it
		RuntimeEnvironment.getApplication().getSharedPreferences("car77", 0).edit().putString("carid", "77")
				.putString(Contact.TACHID, "20160405125010000000").commit();
		TestSupport.user().edit().putString(Contact.SELECTCARID, "car77").commit();
		Contact.SELECTCAR = "car77";
	}

	@Test
	public void alarmsByDayWithRefreshAndLoadMore() {
		// Page 0 lists every alarm kind.
		ListView all = page(Robolectric.buildActivity(SafeMsgActivity.class).setup().get(), 0);
		assertEquals(ALL, days(all));
		// Passing a null convertView inflates a fresh row, so the first message can be read
		// without the list being laid out.
		assertEquals("Cabin temperature too high", ((TextView) all.getAdapter().getView(0, null, all).findViewById(R.id.anfang_message)).getText().toString());

		// The list's parent is the pull-to-refresh layout; pull treats its child 1 as the list.
		View layout = (View) all.getParent();
		pull(layout, 1);
		assertTrue(TestSupport.waitFor(() -> "Refreshed".equals(((TextView) layout.findViewById(R.id.state_tv)).getText().toString())));
		assertEquals(ALL, days(all));
		pull(layout, -1);
		assertTrue(TestSupport.waitFor(() -> "Loaded".equals(((TextView) layout.findViewById(R.id.loadstate_tv)).getText().toString())));
		// Load more asks for page 2, which is empty, so the rows stay as they were.
		assertEquals(ALL, days(all)); // page 2 is empty
	}

	@Test
	public void parkingAndVibrationPagesAndTheAlarmSwitch() {
		SafeMsgActivity activity = Robolectric.buildActivity(SafeMsgActivity.class).setup().get();
		// The parking tab selects page 1, and the brake tab page 2, labelled "Vibration".
		activity.findViewById(R.id.anfang_stop).performClick();
		assertEquals(Arrays.asList("04-06 13:20", "04-05 08:02"), days(page(activity, 1)));
		activity.findViewById(R.id.anfang_brake).performClick();
		assertEquals("Vibration", ((TextView) activity.findViewById(R.id.anfang_brake)).getText().toString());
		assertEquals(Arrays.asList("04-06 07:55", "04-05 12:30"), days(page(activity, 2)));

		// parking alarms switched off (CarManage): that page asks for mtype 5 and shows no day
		RuntimeEnvironment.getApplication().getSharedPreferences("car77", 0).edit().putBoolean(Contact.ANFSTOP, false).commit();
		SafeMsgActivity off = Robolectric.buildActivity(SafeMsgActivity.class).setup().get();
		// With the switch off, the parking page shows no day at all while page 0 still lists every
		// alarm.
		assertEquals(Arrays.asList(), days(page(off, 1)));
		assertEquals(ALL, days(page(off, 0)));
	}

	@Test
	public void failedLoadsFinishAndClosedScreensAreReleased() {
		// the device unbound from the car (CarManage removes TACHID): the request fails
		RuntimeEnvironment.getApplication().getSharedPreferences("car77", 0).edit().remove(Contact.TACHID).commit();
		ActivityController<SafeMsgActivity> c = Robolectric.buildActivity(SafeMsgActivity.class).setup();
		// Pager fragments carry the tag "android:switcher:<pager id>:<position>", and they are
		// attached only after setup, hence the wait.
		String tag = "android:switcher:" + R.id.anfang_view_pager + ":0";
		assertTrue(TestSupport.waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag(tag) != null));
		View layout = c.get().getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.refresh_view);
		pull(layout, 1);
		// Without a device id the first refresh and load more both end with their failure texts
		// instead of staying in progress.
		assertTrue(TestSupport.waitFor(() -> "Refresh failed".equals(((TextView) layout.findViewById(R.id.state_tv)).getText().toString())));
		pull(layout, -1);
		assertTrue(TestSupport.waitFor(() -> "Loading failed".equals(((TextView) layout.findViewById(R.id.loadstate_tv)).getText().toString())));
		// bound again: load more works without a refresh first
		RuntimeEnvironment.getApplication().getSharedPreferences("car77", 0).edit().putString(Contact.TACHID, "20160405125010000000").commit();
		pull(layout, -1);
		assertTrue(TestSupport.waitFor(() -> "Loaded".equals(((TextView) layout.findViewById(R.id.loadstate_tv)).getText().toString())));

		c.pause().stop().destroy();
		// Destroying the activity must remove it from the application's activity list.
		assertFalse(MyApplication.activityList.contains(c.get()));
	}

	/**
	 * Waits first for the fragment, then for the list's adapter, so the list returned already
	 * holds its first load.
	 */
	private static ListView page(SafeMsgActivity activity, int i) {
		String tag = "android:switcher:" + R.id.anfang_view_pager + ":" + i;
		assertTrue(TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.my_public_list);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null));
		return list;
	}

	/** Each day row as "MM-dd HH:mm HH:mm ...". */
	private static List<String> days(ListView list) {
		List<String> days = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built through the adapter with a null convertView, so every row is read,
			// not only those on screen.
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder s = new StringBuilder(((TextView) row.findViewById(R.id.my_public_time_text)).getText());
			ViewGroup items = (ViewGroup) row.findViewById(R.id.anfang_item_container);
			for (int j = 0; j < items.getChildCount(); j++) {
				// Each child of the day's container is one alarm; its time is appended after the
				// day header.
				s.append(' ').append(((TextView) items.getChildAt(j).findViewById(R.id.anfang_message_time)).getText());
			}
			days.add(s.toString());
		}
		return days;
	}

	/** A finger drag on a PullToRefreshLayout: down (dir 1) to refresh, or at the list's end up (dir -1) to load more. */
	static void pull(View layout, int dir) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the last result closes
		// Child 1 of the layout is the list; the checks for list end go through the Pullable
		// interface.
		ListView list = (ListView) ((ViewGroup) layout).getChildAt(1);
		// For a load more the list is scrolled by half its height, at most 20 times, until it
		// reports its end, idling 50 ms after each scroll.
		for (int i = 0; dir < 0 && i < 20 && !((Pullable) list).canPullUp(); i++) {
			list.scrollListBy(list.getHeight() / 2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		long t = SystemClock.uptimeMillis();
		float y = layout.getHeight() / 2f;
		// Five events 20 ms apart: DOWN at i = 0, MOVE at 1 to 3, UP at 4, each moving 200 px
		// along dir; from the layout's middle y a pull down ends at y + 800.
		for (int i = 0; i < 5; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y + dir * 200 * i, 0));
		}
	}
}
