/*
 * Robolectric tests that drive RegistActivity and PwdrecoveryActivity through their views against
 * TestSupport's backend. fill types values into the fields in REGIST or RECOVER order, taps one
 * button and returns the toast that tap leads to. login then asks the backend directly whether a
 * name and password are accepted. Where a check on the device should stop a request from leaving,
 * the test compares the size of the backend's logLines before and after the tap. A code must be
 * requested with the get-code button before the form that uses it is sent.
 */
package com.pridero.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.pridero.dvr.activity.LoginActivity;
import com.pridero.dvr.activity.PwdrecoveryActivity;
import com.pridero.dvr.activity.RegistActivity;
import com.pridero.dvr.util.EncoderData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** Jobs 3 (register) and 4 (recover password), their local checks, error toasts and the code countdown. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	/** Fills name, password, repeat and code, clicks button and returns the toast that follows. */
	private static String fill(Activity screen, int button, String... values) {
		// Any screen that is not RegistActivity uses the recovery ids. Values go to name, new
		// password, repeat and code in that order, and fields beyond the values given keep their
		// text.
		int[] fields = screen instanceof RegistActivity ? REGIST : RECOVER;
		// Clearing old toasts first means the wait below ends only on a toast from this tap, and
		// the result is null if none comes.
		ShadowToast.reset();
		for (int i = 0; i < values.length; i++) {
			((EditText) screen.findViewById(fields[i])).setText(values[i]);
		}
		screen.findViewById(button).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static final int[] REGIST = {R.id.regist_username_et, R.id.regist_new_pwd_et, R.id.regist_sure_pwd_et,
			R.id.regist_Verification_code};
	private static final int[] RECOVER = {R.id.recovery_username, R.id.recovery_new_pwd_et, R.id.recovery_sure_pwd_et,
			R.id.recovery_verification_code};

	/** The backend's errcode for a login of name with pwd. */
	private static int login(String name, String pwd) {
		// Sends the password as EncoderData's MD5 hex, the same form the recovery test finds
		// stored; the tests read errcode 0 as accepted.
		return TestSupport.post("/index.php/Api/Login/login", Map.of("login_name", name, "u_pwd",
				EncoderData.EncoderByMd5(pwd), "key", "key")).optInt("errcode");
	}

	@Test
	public void registerWithCodeCreatesAccountAndOpensLogin() {
		String name = TestSupport.newAccount();
		Activity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		assertEquals("Verification code sent", fill(regist, R.id.regist_getverification_btn, name));
		assertEquals("Done", fill(regist, R.id.regiest_btn, name, "abc123", "abc123", TestSupport.sentCode(name)));
		assertEquals(LoginActivity.class.getName(), shadowOf(regist).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, login(name, "abc123"));
	}

	@Test
	public void registerByMailboxTab() {
		// An address-shaped name for the mailbox tab; the same fill steps then register it.
		String name = "m" + TestSupport.newAccount() + "@mail.test";
		Activity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		regist.findViewById(R.id.mailbox_regist).performClick();
		assertEquals("E-mail", ((EditText) regist.findViewById(R.id.regist_username_et)).getHint().toString());
		assertEquals("Verification code sent", fill(regist, R.id.regist_getverification_btn, name));
		assertEquals("Done", fill(regist, R.id.regiest_btn, name, "abc123", "abc123", TestSupport.sentCode(name)));
		assertEquals(0, login(name, "abc123"));
		regist.findViewById(R.id.phone_regist).performClick();
		assertEquals("Phone number", ((EditText) regist.findViewById(R.id.regist_username_et)).getHint().toString());
	}

	@Test
	public void registerChecksFieldsAndShowsServerErrors() {
		String name = TestSupport.newAccount();
		Activity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		assertEquals("Please enter your account", fill(regist, R.id.regist_getverification_btn, " "));
		fill(regist, R.id.regist_getverification_btn, name);
		String code = TestSupport.sentCode(name);
		// The number of requests the backend has logged so far; the mismatched passwords below
		// must not add one.
		int sent = TestSupport.backend().logLines.size();
		((EditText) regist.findViewById(R.id.regist_new_pwd_et)).setText("abc123");
		((EditText) regist.findViewById(R.id.regist_sure_pwd_et)).setText("abc124");
		// Tapped directly rather than through fill, which would wait for a toast. settle then
		// gives any request time to arrive before the log is counted again.
		regist.findViewById(R.id.regiest_btn).performClick();
		TestSupport.settle(300);
		assertEquals(sent, TestSupport.backend().logLines.size());
		assertEquals("Please enter a password", fill(regist, R.id.regiest_btn, name, "", "", code));
		// Appending a digit gives a code that differs from the one sent.
		assertEquals("The verification code is wrong", fill(regist, R.id.regiest_btn, name, "abc123", "abc123", code + "9"));
		// Login returns 102 here instead of the 0 a registered account gets, so none of the
		// rejected attempts created the account.
		assertEquals(102, login(name, "abc123"));
		assertNull(shadowOf(regist).getNextStartedActivity());
	}

	@Test
	public void codeButtonCountsDownAndRestartsForTheNextCode() {
		Activity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		Button button = regist.findViewById(R.id.regist_getverification_btn);
		// The three empty values clear the password, repeat and code fields; only the name matters
		// for a code request.
		fill(regist, R.id.regist_getverification_btn, TestSupport.newAccount(), "", "", "");
		// Right after sending, the button shows 59 seconds left and cannot be tapped.
		assertEquals("Resend(59)", button.getText().toString());
		assertFalse(button.isClickable());
		// Advancing the main looper's clock by one second ticks the count once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Resend(58)", button.getText().toString());
		// Another 61 seconds runs the count past zero, which restores the label and makes the
		// button tappable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("Get code", button.getText().toString());
		assertTrue(button.isClickable());
		fill(regist, R.id.regist_getverification_btn, TestSupport.newAccount(), "", "", "");
		assertEquals("Resend(59)", button.getText().toString());
		assertFalse(button.isClickable());
	}

	@Test
	public void recoverSetsNewPassword() {
		String name = TestSupport.newAccount();
		TestSupport.register(name, "old111");
		Activity recover = Robolectric.buildActivity(PwdrecoveryActivity.class).setup().get();
		assertEquals("Verification code sent", fill(recover, R.id.recovery_getverification_btn, name));
		assertEquals("Resend(59)", ((Button) recover.findViewById(R.id.recovery_getverification_btn)).getText().toString());
		assertEquals("Done", fill(recover, R.id.recovery_login_btn, name, "new222", "new222", TestSupport.sentCode(name)));
		assertTrue(recover.isFinishing());
		// The user preferences hold the new password as MD5 hex, the same form that login sends.
		assertEquals(EncoderData.EncoderByMd5("new222"), TestSupport.user().getString("userPwd", null));
		assertEquals(0, login(name, "new222"));
	}

	@Test
	public void recoverChecksFieldsAndShowsServerErrors() {
		Activity recover = Robolectric.buildActivity(PwdrecoveryActivity.class).setup().get();
		assertEquals("Please enter your account", fill(recover, R.id.recovery_getverification_btn, ""));
		String unknown = TestSupport.newAccount();
		// This name was never registered, so no code is sent for it.
		assertEquals("No account has this name", fill(recover, R.id.recovery_getverification_btn, unknown));
		int sent = TestSupport.backend().logLines.size();
		// Mismatched passwords are caught on the device. The unchanged log count after the pause
		// shows that no request went out, and the screen stays open.
		assertEquals("The two passwords do not match", fill(recover, R.id.recovery_login_btn, unknown, "new222", "new223", "1234"));
		TestSupport.settle(300);
		assertEquals(sent, TestSupport.backend().logLines.size());
		assertFalse(recover.isFinishing());
	}
}
