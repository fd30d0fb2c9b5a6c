/*
 * Feedback screen: the typed text and the saved user id are posted to the ADDMESSAGE endpoint
 * through the shared Volley queue. A successful response shows a thank-you toast and closes the
 * screen. The activity also adds itself to MyApplication.activityList when created.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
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

/**
 * 意见反馈
 * 
 */
public class YijianFankuiActivity extends Activity implements View.OnClickListener{
	private EditText yijianEt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in the application-wide activity list as soon as it is created, before the
		// layout is set.
		MyApplication.activityList.add(this);
		setContentView(R.layout.yijianfankui);
		initView();
	}
	
	private void initView(){
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.advise));
		ImageView backView = (ImageView) findViewById(R.id.ret);
		backView.setOnClickListener(this);
		yijianEt = (EditText) findViewById(R.id.yijian_et);
		Button sureBtn = (Button) findViewById(R.id.yijian_sure_btn);
		sureBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yijian_sure_btn:
			String content = yijianEt.getText().toString();
			// The user id comes from the private "user" preferences; if no "userid" was saved, the
			// value put under "uid" is null.
			SharedPreferences preferences = getSharedPreferences("user",Activity.MODE_PRIVATE);
			String id = preferences.getString("userid", null);
			Map<String, String> map = new HashMap<String, String>();
			map.put("message", content);
			map.put("uid", id);
			// The request runs asynchronously, so the screen only closes once the server has
			// answered with success.
			HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.ADDMESSAGE,map,new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Toast.makeText(YijianFankuiActivity.this, getResources().getString(R.string.thanks), Toast.LENGTH_SHORT).show();
					YijianFankuiActivity.this.finish();
				}
			}, new Response.ErrorListener() {
				// Errors show the network error toast; the screen stays open with the text kept so
				// the user can press again.
				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(YijianFankuiActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			});
			break;

		case R.id.ret:
			onBackPressed();
			break;
		default:
			break;
		}
		
	}
}
