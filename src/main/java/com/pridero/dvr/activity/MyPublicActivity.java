/*
 * Lists the logged-in user's own posts, grouped under a day key, and shows a count of unread
 * items. getDatas posts the stored "userid" and page 1 to HttpUrls.MYPUBLIC. On errcode "0" it
 * fills the parallel lists days and lists plus noReadLists, then sets the unread badge and builds
 * a MyPublicAdapter over lists and days. The back image calls onBackPressed.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.MyPublicAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPublicActivity extends Activity implements OnClickListener {

	private ListView listView;

	/**
	 * Sent as the "p" page parameter; it is never changed here, so only page 1 is requested.
	 */
	private int currentPager = 1;

	private MyPublicAdapter adapter;

	private ImageView backView;

	/**
	 * lists and days run in parallel: lists.get(i) holds the posts grouped under days.get(i).
	 */
	private ArrayList<List<Map<String, String>>> lists;
	private List<Map<String, String>> datas;
	private List<String> days;
	private TextView msgCount;
	private ImageButton msgButton;
	/**
	 * Collects unread entries from the response; it is not handed to the adapter.
	 */
	private List<Map<String, String>> noReadLists = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_publics);
		MyApplication.activityList.add(this);
		lists = new ArrayList<List<Map<String, String>>>();
		days = new ArrayList<String>();
		// getDatas can run before initView because the Volley reply is delivered later through the
		// main thread, after the view fields are set.
		getDatas();
		initView();

	}

	private void initView() {
		msgCount = (TextView) findViewById(R.id.message_count);
		msgButton = (ImageButton) findViewById(R.id.ibtn_tianjia);
		msgButton.setImageResource(R.drawable.msg_count_select);
		msgButton.setOnClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.mypublic));
		listView = (ListView) findViewById(R.id.my_public_list);
		backView = (ImageView) findViewById(R.id.ret);
		backView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ret:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	public void getDatas() {
		SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		// Reads the id stored by LoginActivity.saveUser; it is null when no login has been saved.
		String id = preferences.getString("userid", null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", id);
		// The page number goes to the server as a string, "1".
		map.put("p", currentPager + "");
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.MYPUBLIC, map,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							String code = obj.optString("errcode");
							JSONObject body_obj;
							// optString turns a numeric 0 into "0" too, so both JSON forms of the
							// code pass this test.
							if ("0".equals(code)) {
								body_obj = obj.optJSONObject("body");
								JSONArray list_array = body_obj
										.optJSONArray("list");
								for (int i = 0; i < list_array.length(); i++) {
									JSONObject array_obj = list_array
											.getJSONObject(i);
									String key = array_obj.optString("key");
									days.add(key);
									JSONArray data_array = array_obj
											.optJSONArray("data");
									// A fresh list for each day, so posts don't spill into the
									// next group.
									datas = new ArrayList<Map<String, String>>();
									for (int j = 0; j < data_array.length(); j++) {
										// This map shadows the request map of the enclosing
										// method.
										Map<String, String> map = new HashMap<String, String>();
										JSONObject data_obj = data_array
												.optJSONObject(j);
										String content = data_obj
												.optString("content");
										String create_time = data_obj
												.optString("create_time");
										String image_path = data_obj
												.optString("image_path");
										String share_id = data_obj
												.optString("share_id");
										String car_name = data_obj
												.optString("car_name");
										String username = data_obj
												.optString("username");
										map.put("content", content);
										map.put("create_time", create_time);
										map.put("image_path", image_path);
										map.put("share_id", share_id);
										map.put("username", username);
										map.put("car_name", car_name);
										datas.add(map);
									}
									lists.add(datas);
								}
								JSONObject data_obj = body_obj
										.optJSONObject("data");
								String no_read_num = data_obj
										.optString("no_read_num");
								// Only the exact text "0" hides the badge; a missing count ("")
								// shows it with empty text.
								if ("0".equals(no_read_num)) {
									msgCount.setVisibility(View.GONE);
								} else {
									msgCount.setVisibility(View.VISIBLE);
									msgCount.setText(no_read_num);
									JSONArray noreadArray = data_obj
											.optJSONArray("no_read_list");
									for (int k = 0; k < noreadArray.length(); k++) {
										Map<String, String> noReadMap = new HashMap<String, String>();
										// body_obj is reused for each unread item and no longer
										// refers to the response body after this line.
										body_obj= noreadArray.optJSONObject(k);
										String commont = body_obj
												.optString("commont");
										String create_time = body_obj
												.optString("create_time");
										String image_path = body_obj
												.optString("image_path");
										String share_id = body_obj
												.optString("share_id");
										String u_avator = body_obj
												.optString("u_avator");
										String user_name = body_obj
												.optString("user_name");
										noReadMap.put("commont", commont);
										noReadMap.put("create_time",
												create_time);
										noReadMap.put("image_path", image_path);
										noReadMap.put("share_id", share_id);
										noReadMap.put("u_avator", u_avator);
										noReadMap.put("user_name", user_name);
										noReadLists.add(noReadMap);
									}
								}
							}
							// The adapter is rebuilt even when errcode isn't "0"; on a first load
							// it then shows the empty lists.
							adapter = new MyPublicAdapter(lists, days,
									"mypublic", MyPublicActivity.this);
							listView.setAdapter(adapter);
						} catch (JSONException e) {
							// Parse errors are only logged, and no adapter is set.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(MyPublicActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				});
	}
}
