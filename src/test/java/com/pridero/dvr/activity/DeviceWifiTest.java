/*
 * Robolectric tests that drive the dash camera's Wi-Fi list and video grid against the backend and
 * camera simulations that TestSupport prepares before each test. The rows helpers build every
 * adapter row and join the texts of chosen views, so one string stands for a whole row. delete
 * finds a row by that string, taps it and confirms the dialog that appears. Device answers arrive
 * asynchronously, so every check after an action polls with TestSupport.waitFor.
 */
package com.pridero.dvr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

@RunWith(RobolectricTestRunner.class)
public class DeviceWifiTest {

	@Before
	public void setUp() {
		TestSupport.backend();
		TestSupport.cameraWifi();
	}

	/** Each row's texts of the given views, joined by " | ". */
	static List<String> rows(AdapterView<?> list, int... ids) {
		List<String> rows = new ArrayList<String>();
		// Each row is built fresh through getView with no recycled view, so the texts match the
		// adapter's data at the moment of the call; an empty adapter gives an empty list.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringJoiner text = new StringJoiner(" | ");
			for (int id : ids) {
				// Every id must name a TextView in the row layout, or the cast fails; the order of
				// ids sets the order of parts, so ssid, password, type gives "Network name: X |
				// Password: Y | Security: WPA".
				text.add(((TextView) row.findViewById(id)).getText());
			}
			rows.add(text.toString());
		}
		return rows;
	}

	/** The list of a new Wifilist screen once the device answered its query. */
	static AdapterView<?> openList() {
		AdapterView<?> list = Robolectric.buildActivity(Wifilist.class).setup().get().findViewById(R.id.wifi_list);
		// The adapter fills only when the device answers, and a count above zero is taken as that
		// answer, so the device must hold at least one saved network.
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() > 0));
		return list;
	}

	static List<String> rows(AdapterView<?> list) {
		return rows(list, R.id.ssid, R.id.password, R.id.type);
	}

	static void delete(AdapterView<?> list, String row) {
		// indexOf gives -1 for a row that is not shown and getView would then fail, so callers
		// pass only rows already asserted present.
		int position = rows(list).indexOf(row);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void savedNetworksAddedAndDeleted() {
		PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		center.findViewById(R.id.hostwifi_container).performClick();
		// The centre starts Wifilist only after an asynchronous step, so the test waits for a
		// started intent before reading it.
		assertTrue(TestSupport.waitFor(() -> shadowOf(center).peekNextStartedActivity() != null));
		assertEquals(Wifilist.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());

		AdapterView<?> list = openList();
		assertTrue(rows(list).contains("Network name: Carkuda-Home | Password: 12345678 | Security: WPA"));
		int count = list.getAdapter().getCount();
		// nanoTime makes the SSID unique per run, so the row cannot already be on the device from
		// an earlier test.
		String ssid = "Garage-" + System.nanoTime();
		String row = "Network name: " + ssid + " | Password: pw-1 | Security: WPA";
		list.getRootView().findViewById(R.id.time_text).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.wifi_nameinput)).setText(ssid);
		((EditText) add.findViewById(R.id.wifi_pwd_et)).setText("pw-1");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == count + 1));
		// A new network is appended, so it sits at index count, the old size.
		assertEquals(row, rows(list).get(count));

		// a new query shows it; once deleted there, the device answers the first screen's delete with an error
		AdapterView<?> again = openList();
		assertTrue(rows(again).contains(row));
		delete(again, row);
		assertTrue(TestSupport.waitFor(() -> !rows(again).contains(row)));
		// The first screen still shows the row, so delete finds it, but the device no longer has
		// it: the error toast appears and the row stays.
		delete(list, row);
		assertTrue(TestSupport.waitFor(() -> "Please connect to the dash camera's Wi-Fi hotspot"
				.equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(rows(list).contains(row));
	}

	@Test
	public void deviceVideosInGridDownloadedAndPlayed() throws Exception {
		VideoListActivity a = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		AdapterView<?> grid = a.findViewById(R.id.video_grid);
		assertTrue(TestSupport.waitFor(() -> grid.getAdapter().getCount() == 3));
		assertEquals("[20240501_083000.mp4, 20240501_091500.mp4, 20240502_174500.mp4]",
				rows(grid, R.id.video_name).toString());
		File root = new File(Environment.getExternalStorageDirectory(), "Carkuda");
		for (String name : rows(grid, R.id.video_name)) {
			File frame = new File(root, name.replace(".mp4", ".jpg"));
			// Each video's frame is saved as a .jpg of the same base name; matching the stub
			// file's length shows the download finished.
			assertTrue(TestSupport.waitFor(() -> frame.length() == new File("stubs/data/videos", frame.getName()).length()));
		}
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		assertTrue(TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent play = shadowOf(a).getNextStartedActivity();
		File video = new File(root, "20240501_091500.mp4");
		assertEquals(Intent.ACTION_VIEW + " video/mp4 " + Uri.fromFile(video),
				play.getAction() + " " + play.getType() + " " + play.getData());
		assertEquals(new File("stubs/data/videos", video.getName()).length(), video.length());

		// a download that can't be saved (a file in the folder's place): an error, no player
		for (File f : root.listFiles()) {
			f.delete();
		}
		// A plain file with the folder's name makes every save into the folder fail.
		assertTrue(root.delete() && root.createNewFile());
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		assertTrue(TestSupport.waitFor(() -> "Loading failed".equals(ShadowToast.getTextOfLatestToast())));
		// getNextStartedActivity returns null when nothing was started, which proves no player
		// opened.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
