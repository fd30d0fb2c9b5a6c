/*
 * Splash screen that picks the next screen by whether a user id is stored: MainActivity when one
 * is, LoginActivity otherwise. With a stored id it also repeats the login in the background using
 * the saved account and password. From the reply it rewrites the saved profile and starts
 * LoginService. The chosen intent opens after three seconds through the posted runnable, or at
 * once when the skip text is tapped, and both paths finish the splash.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.pridero.dvr.LoginService;
import com.pridero.dvr.MainActivity;
import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements View.OnClickListener {
	/**
	 * Runs the delayed run on the main thread. The same runnable is removed on skip and on
	 * destroy, so the next screen opens at most once.
	 */
	private Handler handler = new Handler();
	/**
	 * Target screen set in chooseActivity and started by either the timer or the skip tap.
	 */
	private Intent intent;
	private String id;
	private TextView skipText;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.activityList.add(this);
		/**
		 * 设置为窗口全屏
		 */
		this.hideBottomUIMenu();
		
		setContentView(R.layout.activity_splash);
	    
		preferences = getSharedPreferences("user", MODE_PRIVATE);

		initView();

		// The stored userid decides the flow. saveUser writes it after a successful login.
		id = preferences.getString("userid", null);
		intent = new Intent();
		chooseActivity();

	}

	private void initView() {
		skipText = (TextView) findViewById(R.id.splash_skip);
	}

	private void chooseActivity() {
		if (id != null) {
			intent.setClass(this, MainActivity.class);
			// The background login does not hold up the jump, because the timer is posted whether
			// or not the login answers.
			getData();
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		skipText.setOnClickListener(this);
		// The next screen opens 3000 ms from here unless skip comes first.
		handler.postDelayed(run, 3000);
	}

	// 用本地保存的账号重新调用登录接口
	private void getData() {
		String userPhone = getSharedPreferences("user", MODE_PRIVATE).getString("userPhone", null);
		String userEmail = getSharedPreferences("user", MODE_PRIVATE).getString("userEmail", null);
		String userPwd = getSharedPreferences("user", MODE_PRIVATE).getString("userPwd", null);
		
		//定义变量接收用户名
		String u_name = null;
		
		// The phone number is preferred over the email as login_name. When both are empty,
		// login_name stays null.
		if (!userPhone.isEmpty()) {
			u_name = userPhone;
		}else if (!userEmail.isEmpty()) {
			u_name = userEmail;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("login_name", u_name);
		params.put("u_pwd", userPwd);
		params.put("key", "key");

		// Only an errcode of "0" updates the stored user. A failed login or a network error leaves
		// the saved data as it is.
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.LOGINURL, params, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String errCode = jsonObject.optString("errcode");
							JSONObject bodyObject = jsonObject.optJSONObject("body");
							if (errCode.equals("0")) {
								saveUser(bodyObject);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});

	}

	// 将登陆以后的信息存储起来方便使用
	private void saveUser(JSONObject bodyObject) {
		// optString gives an empty string for a missing field, so each saved key is overwritten
		// even when the reply leaves that field out.
		String userId = bodyObject.optString("uid");
		String userName = bodyObject.optString("u_name");
		String userPwd = bodyObject.optString("u_pwd");
		String userPhone = bodyObject.optString("u_phone");
		String userEmail = bodyObject.optString("u_email");
		String userWeixin = bodyObject.optString("u_weixin");
		String userSex = bodyObject.optString("u_sex");
		String userOld = bodyObject.optString("u_old");
		String userHeadImg = bodyObject.optString("u_avator");
		String userDetail = bodyObject.optString("u_detail");
		String userCreateTime = bodyObject.optString("create_time");
		String userHuanXin = bodyObject.optString("u_huaixin");// 唯一标识

		// 将对象数据存到本地
		SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("userid", userId);
		editor.putString("username", userName);
		editor.putString("userPwd", userPwd);
		editor.putString("userPhone", userPhone);
		editor.putString("userEmail", userEmail);
		editor.putString("userWeixin", userWeixin);
		editor.putString("userSex", userSex);
		editor.putString("userOld", userOld);
		editor.putString("userHeadImg", userHeadImg);
		editor.putString("userSign", userDetail);
		editor.putString("userCreateTime", userCreateTime);
		editor.putString("userHuanXin", userHuanXin);
		// commit writes synchronously, and the preferences field points at the same user file, so
		// LoginHuanXin reads the values just stored.
		editor.commit();

		// 用户信息存储以后登陆环信
		LoginHuanXin();

	}

	// 登陆环信
	private void LoginHuanXin() {
		// Passes the stored userHuanXin and userPwd to LoginService as account and passWord.
		Intent intent = new Intent(this, LoginService.class);
		intent.putExtra("account", preferences.getString("userHuanXin", null));
		intent.putExtra("passWord", preferences.getString("userPwd", null));
		startService(intent);
	}

	@Override
	public void onClick(View v) {
		// 点击跳转到activity
		startActivity(intent);
		// Removing the timer keeps the next screen from opening a second time after the tap.
		handler.removeCallbacks(run);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash screen (back) drops the pending jump to the next screen.
		handler.removeCallbacks(run);
		super.onDestroy();
	}

	private Runnable run = new Runnable() {

		@Override
		public void run() {
			startActivity(intent);
			finish();
		}
	};

	/**
	 * 设置为窗口全屏
	 */
	protected void hideBottomUIMenu() {
		//老版本需要完全过滤窗口
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
			// On API 12 to 18 the navigation and status bars are hidden plainly, and a user touch
			// brings them back.
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else if (Build.VERSION.SDK_INT >= 19) {
			
				//for new api versions.
		        View decorView = getWindow().getDecorView();
			    // On API 19 and up, IMMERSIVE_STICKY lets a swipe show the bars briefly before
			    // they hide again. Below API 12 nothing is changed.
			    int uiOptions =    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN;
		        decorView.setSystemUiVisibility(uiOptions);
		}
	}

}
