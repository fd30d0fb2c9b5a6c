/*
 * Registers a new account by phone number or email address through two POST requests on the shared
 * Volley queue. The two tabs switch the account field's hint and keyboard, and that hint is later
 * read back to decide whether the server gets type "1" (phone) or "2" (anything else). Requesting
 * a code posts the account name, and a zero errcode starts a once-per-second countdown on the
 * handler that keeps the code button disabled until it runs out. Registering posts the account,
 * both passwords and the code, and on success opens the login screen. Error codes from the server
 * become toasts drawn from matching string resources.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class RegistActivity extends Activity implements View.OnClickListener {
	private TextView phoneTv, mailBoxTv, titleView;
	private ImageView ret;
	private Button registBtn, getVerificationBtn;
	private EditText userNameEt, newPwdEt, surePwdEt, verificationEt;
	/**
	 * Snapshots of the four inputs, trimmed and refreshed at the top of every onClick, so the
	 * request branches see the text as it was at that tap.
	 */
	private String userName, newPwd, surePwd, code;
	/**
	 * Countdown seconds for the verification button. It is decremented before being shown, so the
	 * first label reads 59. It is reset to 60 when the countdown ends, so the next code request
	 * counts down again.
	 */
	private int time = 60;
	/**
	 * Registration parameters, created once in initData and reused across taps; each submission
	 * overwrites the same five keys, so nothing from an earlier attempt survives.
	 */
	private Map<String, String> map;

	/**
	 * Runs the countdown as a chain of messages with what 1: each tick lowers time and, while it
	 * is still positive, relabels and disables the code button and schedules the next tick. The
	 * first tick comes with no delay from a successful code request and the rest every 1000 ms, so
	 * the tick that takes time to 0 comes about 59 seconds later and releases the button.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				time--;
				if (time > 0) {
					getVerificationBtn
                            .setBackgroundResource(R.drawable.yzhengma_bg);
					getVerificationBtn.setClickable(false);
					getVerificationBtn.setText(getResources().getString(
							R.string.refresh_code)
							+ "(" + time + ")");
					Message msg1 = new Message();
					msg1.what = 1;
					// Posting the next tick from inside the handler keeps the chain alive; without
					// it the button would stay disabled at its last number.
					sendMessageDelayed(msg1, 1000);
				} else {
					time = 60;
					getVerificationBtn.setText(getResources().getString(
							R.string.verification_code));
					getVerificationBtn.setClickable(true);
					getVerificationBtn
							.setBackgroundResource(R.drawable.yzhengma_bglan);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		MyApplication.activityList.add(this);
		// initView must run before clickAndSetData, which attaches listeners to the views it
		// finds, and initData must run before any click so the registration map exists.
		initView();
		initData();
		clickAndSetData();
	}

	private void initData() {
		map = new HashMap<String, String>();
	}

	private void clickAndSetData() {
		mailBoxTv.setOnClickListener(this);
		phoneTv.setOnClickListener(this);
		ret.setOnClickListener(this);
		registBtn.setOnClickListener(this);
		getVerificationBtn.setOnClickListener(this);
		titleView.setText(getResources().getString(R.string.register));
	}

	// 初始化控件
	private void initView() {
		phoneTv = (TextView) findViewById(R.id.phone_regist);
		mailBoxTv = (TextView) findViewById(R.id.mailbox_regist);
		userNameEt = (EditText) findViewById(R.id.regist_username_et);
		newPwdEt = (EditText) findViewById(R.id.regist_new_pwd_et);
		surePwdEt = (EditText) findViewById(R.id.regist_sure_pwd_et);
		verificationEt = (EditText) findViewById(R.id.regist_Verification_code);
		registBtn = (Button) findViewById(R.id.regiest_btn);
		getVerificationBtn = (Button) findViewById(R.id.regist_getverification_btn);
		ret = (ImageView) findViewById(R.id.ret);
		titleView = (TextView) findViewById(R.id.title);
	}

	@Override
	public void onClick(View v) {
		// All four inputs are read on every click, including the tab and back clicks that never
		// use them.
		userName = userNameEt.getText().toString().trim();
		newPwd = newPwdEt.getText().toString().trim();
		surePwd = surePwdEt.getText().toString().trim();
		code = verificationEt.getText().toString().trim();
		switch (v.getId()) {
		case R.id.ret:
			finish();
			break;
		case R.id.phone_regist:
			// Phone mode: both request branches compare the hint against this same string to send
			// type 1, so the hint doubles as the mode flag.
			userNameEt.setHint(getResources().getString(R.string.phone));
			userNameEt.setInputType(InputType.TYPE_CLASS_PHONE);
			phoneTv.setTextColor(getResources().getColor(R.color.main_color));
			mailBoxTv.setTextColor(getResources().getColor(R.color.text_gray));
			break;
		case R.id.mailbox_regist:
			// Email mode: any hint other than the phone string yields type 2 in both requests.
			userNameEt.setHint(getResources().getString(R.string.email));
			userNameEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			phoneTv.setTextColor(getResources().getColor(R.color.text_gray));
			mailBoxTv.setTextColor(getResources().getColor(R.color.main_color));
			break;
		case R.id.regist_getverification_btn:
			Map<String, String> codeMap = new HashMap<String, String>();
			// Because userName was trimmed, an account of only spaces is caught here too, and
			// break skips the request without touching the countdown.
			if (userName.equals("") || userName.isEmpty()) {
				Toast.makeText(
						RegistActivity.this,
						getResources().getString(
								R.string.toast_input_account),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Before either tab is tapped, the hint is whatever the layout supplies, and that
			// decides the type.
			if (userNameEt.getHint().equals(
					getResources().getString(R.string.phone))) {
				codeMap.put("type", "1");
			} else {
				codeMap.put("type", "2");
			}
			codeMap.put("login_name", userName);
			// A fresh map on each tap; getVerificationWork adds sms_type to it before posting.
			getVerificationWork(codeMap);
			break;
		case R.id.regiest_btn:
			// getText().toString() does not return null, so this branch does not stop empty
			// passwords; the server rejects them (105). A mismatch between the two passwords
			// blocks the request with a toast.
			if (newPwd == null || surePwd == null) {
				return;
			} else if (newPwd.equals(surePwd)) {
				// The account name and the code are not checked locally here and are sent as typed
				// after trimming.
				map.put("login_name", userName);
				map.put("u_pwd", newPwd);
				map.put("u_pwd2", surePwd);
				map.put("code", code);
				if (userNameEt.getHint().equals(
						getResources().getString(R.string.phone))) {
					map.put("type", "1");
				} else {
					map.put("type", "2");
				}
				register(map);
			} else {
				Toast.makeText(
						RegistActivity.this,
						getResources().getString(
								R.string.toast_different_pwd),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	// 获取验证码
	private void getVerificationWork(Map<String, String> map) {
		map.put("sms_type", "1");
		// Only errcode 0 starts the countdown; each listed error code shows its own message, an
		// unlisted code shows nothing, and a transport failure shows the generic network error.
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.GETCODEURL,
				map, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// optInt returns 0 when errcode is missing or not a number, so such a
							// body takes the success branch.
							int errcode = jsonObject.optInt("errcode");
							if (errcode == 0) {
								// Delivers the first countdown tick at once.
								handler.sendEmptyMessage(1);
								Toast.makeText(
										RegistActivity.this,
										getResources().getString(
												R.string.toast_send_code),
										Toast.LENGTH_SHORT).show();
							} else if (104 == errcode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_104),
										Toast.LENGTH_SHORT).show();
							} else if (801 == errcode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_801),
										Toast.LENGTH_SHORT).show();
							} else if (112 == errcode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_112),
										Toast.LENGTH_SHORT).show();
							} else if (115 == errcode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_115),
										Toast.LENGTH_SHORT).show();
							} else if (113 == errcode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_113),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A body that is not valid JSON is only logged; no toast appears and
							// the code button stays usable.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(
								RegistActivity.this,
								getResources().getString(
										R.string.network_error),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	// 注册
	private void register(Map<String, String> map) {
		// On errcode 0 it opens LoginActivity with a plain intent without finishing this screen,
		// so Back returns to the filled form. Known error codes show long toasts, unlisted ones
		// are ignored, and JSON errors are only logged.
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.REGISTERURL,
				map, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						int errCode;
						try {
							JSONObject jsonObject = new JSONObject(response);
							// As with the code request, a missing errcode reads as 0 and counts as
							// success.
							errCode = jsonObject.optInt("errcode");
							if (errCode == 0) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.success),
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								intent.setClass(RegistActivity.this,
										LoginActivity.class);
								startActivity(intent);
							} else if (105 == errCode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_105),
										Toast.LENGTH_LONG).show();
							} else if (107 == errCode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_107),
										Toast.LENGTH_LONG).show();
							} else if (108 == errCode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_108),
										Toast.LENGTH_LONG).show();
							} else if (109 == errCode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_109),
										Toast.LENGTH_LONG).show();
							} else if (118 == errCode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_118),
										Toast.LENGTH_LONG).show();
							} else if (110 == errCode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_110),
										Toast.LENGTH_LONG).show();
							} else if (112 == errCode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_112),
										Toast.LENGTH_LONG).show();
							} else if (115 == errCode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_115),
										Toast.LENGTH_LONG).show();
							} else if (127 == errCode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_127),
										Toast.LENGTH_LONG).show();
							} else if (125 == errCode) {
								Toast.makeText(
										RegistActivity.this,
										getResources()
												.getString(R.string.error_125),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(
								RegistActivity.this,
								getResources().getString(
										R.string.network_error),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

}
