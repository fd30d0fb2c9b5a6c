/*
 * Drives the splash and login screens against the running backend. It covers the splash delay
 * without a saved user, the re-login from a saved profile, a full login with its saved preferences
 * and chat service, and the error toasts. Accounts are registered fresh through TestSupport, since
 * the backend keeps users between tests. The login helper fills the form, taps the button and
 * waits for a toast.
 */
package com.pridero.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.easemob.chat.EMChatManager;
import com.pridero.dvr.activity.LoginActivity;
import com.pridero.dvr.activity.SplashActivity;
import com.pridero.dvr.util.EncoderData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 (start) and 2 (log in), with the login's error toasts. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	@Before
	public void setUp() {
		TestSupport.backend();
		// Ends any chat session left by an earlier test, so the isConnected check after
		// LoginService starts proves that this login connected.
		EMChatManager.getInstance().logout();
	}

	private static void login(Activity login, String name, String pwd) {
		// Cleared first so that waitFor waits for this attempt's toast rather than an earlier one;
		// its result is not checked, so callers assert the toast text themselves.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.login_user_name)).setText(name);
		((EditText) login.findViewById(R.id.login_user_pwd)).setText(pwd);
		login.findViewById(R.id.login_login_btn).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void startWithoutSavedUserOpensLoginAfterThreeSeconds() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// After 2900 ms nothing has started, and 200 ms later LoginActivity has, so the switch
		// falls between 2.9 and 3.1 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void startWithSavedUserLogsInAgainAndOpensMain() {
		String name = TestSupport.newAccount();
		String uid = TestSupport.register(name, "secret1");
		// Saved the way the app keeps a profile, with the MD5 password and a stale name that the
		// re-login must replace with the account name.
		TestSupport.user().edit().putString("userid", uid).putString("userPhone", name).putString("userEmail", "")
				.putString("userPwd", EncoderData.EncoderByMd5("secret1")).putString("username", "stale").commit();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The skip button opens MainActivity at once, without the three-second wait.
		splash.findViewById(R.id.splash_skip).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(TestSupport.waitFor(() -> name.equals(TestSupport.user().getString("username", null))));
		Intent chat = shadowOf(splash).getNextStartedService();
		assertEquals(LoginService.class.getName(), chat.getComponent().getClassName());
		// The chat account is "user" followed by the uid; for example, uid 42 gives "user42".
		assertEquals("user" + uid, chat.getStringExtra("account"));
	}

	@Test
	public void loginSendsMd5SavesProfileLogsIntoChatAndOpensMain() {
		String name = TestSupport.newAccount();
		String uid = TestSupport.register(name, "pass123");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The spaces around the password are typed on purpose: the saved MD5 checked below is of
		// the trimmed "pass123".
		login(login, name, " pass123 ");
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(uid, TestSupport.user().getString("userid", null));
		assertEquals(name, TestSupport.user().getString("userPhone", null));
		assertEquals(EncoderData.EncoderByMd5("pass123"), TestSupport.user().getString("userPwd", null));
		Intent chat = shadowOf(login).getNextStartedService();
		assertEquals("user" + uid, chat.getStringExtra("account"));
		// Robolectric does not run started services, so LoginService is started by hand from the
		// recorded intent.
		Robolectric.buildService(LoginService.class, chat).create().startCommand(0, 1);
		assertTrue(EMChatManager.getInstance().isConnected());
	}

	@Test
	public void loginErrorsShowTheirToastsAndStay() {
		String name = TestSupport.newAccount();
		TestSupport.register(name, "right1");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(login, TestSupport.newAccount(), "right1");
		assertEquals("This account does not exist", ShadowToast.getTextOfLatestToast());
		login(login, name, "wrong1");
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the third login, otherwise correct, must fail before any request
		// is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Request count before that login; after settling for 300 ms it must be unchanged, which
		// proves nothing was sent.
		int requests = TestSupport.backend().logLines.size();
		login(login, name, "right1");
		assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast());
		TestSupport.settle(300);
		assertEquals(requests, TestSupport.backend().logLines.size());
		// None of the three failed logins started an activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
