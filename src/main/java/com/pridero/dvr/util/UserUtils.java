/*
 * Reads and writes one user's profile fields in the "user" SharedPreferences. Each getter supplies
 * its own default when a key is missing, and changeUser saves four fields in one commit.
 */
package com.pridero.dvr.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridero.dvr.R;

public class UserUtils {
	
	private static UserUtils userUtils;
	private SharedPreferences preferences;
	/**
	 * Created once in the constructor and reused by every changeUser call.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Kept only so getUserSex can load its default from the R.string.unknow resource.
	 */
	private Context context;
	
	private UserUtils(Context context) {
		preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		editor = preferences.edit();
		this.context = context;
	}
	
	public static UserUtils getInstance(Context context){
		if (userUtils == null) {
			return new UserUtils(context);
		}
		return userUtils;
	}
	
	public String getUserName(){
		return preferences.getString("username", "Cindy");
	}
	
	public String getUserAge(){
		return preferences.getString("userOld", "1");
	}
	
	public String getUserSex(){
		return preferences.getString("userSex", context.getResources().getString(R.string.unknow));
	}
	
	public String getUserSign(){
		return preferences.getString("userSign", "");
	}
	public String getUserUid() {
		return preferences.getString("userid", "");
	}

	/**
	 * The four puts are staged on the shared editor and written together by commit. Commit writes
	 * synchronously, so the new values can be read back as soon as this returns.
	 */
	public void changeUser(String name, String age, String sex, String sign){
		editor.putString("username", name);
		editor.putString("userOld", age);
		editor.putString("userSex", sex);
		editor.putString("userSign", sign);
		editor.commit();
	}


	public String getUserHead() {
		return preferences.getString("userHeadImg", null);
	}
	
}
