package com.pridero.dvr.util;

import android.util.Log;

import com.pridero.dvr.BuildConfig;

/**
 * Logging that is written only in debug builds.
 */
public class MyLog {

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
