/*
 * Runs the login screen: the login button checks connectivity and then posts the trimmed user name
 * and the EncoderData.EncoderByMd5 form of the password to HttpUrls.LOGINURL through the shared
 * Volley queue. On errcode 0 it stores the returned profile in the "user" SharedPreferences,
 * starts LoginService, opens MainActivity and finishes. saveUser sets userHuanXin, and
 * LoginHuanXin reads it right after, so that order must hold. The other links open registration or
 * password recovery, or close the screen.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.LoginService;
import com.pridero.dvr.MainActivity;
import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.util.DisPlayUtils;
import com.pridero.dvr.util.EncoderData;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {

	/**
	 * Scrolled by the user-name field's touch listener so the form moves into view.
	 */
	private ScrollView container;

	private EditText userNameEt;
	private EditText userPwdEt;

	private Button loginBtn;

	private TextView registTv;

	private TextView pwdRecoveryTv;

	private ImageView ret;

	/**
	 * These three fields are filled by getData; saveUser later overwrites userPwd with the
	 * password value the server returns.
	 */
	private String userName;
	private String userPwd;
	private String pwdMd5;

	/**
	 * Set by saveUser from the "u_huaixin" key (empty string if absent) and passed straight to
	 * LoginHuanXin.
	 */
	private String userHuanXin;
	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		MyApplication.activityList.add(this);
		// initView assigns the views used on the next lines; calling it later would leave them
		// null.
		initView();
		registTv.setOnClickListener(this);
		pwdRecoveryTv.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		ret.setOnClickListener(this);
	}

	private void initView() {
		container = (ScrollView) findViewById(R.id.scroll_container);

		userNameEt = (EditText) findViewById(R.id.login_user_name);
		userPwdEt = (EditText) findViewById(R.id.login_user_pwd);

		loginBtn = (Button) findViewById(R.id.login_login_btn);

		registTv = (TextView) findViewById(R.id.regist_tv);

		pwdRecoveryTv = (TextView) findViewById(R.id.pwd_recovery_tv);

		ret = (ImageView) findViewById(R.id.ret);

		userNameEt.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The 100 ms delay lets the touch be handled before scrolling; returning false
				// leaves the event unconsumed, so the EditText still gets focus.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// scrollTo is absolute: y is set to 300 px however far the view is already
						// scrolled.
						container.scrollTo(0, 300);
					}
				}, 100);

				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// One Intent serves both navigation cases; the login and back cases never use it.
		Intent intent = new Intent();
		switch (id) {
		case R.id.login_login_btn:
			if (DisPlayUtils.isNetworkAvailable(this)) {
				getData();
			} else {
				Toast.makeText(
						this,
						this.getResources().getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.regist_tv:
			intent.setClass(this, RegistActivity.class);
			startActivity(intent);
			break;
		case R.id.pwd_recovery_tv:
			intent.setClass(this, PwdrecoveryActivity.class);
			startActivity(intent);
			break;
		case R.id.ret:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 登录
	 */
	private void getData() {
		// Trimming drops surrounding spaces; empty fields are still sent, since nothing checks
		// them.
		userName = userNameEt.getText().toString().trim();
		userPwd = userPwdEt.getText().toString().trim();

		// Kept in a field because the success callback passes this same value to LoginHuanXin.
		pwdMd5 = EncoderData.EncoderByMd5(userPwd);

		Map<String, String> map = new HashMap<String, String>();
		map.put("login_name", userName);
		map.put("u_pwd", pwdMd5);
		map.put("key", "key");
		// The request is asynchronous; Volley calls one of the two listeners later on the main
		// thread.
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.LOGINURL, map,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// optInt yields 0 when errcode is missing or not a number, and 0 takes
							// the success branch.
							int errCode = jsonObject.optInt("errcode");
							JSONObject bodyObject = jsonObject
									.optJSONObject("body");
							if (errCode == 0) {
								Toast.makeText(
										LoginActivity.this,
										LoginActivity.this.getResources()
												.getString(R.string.success),
										Toast.LENGTH_SHORT).show();
								// saveUser must come before LoginHuanXin, because it sets
								// userHuanXin.
								saveUser(bodyObject);
								LoginHuanXin(userHuanXin, pwdMd5);
								Intent intent = new Intent();
								intent.setClass(LoginActivity.this,
										MainActivity.class);
								startActivity(intent);
								finish();
							} else if (102 == errCode) {
								Toast.makeText(
										LoginActivity.this,
										LoginActivity.this
												.getResources()
												.getString(
														R.string.toast_account_dontexit),
										Toast.LENGTH_SHORT).show();
							} else if (103 == errCode) {
								Toast.makeText(
										LoginActivity.this,
										LoginActivity.this.getResources()
												.getString(
														R.string.toast_pwd_error),
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							// A reply that isn't valid JSON is reported to the user as a network
							// error.
							e.printStackTrace();
							Toast.makeText(
									LoginActivity.this,
									LoginActivity.this.getResources().getString(
											R.string.network_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(
								LoginActivity.this,
								LoginActivity.this.getResources().getString(
										R.string.network_error),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Hands the account and password to LoginService as the "account" and "passWord" extras; the
	 * service is started, not bound.
	 */
	private void LoginHuanXin(String account, String passWord) {
		Intent intent = new Intent(this, LoginService.class);
		intent.putExtra("account", account);
		intent.putExtra("passWord", passWord);
		startService(intent);
	}

	/**
	 * optString turns any missing key into "", so every preference below is written even for a
	 * partial body. Several names change on the way: u_avator becomes userHeadImg, u_detail
	 * becomes userSign, uid becomes userid.
	 */
	private void saveUser(JSONObject bodyObject) {
		String userId = bodyObject.optString("uid");
		String userName = bodyObject.optString("u_name");
		userPwd = bodyObject.optString("u_pwd");
		String userPhone = bodyObject.optString("u_phone");
		String userEmail = bodyObject.optString("u_email");
		String userWeixin = bodyObject.optString("u_weixin");
		String userSex = bodyObject.optString("u_sex");
		String userOld = bodyObject.optString("u_old");
		String userHeadImg = bodyObject.optString("u_avator");
		String userDetail = bodyObject.optString("u_detail");
		String userCreateTime = bodyObject.optString("create_time");
		userHuanXin = bodyObject.optString("u_huaixin");

		SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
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
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// screens opened right after can already read "userid".
		editor.apply();
	}
}
