/*
 * Robolectric tests of the main menu, settings, feedback and about screens against TestSupport's
 * backend. logIn creates a fresh account through the backend and gives it profile fields and an
 * avatar address. It then logs in through LoginActivity and runs the LoginService that the login
 * started. open taps a view and reports which activity, if any, that tap started; logged looks for
 * a line in the backend's log. Contact.SELECTCAR is static, so each test begins by clearing it.
 */
package com.pridero.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.pridero.dvr.activity.*;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Jobs 5 (main menu), 28 (settings: feedback, log out) and 29 (about). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuAndSettingsTest {

	@Before
	public void setUp() {
		TestSupport.backend();
		Contact.SELECTCAR = null;
	}

	/** Registers a fresh account with profile and avatar, logs in on LoginActivity; returns the uid. */
	private static String logIn(Map<String, String> profile) throws Exception {
		String name = TestSupport.newAccount();
		String uid = TestSupport.register(name, "pw1234");
		Map<String, String> info = new HashMap<>(profile);
		info.put("uid", uid);
		TestSupport.post("/index.php/Api/User/setUserinfo", info);
		// the avatar a setUserinfo upload would have stored
		TestSupport.backend().users.get(uid).put("u_avator", TestSupport.backend().publicUrl("avatar/u9001.png"));
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_user_name)).setText(name);
		((EditText) login.findViewById(R.id.login_user_pwd)).setText("pw1234");
		login.findViewById(R.id.login_login_btn).performClick();
		TestSupport.waitFor(() -> shadowOf(login).getNextStartedActivity() != null);
		// Robolectric does not run a started service by itself, so the service the login requested
		// is created here and given one start command.
		Robolectric.buildService(LoginService.class, shadowOf(login).getNextStartedService()).create().startCommand(0, 1);
		return uid;
	}

	private static String open(Activity screen, int view) {
		// Toasts are reset so a check after open sees only what this tap showed.
		ShadowToast.reset();
		screen.findViewById(view).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static String text(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	private static boolean logged(String line) {
		// Searched while holding the list's monitor, so the check does not overlap a write made
		// under the same lock.
		synchronized (TestSupport.backend().logLines) {
			return TestSupport.backend().logLines.contains(line);
		}
	}

	@Test
	public void mainShowsProfileAndAvatarAndTilesOpenTheirScreens() throws Exception {
		logIn(Map.of("u_name", "Ann Lee", "u_old", "7", "u_detail", "Drive safe"));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Name: Ann Lee", text(main, R.id.main_username_tv));
		assertEquals("7 years driving", text(main, R.id.main_useryear_tv));
		assertEquals("Signature: Drive safe", text(main, R.id.main_userqianming_tv));
		// The avatar file appears only after a while, so the test waits for it before checking the
		// head image.
		assertTrue(TestSupport.waitFor(() -> FileUtils.avatorPath(main).exists()));
		ImageView head = main.findViewById(R.id.main_userhead_iv);
		assertEquals(48, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
		assertEquals(PersonalCenterActivity.class.getName(), open(main, R.id.person_container));
		assertEquals(ShareParkActivity.class.getName(), open(main, R.id.fenxiang_container));
		assertEquals(AboutUs.class.getName(), open(main, R.id.shiping_container));
		assertEquals(SafeMsgActivity.class.getName(), open(main, R.id.anfang_container));
	}

	/** The chat connection listeners the stand-in holds. */
	private static int chatListeners() throws Exception {
		// Reads the private connectionListeners list by reflection. Comparing its size before and
		// after shows whether MainActivity leaves a listener behind.
		java.lang.reflect.Field field = EMChatManager.class.getDeclaredField("connectionListeners");
		field.setAccessible(true);
		return ((java.util.List<?>) field.get(EMChatManager.getInstance())).size();
	}

	@Test
	public void recorderAndAlbumOpenOnlyWithBoundDevice() throws Exception {
		int listeners = chatListeners();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// With no bound camera, both tiles start nothing and show the same toast.
		assertNull(open(main, R.id.jiluyi_container));
		assertEquals("Please bind a dash camera first", ShadowToast.getTextOfLatestToast());
		assertNull(open(main, R.id.xiangche_container));
		assertEquals("Please bind a dash camera first", ShadowToast.getTextOfLatestToast());
		// selectcarid in the user preferences names another preferences file, here car7, whose
		// tachid marks the camera as bound.
		TestSupport.user().edit().putString("selectcarid", "car7").commit();
		main.getSharedPreferences("car7", Context.MODE_PRIVATE).edit().putString("tachid", "T7001").commit();
		// The screen is paused and resumed so it picks up the car written above before the next
		// taps.
		controller.pause().resume();
		assertEquals(RecorderActivity.class.getName(), open(main, R.id.jiluyi_container));
		main.findViewById(R.id.xiangche_container).performClick();
		Intent album = shadowOf(main).getNextStartedActivity();
		assertEquals(TimeLineActivity.class.getName(), album.getComponent().getClassName());
		// The album tile opens the timeline with type xiangce, and no toast appears.
		assertEquals("xiangce", album.getType());
		assertNull(ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		// After destroy, the listener count is back to its value from before this screen existed.
		assertEquals(listeners, chatListeners());
	}

	@Test
	public void feedbackIsSentWithThanks() throws Exception {
		String uid = logIn(Map.of());
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.yijianfankui_container).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(YijianFankuiActivity.class.getName(), next.getComponent().getClassName());
		Activity feedback = Robolectric.buildActivity(YijianFankuiActivity.class, next).setup().get();
		((EditText) feedback.findViewById(R.id.yijian_et)).setText("Please add night mode");
		feedback.findViewById(R.id.yijian_sure_btn).performClick();
		// The test waits for the feedback screen to finish before it reads the toast.
		assertTrue(TestSupport.waitFor(feedback::isFinishing));
		assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());
		assertTrue(logged("feedback from uid " + uid + ": Please add night mode"));
	}

	@Test
	public void logOutClearsUserAndNextStartShowsLogin() throws Exception {
		String uid = logIn(Map.of());
		assertTrue(EMChatManager.getInstance().isConnected());
		ActivityController<PersonalCenterActivity> center = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
		center.get().getSharedPreferences("car7", Context.MODE_PRIVATE).edit().putString("tachid", "T7001").commit();
		// A car is left selected and a second screen is open, so logout has to clear both.
		Contact.SELECTCAR = "car7"; // as a tap on the car's row leaves it
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_exist_btn).performClick();
		// Logging out asks for confirmation in a dialog first.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
		// The other open screen closes too, not only the settings screen.
		assertTrue(center.get().isFinishing());
		center.destroy();
		// Every user preference is removed and the chat connection is closed. The backend's logout
		// line may come later, hence the wait.
		assertTrue(TestSupport.user().getAll().isEmpty());
		assertFalse(EMChatManager.getInstance().isConnected());
		assertTrue(TestSupport.waitFor(() -> logged("logout of uid " + uid)));
		// A new start now ends on the login screen once the splash wait has passed.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// A second account with no camera must not inherit the first account's car.
		logIn(Map.of()); // the next account, with no car
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(open(main, R.id.jiluyi_container));
		assertEquals("Please bind a dash camera first", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsVersionAndRatingOpensStore() {
		Activity about = Robolectric.buildActivity(AboutUs.class).setup().get();
		assertEquals("1.0.0", text(about, R.id.version_view));
		about.findViewById(R.id.pingfen_container).performClick();
		Intent store = shadowOf(about).getNextStartedActivity();
		// The rating tile opens a view intent for the app's store page.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.pridero.dvr", store.getDataString());
	}
}
