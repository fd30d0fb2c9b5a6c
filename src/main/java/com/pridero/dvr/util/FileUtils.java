/*
 * Resolves the app's storage folders, creating each one if it is missing, and reads per-user and
 * per-car values from SharedPreferences. The "user" preferences file holds "userid" and
 * "selectcarid". The value stored under "selectcarid" is itself the name of a second preferences
 * file, which holds that car's "carname", "tachid", "tachhuanxin" and the Contact.ANFSTOP flag.
 * sdFile and photoFile build a "chizhida" folder tree, and copyFile copies one file to another.
 */
package com.pridero.dvr.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.pridero.dvr.contact.Contact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	
	/**
	 * The next three methods differ only in the getExternalFilesDir type they ask for. Each
	 * returns the path as a string, and mkdir creates only the final folder level.
	 */
	public static String autoDir(Context context){
		File file = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
		if (!file.exists()) {
			file.mkdir();
		}
		return file.toString();
	}
	
	public static String picDir(Context context){
		File file = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		if (!file.exists()) {
			file.mkdir();
		}
		return file.toString();
	}
	
	public static String locationDir(Context context){
		File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (!file.exists()) {
			file.mkdir();
		}
		return file.toString();
	}

	/**
	 * Builds "<userid>head.jpg" inside picDir. For example, userid "42" gives picDir/42head.jpg.
	 * Because Java string concatenation turns null into "null", an unset id gives "nullhead.jpg".
	 */
	public static File avatorPath(Context context){
		SharedPreferences userPre = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String userId = userPre.getString("userid", null);
		String avatorName = userId + "head" + ".jpg";
		return new File(picDir(context) + File.separator + avatorName);
	}

	public static String userId(Context context){
		SharedPreferences userPre = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		return userPre.getString("userid", null);
	}


	/**
	 * Reads "tachhuanxin" from SELECTCAR's preferences when set, else from the file named by
	 * "selectcarid" if it passes isNotBlank; otherwise null.
	 */
	public static  String getCarHuanXing(Context context){
		String huanxin =null;
		if (Contact.SELECTCAR != null) {
			huanxin = context.getSharedPreferences(Contact.SELECTCAR, Context.MODE_PRIVATE).getString("tachhuanxin", null);
		} else {
			String carid = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("selectcarid", null);
			if(EncoderData.isNotBlank(carid))
				huanxin = context.getSharedPreferences(carid, Context.MODE_PRIVATE).getString("tachhuanxin", null);
		}

		return huanxin;
	}



	/**
	 * Tries the SELECTCAR preferences first; an id failing isNotBlank falls back to the file named
	 * by "selectcarid", giving null when that is unset.
	 */
	public static  String getCarTachId(Context context){
		String tachid =  null;
		 tachid = context.getSharedPreferences(Contact.SELECTCAR, Context.MODE_PRIVATE).getString("tachid", null);
		if (!EncoderData.isNotBlank(tachid)){
			String carid = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("selectcarid", null);
			tachid = null;
			if(carid != null)
				tachid = context.getSharedPreferences(carid, Context.MODE_PRIVATE).getString("tachid", null);
		}

		return tachid;
	}

	/**
	 * Returns true when no car is selected, and also when the selected car's file has no
	 * Contact.ANFSTOP entry. Only a stored false turns the result off.
	 */
	public static  boolean getAnfangSet(Context context){
		boolean isOpen = true;
		String carid = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("selectcarid", null);
		if(carid != null)
			isOpen = context.getSharedPreferences(carid, Context.MODE_PRIVATE).getBoolean(Contact.ANFSTOP,true);
		return isOpen;
	}
	/**
	 * Returns null when "selectcarid" fails isNotBlank, or when that car's file has no "carname".
	 */
	public static String getCarName(Context context){
		String carid = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("selectcarid", null);
		String carname = null;
		if(EncoderData.isNotBlank(carid))
			  carname = context.getSharedPreferences(carid, Context.MODE_PRIVATE).getString("carname", null);
		 return  carname;
	}

	/**
	 * Chooses the external storage root when its state is MEDIA_MOUNTED, and the app's internal
	 * files folder otherwise. Either way a "chizhida" folder is created under it, so callers get
	 * the same layout on both kinds of storage.
	 */
	public static File sdFile(Context context){

		File enclosingFile = null;

		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {

			enclosingFile = Environment.getExternalStorageDirectory();
		} else {
			enclosingFile = context.getFilesDir();

		}
		File appFile = new File(enclosingFile, "chizhida");
		if (!appFile.exists()) {
			appFile.mkdir();
		}
		return appFile;
	}

	/**
	 * Nests "photo" under sdFile, so calling it creates both levels when they are missing.
	 */
	public static File photoFile(Context context) {
		File appFile = sdFile(context);
		File photoFile = new File(appFile, "photo");
		if (!photoFile.exists()) {
			photoFile.mkdir();
		}
		return photoFile;
	}

	/**
	 * Copies src to des in 1 KB chunks and returns true when the whole of src was copied; an
	 * IOException partway deletes des and returns false.
	 */
	public static boolean copyFile(File src, File des){
		// Returns false without creating des when src does not exist. Otherwise des is overwritten
		// from the start, and each chunk is flushed as soon as it is written.
		boolean iscan = false;
		if(src.exists()){
			FileInputStream in = null;
			FileOutputStream out = null;

			try {
				in= new FileInputStream(src);
				out = new FileOutputStream(des);
				byte[] buffer = new byte[1024];
				int len = 0;
				while((len = in.read(buffer)) != -1){
					out.write(buffer, 0, len);
					out.flush();
				}
				iscan = true;
			} catch (IOException e) {
				e.printStackTrace();
				des.delete();
			} finally {
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return iscan;
	}
}
