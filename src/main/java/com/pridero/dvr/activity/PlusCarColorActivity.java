/*
 * Lets the user pick a car color from a list fetched from the server and hands the choice back to
 * the calling screen. onCreate registers the screen in MyApplication.activityList, builds the
 * views, posts the request and installs the item click listener. Each entry of the reply's "body"
 * array becomes a map holding its "code_desc" under "color". Tapping a row returns that value in
 * the "color" extra with result code Contact.ADD_COLOR_RESULT and finishes.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.PlusCarColorAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;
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

public class PlusCarColorActivity extends Activity implements View.OnClickListener{
	
	private ImageView ret;
	private TextView title;
	private Button btn_change;
	private ListView lv_plus_car_color;
	/**
	 * One map per color row, each with a single "color" key; the adapter and the click handler
	 * index it by the same position.
	 */
	private List<Map<String, String>> list;
	private PlusCarColorAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plus_car_color);
		// Registered in the app-wide list, presumably so every screen can be finished at once;
		// onDestroy removes it.
		MyApplication.activityList.add(this);
		initView();
		getData();
		initItemClick();
	}

	
	private void initView() {
		list = new ArrayList<Map<String,String>>();
		lv_plus_car_color = (ListView) findViewById(R.id.lv_plus_car_color);
		title = (TextView) findViewById(R.id.title);
		ret = (ImageView) findViewById(R.id.ret);
		btn_change = (Button) findViewById(R.id.btn_change);
		title.setText(getResources().getString(R.string.car_color));
		ret.setOnClickListener(this);
	}
	
	private void getData(){
		Map<String, String> map = new HashMap<String, String>();
		// Sends an empty parameter map; a failure leaves the list empty, a network failure with a
		// message.
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.CARCOLORURL, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					// getJSONArray throws a JSONException when "body" is missing, which the
					// catch below takes; the list then stays empty.
					JSONArray array = object.getJSONArray("body");
					// An empty array leaves the list empty and the adapter unset, so the ListView
					// has no rows and the click listener never reaches the adapter.
					for(int i = 0;i<array.length();i++){
						Map<String, String> colorMap = new HashMap<String, String>();
						JSONObject obj = array.getJSONObject(i);
						// optString gives an empty string when code_desc is absent, so such an
						// entry shows as a blank row.
						colorMap.put("color", obj.optString("code_desc"));
						list.add(colorMap);
						adapter = new PlusCarColorAdapter(list, getApplicationContext());
						lv_plus_car_color.setAdapter(adapter);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(PlusCarColorActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		});
	} 
	
	private void initItemClick() {
		lv_plus_car_color.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the chosen row; the screen closes right after, so the highlight is seen
				// only briefly.
				adapter.setSelectedPosition(position);
				btn_change.setVisibility(View.VISIBLE);
				adapter.notifyDataSetInvalidated();
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("color", list.get(position).get("color"));
				intent.putExtras(bundle);
				// The caller reads the color from the "color" extra when the result code is
				// Contact.ADD_COLOR_RESULT.
				setResult(Contact.ADD_COLOR_RESULT, intent);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Keeps the app-wide list from holding this screen after it is gone.
		MyApplication.activityList.remove(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ret:
			finish();
			break;

		default:
			break;
		}
	}
	
}
