/*
 * Checks two things: that an alarm text from the car's chat account becomes a system notification
 * whose tap opens SafeMsgActivity, and how DisPlayUtils.notificationMsg titles each alarm type.
 * Each test first makes sure the backend runs through TestSupport. The first test drives
 * MainActivity, then the NotificationService it starts, then the chat manager, and reads the
 * posted notification from Robolectric's notification shadow.
 */
package com.pridero.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.pridero.dvr.activity.PhotoCallActivity;
import com.pridero.dvr.activity.SafeMsgActivity;
import com.pridero.dvr.util.DisPlayUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * Sender of every test message; the notification's text is expected to be exactly this id.
	 */
	static final String CAR = "car20160405125010000000";

	@Before
	public void setUp() {
		TestSupport.backend();
		// Cleared so each test begins with no PhotoCallActivity instance recorded.
		PhotoCallActivity.instance = null;
	}

	static EMMessage fromCar(String text) {
		EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		m.setFrom(CAR);
		m.addBody(new TextMessageBody(text));
		return m;
	}

	@Test
	public void alarmFromTheCarOpensSecurityMessages() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records started services, so the recorded intent is used here to create
		// and start the service.
		Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);

		ShadowNotificationManager notes = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification is not posted on the calling path, so waitFor runs the main looper
		// until it appears, for up to ten seconds.
		EMChatManager.getInstance().receiveMessage(fromCar("2#2016-04-05 08:00"));
		assertTrue(TestSupport.waitFor(() -> notes.getAllNotifications().size() == 1));
		Notification n = notes.getAllNotifications().get(0);
		assertEquals("Vibration detected", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(CAR, n.extras.getString(Notification.EXTRA_TEXT));
		n.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SafeMsgActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void titlesByAlarmType() {
		Context c = RuntimeEnvironment.getApplication();
		String other = "New message from your car";
		// Pairs of alarm text and expected title: the leading number picks the title, so "12"
		// counts as twelve and gets the generic title, like "5", letters and the empty text.
		String[][] cases = {{"1", "Sudden acceleration detected"}, {"2x", "Vibration detected"},
				{"3#b", "Hard braking detected"}, {"4 t", "Temperature alarm"}, {"5", other}, {"12", other},
				{"abc", other}, {"", other}};
		for (String[] t : cases) {
			// The alarm text is the assertion message, so a failure names its case.
			assertEquals(t[0], t[1], DisPlayUtils.notificationMsg(fromCar(t[0]), c));
		}
	}
}
