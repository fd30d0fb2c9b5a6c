package com.pridero.dvr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pridero.dvr.stubs.BackendServer;
import com.pridero.dvr.util.EncoderData;
import com.pridero.dvr.stubs.CameraServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the stand-ins once per test JVM, points the app at them and runs the main looper. */
public final class TestSupport {
	/** An address where nothing listens: a request to it fails as on a network failure. */
	public static final String DOWN = "http://127.0.0.1:1/";
	private static BackendServer backend;
	private static int accounts;

	private TestSupport() {
	}

	/** The backend stand-in on a free port, with dvr.server set before HttpUrls is loaded; the camera on 127.0.0.1:6688. */
	public static synchronized BackendServer backend() {
		try {
			if (backend == null) {
				backend = BackendServer.start(0, new File("stubs/data"));
				System.setProperty("dvr.server", backend.baseUrl());
				if (System.getProperty("dvr.camera") == null) {
					try {
						CameraServer.start("127.0.0.1", 6688, new File("stubs/data/videos"));
					} catch (java.net.BindException e) {
						// a camera stand-in of another run already serves 6688
					}
					System.setProperty("dvr.camera", "started");
				}
			}
			return backend;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Wi-Fi on, DHCP server address 127.0.0.1: where WifiConnect finds the camera. */
	public static void cameraWifi() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = 127 | (1 << 24);
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	/** Runs the main looper for a while (for answers that change nothing a test can wait on). */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	/** A form POST to the backend stand-in, as a second party (another user, the device's upload) would make it. */
	public static JSONObject post(String path, Map<String, String> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			StringBuilder text = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
				String line;
				while ((line = in.readLine()) != null) {
					text.append(line);
				}
			}
			return new JSONObject(text.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The last verification code the backend printed for name. */
	public static String sentCode(String name) {
		String code = null;
		synchronized (backend().logLines) {
			for (String line : backend().logLines) {
				if (line.startsWith("code for " + name + ": ")) {
					code = line.split(" ")[3];
				}
			}
		}
		return code;
	}

	/** A fresh account name for this JVM (the backend keeps its users between tests). */
	public static synchronized String newAccount() {
		return "1380000" + String.format("%04d", ++accounts);
	}

	/**
	 * Registers name with pwd as RegistActivity does (a code is asked for, then sent back with the
	 * form); returns the uid that a login, with the MD5 LoginActivity sends, answers.
	 */
	public static String register(String name, String pwd) {
		post("/index.php/Api/Login/getCode", Map.of("login_name", name, "type", "1", "sms_type", "1"));
		post("/index.php/Api/Login/register", Map.of("login_name", name, "u_pwd", pwd, "u_pwd2", pwd,
				"code", sentCode(name), "type", "1"));
		return post("/index.php/Api/Login/login", Map.of("login_name", name, "u_pwd", EncoderData.EncoderByMd5(pwd),
				"key", "key")).optJSONObject("body").optString("uid");
	}

	/** The "user" preferences of the app. */
	public static SharedPreferences user() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
	}
}
