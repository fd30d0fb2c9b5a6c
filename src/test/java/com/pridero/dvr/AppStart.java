/*
 * Walks through the app's screens as a user would. SplashActivity is built, the main looper is
 * idled past its wait, and next follows each started intent into a new activity built from that
 * intent. When the dvr.account property is set and the screen reached is the login screen, the run
 * fills the login fields, taps the button and follows the screen that starts. Each screen reached
 * goes through show, which prints its visible view tree and saves a PNG of it.
 */
package com.pridero.dvr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pridero.dvr.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host as a user would (README): SplashActivity, then the screen it goes
 * on to, against the backend at -Ddvr.server. With -Ddvr.account and -Ddvr.password it logs in on
 * the login screen. Prints each screen's views and texts and saves a PNG of each under target/.
 * Not part of the test run (run with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(screen);
		// Three seconds of looper time let the splash screen's delayed start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen = next(screen);
		String account = System.getProperty("dvr.account");
		if (account != null && screen instanceof com.pridero.dvr.activity.LoginActivity) {
			((EditText) screen.findViewById(R.id.login_user_name)).setText(account);
			((EditText) screen.findViewById(R.id.login_user_pwd)).setText(System.getProperty("dvr.password", ""));
			screen.findViewById(R.id.login_login_btn).performClick();
			final Activity login = screen;
			// Peeking leaves the intent in place, so next can still take it.
			TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
			screen = next(screen);
		}
	}

	private static Activity next(Activity from) throws Exception {
		// Taking the intent removes it, so each started screen is followed once. When nothing was
		// started, the same screen is returned.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			System.out.println("stays on " + from.getClass().getSimpleName());
			return from;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Built with the started intent so the new screen sees its extras.
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		TestSupport.settle(2000);
		show(screen);
		return screen;
	}

	private static void show(Activity screen) throws Exception {
		String name = screen.getClass().getSimpleName();
		System.out.println("== screen: " + name);
		print(screen.getWindow().getDecorView(), "  ");
		View root = screen.getWindow().getDecorView();
		// At least 1 by 1, since a bitmap needs a positive size even when the root was never laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file.getPath());
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Entry names are looked up only for ids whose top byte is 0x7f; other ids print without a
		// name.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof EditText ? " hint=\"" + ((EditText) view).getHint() + "\" text=\"" + ((EditText) view).getText() + "\""
				: view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Views with neither a name nor text are not printed, but their children are still walked.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
