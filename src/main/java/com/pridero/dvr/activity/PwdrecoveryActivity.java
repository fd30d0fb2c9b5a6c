/*
 * Resets a forgotten password in two steps. The verification button posts the account name to the
 * code endpoint. The name is marked as a phone number when it is exactly eleven digits and as a
 * mail address otherwise, and a successful reply starts a 60-second countdown, driven by the
 * handler, that keeps the button disabled. The confirm button sends the account, the code and the
 * new password twice once both password fields match. Errcode 0 stores the new password's MD5
 * under "userPwd" in the "user" preferences and closes the screen, while each other known error
 * code shows its own message.
 */
package com.pridero.dvr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.pridero.dvr.util.EncoderData;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 * 
 */
public class PwdrecoveryActivity extends Activity implements View.OnClickListener {
	private Button getVerificationBtn, confirmBtn;
	private EditText userNameEt, newPwdEt, surePwdEt, codeEt;
	/**
	 * Copied from the input fields, trimmed, at the start of every click, so each handler sees the
	 * current text.
	 */
	private String userName, newPwd, surePwd, code;
	private ImageView ret;
	private TextView titleView;
	/** 60秒倒计时 **/
	private int time = 60;
	/** 消息信息 **/
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Each what-1 message takes one second off: the first turns 60 into 59 and shows
				// "(59)", and the 60th reaches 0, resets the button and stops.
				time--;
				if (time > 0) {
					getVerificationBtn.setBackgroundResource(R.drawable.yzhengma_bg);
					// Disabled while counting so the user cannot ask for another code before the
					// 60 seconds end.
					getVerificationBtn.setClickable(false);
					getVerificationBtn.setText(getResources().getString(R.string.refresh_code) + "(" + time+ ")");
					// A fresh Message is needed because the looper recycles the one being handled
					// once handleMessage returns.
					Message msg1 = new Message();
					msg1.what = 1;
					sendMessageDelayed(msg1, 1000);
				} else {
					time=60;
					getVerificationBtn.setText(getResources().getString(R.string.verification_code));
					getVerificationBtn.setClickable(true);
					getVerificationBtn.setBackgroundResource(R.drawable.yzhengma_bglan);
					// Clears any other tick still queued, so a second chain of what-1 messages
					// stops here too.
					removeMessages(1);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_recovery);
		MyApplication.activityList.add(this);
		initView();

		ret.setOnClickListener(this);
		getVerificationBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		titleView.setText(getResources().getString(R.string.login_findpwd));
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		ret = (ImageView) findViewById(R.id.ret);
		titleView = (TextView) findViewById(R.id.title);
		getVerificationBtn = (Button) findViewById(R.id.recovery_getverification_btn);
		userNameEt = (EditText) findViewById(R.id.recovery_username);
		newPwdEt = (EditText) findViewById(R.id.recovery_new_pwd_et);
		surePwdEt = (EditText) findViewById(R.id.recovery_sure_pwd_et);
		codeEt = (EditText) findViewById(R.id.recovery_verification_code);
		confirmBtn = (Button) findViewById(R.id.recovery_login_btn);

	}

	@Override
	public void onClick(View v) {
		// All four fields are read before the switch, even for the back button, since the other
		// cases use them.
		userName = userNameEt.getText().toString().trim();
		newPwd = newPwdEt.getText().toString().trim();
		surePwd = surePwdEt.getText().toString().trim();
		code = codeEt.getText().toString().trim();
		switch (v.getId()) {
		case R.id.ret:
			finish();
			break;
		case R.id.recovery_getverification_btn:
			// Checked after trim, so an account of only spaces counts as empty.
			if(userName.isEmpty()){
				Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.toast_input_account), Toast.LENGTH_SHORT).show();
			}else{
				Map<String, String> map = new HashMap<String, String>();
				map.put("login_name", userName);
				if (userName.matches("\\d{11}")) {
					//手机类型为1
					map.put("type", "1");
					map.put("code_type", "setphone_");
				} else {
					//邮箱类型为2
					map.put("type", "2");
					map.put("code_type", "setmail_");
				}
				getVerificationWork(map);
			}
			break;
		case R.id.recovery_login_btn:
			Map<String, String> loginMap = new HashMap<String, String>();
			loginMap.put("login_name", userName);
			loginMap.put("code", code);
			loginMap.put("new_pwd", newPwd);
			loginMap.put("new_pwd2", surePwd);
			// Only equality is checked here; two empty fields are equal and are sent, and the
			// reply's errcode judges the rest.
			if (newPwd.equals(surePwd)) {
				submitNewPwd(loginMap);
			}else{
				Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.toast_different_pwd), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	/**
	 * 提交修改密码
	 * @param map
	 */
	private void submitNewPwd(Map<String, String> map) {
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.FINDPWDURL, map, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject object = new JSONObject(response);
						int errcode = object.optInt("errcode");
						// Codes not listed below show nothing and leave the screen open.
						if (errcode == 0) {
							//成功
							//在SharedPreferences里面保存新密码
							SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							// The new password is stored under "userPwd" as its MD5, the form
							// the login sends and saves.
							editor.putString("userPwd", EncoderData.EncoderByMd5(newPwd));
							// commit writes synchronously, so the new value is stored before the
							// screen finishes.
							editor.commit();
							Toast.makeText(PwdrecoveryActivity.this,getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
							finish();
						} else if (105 == errcode) {
							// Each known error code maps to the string resource of the same
							// number, e.g. 105 to error_105.
							Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.error_105),Toast.LENGTH_LONG).show();
						} else if (107 == errcode) {
							Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.error_107),Toast.LENGTH_LONG).show();
						} else if (108 == errcode) {
							Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.error_108),Toast.LENGTH_LONG).show();
						} else if (109 == errcode) {
							Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.error_109),Toast.LENGTH_LONG).show();
						} else if (110 == errcode) {
							Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.error_110),Toast.LENGTH_LONG).show();
						} else if (116 == errcode) {
							Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.error_116),Toast.LENGTH_LONG).show();
						}else if (117 == errcode) {
							Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.error_117),Toast.LENGTH_LONG).show();
						}else if (118 == errcode) {
							Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.error_118),Toast.LENGTH_LONG).show();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(PwdrecoveryActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			});
	}

	/**
	 * 获取验证码
	 * @param map
	 */
	private void getVerificationWork(Map<String, String> map) {
		// Every code request from this screen carries sms_type 3 in addition to the caller's
		// fields.
		map.put("sms_type", "3");
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.GETCODEURL,
				map, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject object = new JSONObject(response);
							int errcode = object.optInt("errcode");
							if (errcode == 0) {
								//成功
								handler.removeMessages(1);
								Toast.makeText(PwdrecoveryActivity.this,getResources().getString(R.string.toast_send_code), Toast.LENGTH_SHORT).show();
								handler.sendEmptyMessage(1);
							}else if (104 == errcode) {
								Toast.makeText(PwdrecoveryActivity.this,getResources().getString(R.string.error_104), Toast.LENGTH_SHORT).show();
							} else if (801 == errcode) {
								Toast.makeText(PwdrecoveryActivity.this,getResources().getString(R.string.error_801), Toast.LENGTH_SHORT).show();
							} else if (112 == errcode) {
								Toast.makeText(PwdrecoveryActivity.this,getResources().getString(R.string.error_112), Toast.LENGTH_SHORT).show();
							} else if (115 == errcode) {
								Toast.makeText(PwdrecoveryActivity.this,getResources().getString(R.string.error_115), Toast.LENGTH_SHORT).show();
							} else if (113 == errcode) {
								Toast.makeText(PwdrecoveryActivity.this,getResources().getString(R.string.error_113), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Transport failures show the generic network error and the countdown is
						// not started.
						Toast.makeText(PwdrecoveryActivity.this,getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				});
	}

}
