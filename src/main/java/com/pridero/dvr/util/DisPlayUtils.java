package com.pridero.dvr.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pridero.dvr.R;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Display helpers: bitmap scaling and saving, network check, dp conversion, notification titles.
 */
public class DisPlayUtils {

	/**
	 * Longest side, in pixels, of a bitmap returned by compressBitmap.
	 */
	private static final int MAX_SIDE = 480;

	/**
	 * Doubles the sample size until the longer side fits MAX_SIDE; e.g. 1920x1080 gives 4
	 * (480x270).
	 */
	private static int sampleSize(int width, int height) {
		int longer = Math.max(width, height);
		int inSampleSize = 1;
		while (longer / inSampleSize > MAX_SIDE) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Decodes the image file at a reduced size for display; null if it can't be decoded.
	 */
	public static Bitmap compressBitmap(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Scaled-down copy of bitmap, reduced by the same sample size compressBitmap(File) uses.
	 */
	public static Bitmap compressBitmap(Bitmap bitmap) {
		int inSampleSize = sampleSize(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / inSampleSize,
				bitmap.getHeight() / inSampleSize, true);
	}

	/**
	 * Writes bitmap as a JPEG at quality 100 to path, replacing any file there.
	 */
	public static void saveAsFile(Bitmap bitmap, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * dp to px, rounded; e.g. 12 dp at density 2.0 gives 24.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Notification title for a chat message from the car. The text starts with the alarm type:
	 * 1 acceleration, 2 shock, 3 braking, 4 temperature (the Contact.ANFSTOP, ANFSHAKE, ANFBRAKE,
	 * ANFTMP order); anything else, or a message that is not text, gets the general title.
	 */
	public static String notificationMsg(EMMessage message, Context context) {
		int type = 0;
		if (message.getType() == EMMessage.Type.TXT) {
			String text = ((TextMessageBody) message.getBody()).getMessage();
			int end = 0;
			while (text != null && end < text.length() && end < 9
					&& Character.isDigit(text.charAt(end))) {
				end++;
			}
			if (end > 0) {
				type = Integer.parseInt(text.substring(0, end));
			}
		}
		switch (type) {
		case 1:
			return context.getResources().getString(R.string.accmsg);
		case 2:
			return context.getResources().getString(R.string.shockmsg);
		case 3:
			return context.getResources().getString(R.string.brakemsg);
		case 4:
			return context.getResources().getString(R.string.tempmsg);
		default:
			return context.getResources().getString(R.string.getmsg);
		}
	}
}
