/*
 * Lets the user change their email address through a verification code. The stored email is shown
 * as the old address, and that row is hidden when none is stored. Requesting a code posts the new
 * address and starts a countdown on the button, run by the handler. Confirming posts the new and
 * old addresses, uid and code. On success it stores "userEmail" and returns MAIL_SET_OK with a
 * "mail" extra to the caller.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalMailSet extends Activity implements View.OnClickListener {
	private LinearLayout oldMailContainer;
	private EditText oldMailEt, newMailEt, codeEt;
	private Button getCodeBtn, sureBtn;
	/**
	 * Seconds left in the resend countdown; the handler decrements it once per message and resets
	 * it to 60 when it reaches zero.
	 */
	private int time = 60;

	/**
	 * The same "user" file PersonalCenterActivity reads, so the email written here appears there.
	 */
	private SharedPreferences preferences;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.activityList.add(this);
		setContentView(R.layout.personal_mail_set);
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		initView();
		getCodeBtn.setOnClickListener(this);
		sureBtn.setOnClickListener(this);
		
	}

	private void initView() {
		String email = preferences.getString("userEmail", null);
		oldMailContainer = (LinearLayout) findViewById(R.id.mail_old_container);
		oldMailEt = (EditText) findViewById(R.id.mail_set_oldnum);
		oldMailEt.setText(email);
		// When the row is hidden, oldMail is read from the empty field and is sent as an empty
		// string.
		if(email==null||"".equals(email)){
			oldMailContainer.setVisibility(View.GONE);
		}
		newMailEt = (EditText) findViewById(R.id.mail_set_newnum);
		getCodeBtn = (Button) findViewById(R.id.mail_set_getcode);
		codeEt = (EditText) findViewById(R.id.mail_set_code);
		sureBtn = (Button) findViewById(R.id.mail_set_sure);
		ImageView backView=(ImageView) findViewById(R.id.ret);
		backView.setOnClickListener(this);
		TextView titleView=(TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.edit_email));
	}

	@Override
	public void onClick(View v) {
		// Fields are read on every click, including back, and are used only by the two request
		// cases.
		String oldMail = oldMailEt.getText().toString();
		final String newMail = newMailEt.getText().toString();
		String userId = preferences.getString("userid", null);
		Map<String, String> map = new HashMap<String, String>();
		switch (v.getId()) {
		case R.id.ret:
			onBackPressed();
			break;
		case R.id.mail_set_getcode:
			// An empty new address shows a toast and sends no request.
			if(!newMail.isEmpty()){
			map.put("login_name", newMail);
			map.put("type", "2");
			map.put("code_type", "setmail_");
			map.put("sms_type", "2");
			HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.GETCODEURL,
					map, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							JSONObject obj;
							try {
								obj = new JSONObject(response);
								int code = obj.optInt("errcode");
								if (code == 0) {
									// Clearing pending messages first stops a second successful
									// request from running two countdowns at once.
									handler.removeMessages(1);
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.toast_send_code),
											Toast.LENGTH_SHORT).show();
									handler.sendEmptyMessage(1);
								} else if (104 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_104),
											Toast.LENGTH_SHORT).show();
								} else if (801 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_801),
											Toast.LENGTH_SHORT).show();
								} else if (112 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_112),
											Toast.LENGTH_SHORT).show();
								} else if (115 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_115),
											Toast.LENGTH_SHORT).show();
								}else if(113 == code){
									Toast.makeText(PersonalMailSet.this, getResources().getString(R.string.error_113), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}, new Response.ErrorListener() {

						// Network failures are dropped without feedback, and the countdown does
						// not start.
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			}else{
				Toast.makeText(this, getResources().getString(R.string.toast_input_email), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.mail_set_sure:
			// The map is filled before the empty check but is posted only when a new address was
			// entered.
			map.put("new_email", newMail);
			map.put("u_email", oldMail);
			map.put("uid", userId);
			map.put("code", codeEt.getText().toString());
			if(!newMail.isEmpty()){
			HttpUtils.postHttpRequest(MyApplication.queue,
					HttpUrls.MODIFY_MAIL_URL, map, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							JSONObject obj;
							try {
								obj = new JSONObject(response);
								int code = obj.optInt("errcode");
								if (code == 0) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.success),
											Toast.LENGTH_SHORT).show();
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putString("mail", newMail);
									intent.putExtras(bundle);
									// Storing the address lets initView show it as the old email
									// next time, and setResult runs before finish so the caller
									// receives the "mail" extra.
									SharedPreferences.Editor editor = getSharedPreferences(
											"user", MODE_PRIVATE).edit();
									editor.putString("userEmail", newMail);
									editor.commit();
									setResult(Contact.MAIL_SET_OK, intent);
									finish();
								} else if (200 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_200),
											Toast.LENGTH_SHORT).show();
								} else if (118 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_118),
											Toast.LENGTH_SHORT).show();
								} else if (122 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_122),
											Toast.LENGTH_SHORT).show();
								} else if (112 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_112),
											Toast.LENGTH_SHORT).show();
								} else if (123 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_123),
											Toast.LENGTH_SHORT).show();
								} else if (221 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_221),
											Toast.LENGTH_SHORT).show();
								} else if (115 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_115),
											Toast.LENGTH_SHORT).show();
								} else if (220 == code) {
									Toast.makeText(
											PersonalMailSet.this,
											getResources().getString(
													R.string.error_220),
											Toast.LENGTH_SHORT).show();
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
			}else{
				Toast.makeText(this, getResources().getString(R.string.toast_input_email), Toast.LENGTH_SHORT).show();
			}
			break;
			default:
				break;

		}
	}

	private Handler handler = new Handler() {
		// Each what = 1 message decrements time. Starting from 60, the first message shows 59 and
		// queues another message 1000 ms later. This repeats until time reaches 0, so the button
		// stays disabled for about 59 seconds before its text, background and clickability are
		// restored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				time--;
				if (time > 0) {
					getCodeBtn
							.setBackgroundResource(R.drawable.yzhengma_bg);
					getCodeBtn.setClickable(false);
					getCodeBtn.setText(getResources().getString(
							R.string.refresh_code)
							+ "(" + time + ")");
					Message message = new Message();
					message.what = 1;
					sendMessageDelayed(message, 1000);
				} else {
					time = 60;
					getCodeBtn.setText(getResources().getString(
							R.string.verification_code));
					getCodeBtn.setClickable(true);
					getCodeBtn
							.setBackgroundResource(R.drawable.yzhengma_bglan);
					// Drops any still-queued tick so the countdown stops at its reset state.
					removeMessages(1);
				}
				break;
			default:
				break;
			}
		}
	};
}
