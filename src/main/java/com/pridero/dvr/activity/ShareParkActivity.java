/*
 * Shows a paged list of shares fetched from the server, with the first share of a refreshed page
 * shown as a banner above the list. getData posts the page number and the stored user id. On
 * refresh it puts the first item in the banner and replaces the list with the rest; on load more
 * it appends the whole page. The banner's details are kept in fields and sent to
 * ShareParkDetailActivity on a banner tap. currentPage is shared: onRefresh resets it to 1 and
 * onLoadMore advances it before the request; a load more that fails takes it back.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.FengxiangAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.pulltorefresh.PullToRefreshLayout;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 玩车分享圈
 *
 */
public class ShareParkActivity extends Activity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
	private TextView titleView;
	private ImageView backView;
	private ListView lv;
	private FengxiangAdapter adapter;
	private ImageView coverImage;
	private View fengxiangDetail;
	/**
	 * create_time, username, car_name, image_path and share_id hold the first item of the last
	 * refreshed page, the share the banner shows, for use by the banner click.
	 */
	private String create_time;
	private String username;
	private String car_name;
	private String image_path;
	private String share_id;
	/**
	 * datas holds one parsed page and is cleared on every response; listData is what the adapter
	 * shows and keeps the pages added by load more.
	 */
	private List<Map<String, String>> datas;
	private List<Map<String, String>> listData = new ArrayList<>();
	private int currentPage = 1;
	private PullToRefreshLayout refreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fenxiang);
		MyApplication.activityList.add(this);
		datas = new ArrayList<>();
		initView();
		// initView must run first so that refreshLayout is set before it is passed here.
		getData(refreshLayout, true);
		fengxiangDetail.setOnClickListener(this);
	}

	private void initView() {
		lv = (ListView) findViewById(R.id.fengxiang_lv);
		fengxiangDetail = findViewById(R.id.fenxiang_banner_rl);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.share_park));
		backView = (ImageView) findViewById(R.id.ret);
		backView.setOnClickListener(this);
		coverImage = (ImageView) findViewById(R.id.share_cover_image);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {

			case R.id.ret:
				onBackPressed();
				break;

			case R.id.fenxiang_banner_rl:
				// Opens the detail screen for the banner's share; before the first response, these
				// extras are null.
				intent.putExtra("share_id", share_id);
				intent.putExtra("image_path", image_path);
				intent.putExtra("create_time", create_time);
				intent.putExtra("username", username);
				intent.putExtra("car_name", car_name);
				intent.setClass(this, ShareParkDetailActivity.class);
				startActivity(intent);
				break;
		}

	}

	private void getData(final PullToRefreshLayout pullToRefreshLayout, final boolean isrefresh) {
		// The user id comes from the "user" preferences; if none is stored, uid is put into the
		// map as null.
		SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
		String id = sp.getString("userid", null);
		Map<String, String> map = new HashMap<>();
		map.put("p", currentPage + "");
		map.put("position", "1");
		map.put("uid", id);
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.SHARELIST, map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// Cleared first so each response parses into an empty list.
					datas.clear();
					JSONObject obj = new JSONObject(response);
					String code = obj.optString("errcode");
					if ("0".equals(code)) {
						// body must be an object holding a data2 array; an empty or missing array
						// changes neither the banner nor the list.
						JSONArray array = obj.optJSONObject("body").optJSONArray("data2");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject array_obj = array.getJSONObject(i);
								Map<String, String> map = new HashMap<>();
								map.put("share_id", array_obj.optString("share_id"));
								map.put("uid", array_obj.optString("uid"));
								map.put("image_path", array_obj.optString("image_path"));
								map.put("content", array_obj.optString("content"));
								map.put("create_time", array_obj.optString("create_time"));
								map.put("car_tach_id", array_obj.optString("car_tach_id"));
								map.put("username", array_obj.optString("username"));
								map.put("car_name", array_obj.optString("car_name"));
								datas.add(map);
							}
							// On refresh, the first item becomes the cover and is removed, so a
							// page of 10 gives a banner plus 9 rows, and a new adapter is built
							// over listData. The banner fields are taken from that same item.
							if (isrefresh) {
								share_id = datas.get(0).get("share_id");
								image_path = datas.get(0).get("image_path");
								create_time = datas.get(0).get("create_time");
								username  = datas.get(0).get("username");
								car_name = datas.get(0).get("car_name");
								MyApplication.imageLoader.displayImage(datas.get(0).get("image_path"), coverImage, MyApplication.options);
								datas.remove(0);
								listData.clear();
								listData.addAll(datas);
								adapter = new FengxiangAdapter(ShareParkActivity.this, listData);
								lv.setAdapter(adapter);
								pullToRefreshLayout.refreshFinish(0);
							} else {
								// On load more, every item, the first included, is appended and
								// the adapter from the earlier refresh is notified; without one,
								// after a refresh that failed, the list gets its first adapter.
								listData.addAll(datas);
								if (adapter == null) {
									adapter = new FengxiangAdapter(ShareParkActivity.this, listData);
									lv.setAdapter(adapter);
								}
								adapter.notifyDataSetChanged();
							}
						} else if (isrefresh) {
							pullToRefreshLayout.refreshFinish(0);
						}
						// Runs whenever errcode is "0", after a refresh as well as after load
						// more.
						pullToRefreshLayout.loadmoreFinish(0);
					} else {
						loadFailed(pullToRefreshLayout, isrefresh);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loadFailed(pullToRefreshLayout, isrefresh);
			}
		});
	}

	/**
	 * A failed refresh or load more: the header or footer closes showing the failure, and the
	 * page that failed is asked for again by the next load more.
	 */
	private void loadFailed(PullToRefreshLayout pullToRefreshLayout, boolean isrefresh) {
		if (isrefresh) {
			pullToRefreshLayout.refreshFinish(1);
		} else {
			currentPage--;
			pullToRefreshLayout.loadmoreFinish(1);
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Back to the first page; a refresh rebuilds the list from it.
		currentPage = 1;
		getData(pullToRefreshLayout, true);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The page number advances before the request, so from page 1 the next call asks for page
		// 2.
		currentPage++;
		getData(pullToRefreshLayout, false);
	}
}
