/*
 * Every screen shown registers itself in MyApplication.activityList so that a logout can close
 * them all. The back icon goes back, the feedback row opens YijianFankuiActivity, and the exit
 * button opens a centred confirm dialog: cancel only closes it, while sure closes it and then runs
 * exitLogin.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.view.MyDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置: feedback and log out.
 */
public class SettingActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This lets the loop at the end of exitLogin finish this screen along with every other
		// registered one.
		MyApplication.activityList.add(this);
		setContentView(R.layout.activity_setting);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.action_settings));
		ImageView backView = (ImageView) findViewById(R.id.ret);
		backView.setOnClickListener(this);
		findViewById(R.id.yijianfankui_container).setOnClickListener(this);
		findViewById(R.id.setting_exist_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ret:
			onBackPressed();
			break;
		case R.id.yijianfankui_container://意见反馈
			startActivity(new Intent(this, YijianFankuiActivity.class));
			break;
		case R.id.setting_exist_btn://退出登录
			// The dialog is built anew on each tap of the exit button, with the confirm text set
			// in place of the layout's own.
			final MyDialog dialog = new MyDialog(this, R.style.add_dialog);
			dialog.setContentView(R.layout.dialog_layout);
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.CENTER);
			Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_cancel);
			Button sureBtn = (Button) dialog.findViewById(R.id.dialog_sure);
			TextView contentView = (TextView) dialog.findViewById(R.id.textView1);
			contentView.setText(getResources().getString(R.string.confirm_to_exit));
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			sureBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					exitLogin();
				}
			});
			dialogWindow.setAttributes(lp);
			dialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Tells the server, ends the chat login, clears the saved user and selected car and goes back to the login
	 * screen without waiting for the server's answer.
	 */
	private void exitLogin() {
		Map<String, String> map = new HashMap<String, String>();
		// The user id is read before the preferences are cleared below, so the server is told
		// which user is leaving.
		map.put("uid", getSharedPreferences("user", Context.MODE_PRIVATE).getString("userid", null));
		// Both listeners are empty, so the answer or error is ignored and the steps below run at
		// once while the request is still queued.
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.EXITLOGIN, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		EMChatManager.getInstance().logout();
		// commit writes synchronously, so the cleared user is stored before the login screen
		// starts.
		getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
		Contact.SELECTCAR = null;
		// The login screen is started first, and then the loop finishes every registered screen,
		// this one included.
		startActivity(new Intent(this, LoginActivity.class));
		for (int i = 0; i < MyApplication.activityList.size(); i++) {
			// Null entries are skipped. finish only schedules the close, so the entries stay in
			// place while the index walks the list.
			if (MyApplication.activityList.get(i) != null) {
				MyApplication.activityList.get(i).finish();
			}
		}
	}
}
