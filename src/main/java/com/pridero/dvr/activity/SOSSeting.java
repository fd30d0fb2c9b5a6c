/*
 * Lets the user view and change two emergency contacts, each with a name, phone and email, kept on
 * the server under the user id stored in the "user" preferences. On open it posts that id to fetch
 * the current contacts and fills the six fields from the response body. The confirm button reads
 * the six fields and posts them with the id. A zero errcode on save closes the screen, and a
 * failed fetch also closes it. Three pattern checks for names, phones and emails are defined
 * alongside.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SOSSeting extends Activity implements View.OnClickListener {
	// 标题
	private TextView titleView;
	// 第一联系人
	private EditText firstContactNameEt, firstContactPhoneEt,
			firstContactMailEt;
	/**
	 * Filled from the first contact's fields on each confirm tap and read by setSosInfo.
	 */
	private String firstContactName, firstContactPhone, firstContactMail;
	// 另一个联系人
	private EditText secondContactNameEt, secondContactPhoneEt,
			secondContactMailEt;
	private String secondContactName, secondContactPhone, secondContactMail;
	// 确定按钮
	private Button sureBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.activityList.add(this);
		setContentView(R.layout.activity_sos_set);

		initView();
		getSosDatas();
		titleView.setText(getResources().getString(R.string.sos_setting));

		sureBtn.setOnClickListener(this);
	}

	private void initView() {
		firstContactNameEt = (EditText) findViewById(R.id.first_contact_name_et);
		firstContactPhoneEt = (EditText) findViewById(R.id.first_contact_phone_et);
		firstContactMailEt = (EditText) findViewById(R.id.first_contact_mail_et);
		secondContactNameEt = (EditText) findViewById(R.id.second_contact_name_et);
		secondContactPhoneEt = (EditText) findViewById(R.id.second_contact_phone_et);
		secondContactMailEt = (EditText) findViewById(R.id.second_contact_mail_et);
		titleView = (TextView) findViewById(R.id.title);
		sureBtn = (Button) findViewById(R.id.sos_sure_btn);
		findViewById(R.id.ret).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Values are taken as typed, without trimming, and blank fields are sent as empty strings.
		firstContactName = firstContactNameEt.getText().toString();
		firstContactPhone = firstContactPhoneEt.getText().toString();
		firstContactMail = firstContactMailEt.getText().toString();

		secondContactName = secondContactNameEt.getText().toString();
		secondContactPhone = secondContactPhoneEt.getText().toString();
		secondContactMail = secondContactMailEt.getText().toString();

		setSosInfo();
	}

	/**
	 * 上传紧急联系人信息
	 */
	private void setSosInfo() {
		SharedPreferences userSp = getSharedPreferences("user", MODE_PRIVATE);
		// userid is null when it was never stored, and uid then goes into the map as null.
		final String userId = userSp.getString("userid", null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("u_sos_email1", firstContactMail);
		map.put("u_sos_email2", secondContactMail);
		map.put("u_sos_name1", firstContactName);
		map.put("u_sos_name2", secondContactName);
		map.put("u_sos_phone1", firstContactPhone);
		map.put("u_sos_phone2", secondContactPhone);
		map.put("uid", userId);
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.SOS_SET_URL,
				map, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// errcode is compared as a string; a missing key gives an empty
							// string, which matches neither branch, so no message is shown.
							String code = jsonObject.optString("errcode");
							if ("0".equals(code)) {
								finish();
								Toast.makeText(SOSSeting.this,
										getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
							} else if ("200".equals(code)) {
								Toast.makeText(SOSSeting.this,
										getResources().getString(R.string.error_200), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A body that is not valid JSON is reported with the same message as a
							// transport failure.
							Toast.makeText(SOSSeting.this,
									getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(SOSSeting.this,
								getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 获取联系人信息
	 */
	private void getSosDatas() {
		SharedPreferences userSp = getSharedPreferences("user", MODE_PRIVATE);
		final String userId = userSp.getString("userid", null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", userId);
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.SOSINFO, map,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String code = jsonObject.optString("errcode");
							if ("0".equals(code)) {
								// getJSONObject throws when body is absent or not an object; the
								// catch below then leaves the fields as the layout set them.
								JSONObject body_obj = jsonObject
										.getJSONObject("body");
								// optString yields an empty string for a missing key, so a partial
								// body blanks the matching fields.
								String u_sos_email1 = body_obj
										.optString("u_sos_email1");
								String u_sos_email2 = body_obj
										.optString("u_sos_email2");
								String u_sos_phone1 = body_obj
										.optString("u_sos_phone1");
								String u_sos_phone2 = body_obj
										.optString("u_sos_phone2");
								String u_sos_name1 = body_obj
										.optString("u_sos_name1");
								String u_sos_name2 = body_obj
										.optString("u_sos_name2");

								firstContactMailEt.setText(u_sos_email1);
								firstContactPhoneEt.setText(u_sos_phone1);
								firstContactNameEt.setText(u_sos_name1);

								secondContactMailEt.setText(u_sos_email2);
								secondContactPhoneEt.setText(u_sos_phone2);
								secondContactNameEt.setText(u_sos_name2);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					// Without the stored contacts the form would overwrite them with blanks, so the
					// screen closes.
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(SOSSeting.this,
								getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						finish();
					}
				});
	}

	private Boolean nameRegx(String name) {
		// Whole-string match of 2 to 7 characters from the given Unicode range, or 3 to 10 ASCII
		// letters; "Alice" passes and "Al" does not.
		String regx = "(([\u4e00-\u9fa5]{2,7})|([a-zA-Z]{3,10}))";
		return Pattern.matches(regx, name);
	}

	private Boolean phoneRegx(String phone) {
		// Matches an 11-character number: a three-character prefix from the 13, 15 or 18 groups,
		// then eight digits; "13812345678" matches as 13[0-9] giving "138", then "12345678".
		String regx = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
		return Pattern.matches(regx, phone);
	}

	private Boolean emailRegx(String email) {
		String regx = "^([a-zA-Z0-9]*[-_]?[a-zA-Z0-9]+)*@([a-zA-Z0-9]*[-_]?[a-zA-Z0-9]+)+[\\.][A-Za-z]{2,3}([\\.][A-Za-z]{2})?$";
		return Pattern.matches(regx, email);
	}

}
