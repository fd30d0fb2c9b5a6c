/*
 * Shows a car's alarm messages as a list grouped by day, loaded page by page from the server with
 * pull-to-refresh and load-more. onCreate reads the type argument and locates the per-car
 * preference file through the selected car id. onCreateView wires up the refresh layout and starts
 * the first refresh. getDatas builds the request from type, currentPage and the stored tach id,
 * and its listener appends day labels to days and per-day message lists to datas in step.
 * onRefresh resets the page and replaces the list, while onLoadMore advances the page and appends
 * to it.
 */
package com.pridero.dvr.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.MyPublicAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.pulltorefresh.PullToRefreshLayout;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报警字段
 * 
 */
public class AnFangFragment extends Fragment implements PullToRefreshLayout.OnRefreshListener {
	/**
	 * Selects the mtype filter in getDatas: 0 asks for all kinds, 1 to 4 ask for one alarm kind,
	 * and any other value sends no mtype at all.
	 */
	private int type;  //所有类型
	private ListView listView;
	private SharedPreferences preferences;
	private PullToRefreshLayout refreshLayout;
	
	private List<String> days; //存放日期
	/**
	 * Parallel to days: datas.get(k) holds the messages for the label days.get(k), and the adapter
	 * receives both lists, so they must grow and shrink together.
	 */
	private List<List<Map<String, String>>> datas = new ArrayList<List<Map<String, String>>>();  //存放每一天的数据
	/**
	 * Only a scratch reference for the day being parsed; each finished list is added to datas.
	 */
	private List<Map<String, String>> data; //存放每一天数据的list
	private MyPublicAdapter adapter;
	/**
	 * Pages are 1-based. onLoadMore increments the page before the request, and a network error
	 * decrements it again.
	 */
	private int currentPage = 1;
	
	public void onCreate(Bundle savedInstanceState) {
		// The fragment must be created with an arguments Bundle holding "type", or this line
		// fails.
		type = getArguments().getInt("type");
		super.onCreate(savedInstanceState);
		// Two-step lookup: the shared "user" file gives the selected car id, and that id is the
		// name of the file holding this car's settings and tach id.
		String tachkey = getActivity().getSharedPreferences(Contact.USER, Context.MODE_PRIVATE).getString(Contact.SELECTCARID, null);
		preferences = getActivity().getSharedPreferences(tachkey, Context.MODE_PRIVATE);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.my_publics, container, false);
		View headView = v.findViewById(R.id.my_public_title);
		headView.setVisibility(View.GONE);
		refreshLayout = (PullToRefreshLayout) v.findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);
		listView = (ListView) v.findViewById(R.id.my_public_list);
		// Created before getDatas so the response listener has a list to clear and fill.
		days = new ArrayList<>();
		getDatas(refreshLayout, true);
		return v;
	}

	private void getDatas(final PullToRefreshLayout refreshLayout, final boolean isRefresh) {
		//从服务器获取当前车所有的报警消息
		Map<String, String> map = new HashMap<String, String>();
		// Example: type 1 with ANFSTOP unset or true sends mtype "1", while ANFSTOP false sends
		// "5" instead; cases 2 to 4 follow the same pattern with their own switches.
		switch (type) {
		case 0:
			map.put("mtype", "");
			break;
		case 1:
			if (preferences.getBoolean(Contact.ANFSTOP, true)) {
				map.put("mtype", "1");
			} else {
				map.put("mtype", "5");
			}
			break;
		case 2:
			if (preferences.getBoolean(Contact.ANFSHAKE, true)) {
				map.put("mtype", "2");
			} else {
				map.put("mtype", "5");
			}
			break;
		case 3:
			if (preferences.getBoolean(Contact.ANFBRAKE, true)) {
				map.put("mtype", "3");
			} else {
				map.put("mtype", "5");
			}
			break;
		case 4:
			if (preferences.getBoolean(Contact.ANFTMP, true)) {
				map.put("mtype", "4");
			} else {
				map.put("mtype", "5");
			}
			break;
		default:
			break;
		}
		// The page travels as a string, so page 3 is sent as "3".
		map.put("p", currentPage+"");
		map.put("car_tach_id", preferences.getString(Contact.TACHID, null));
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.SAFEMSG, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Clearing happens when the response arrives, not when the request is sent, so the
				// old list stays visible until new data replaces it.
				if (isRefresh) {
					datas.clear();
					days.clear();
				}
				try {
					JSONObject obj = new JSONObject(response);
					String code = obj.optString("errcode");
					if ("0".equals(code)) {
						SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
						SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
						JSONArray body_array = obj.optJSONArray("body");
						for (int i = 0; i < body_array.length(); i++) {
							JSONObject array_obj = body_array.optJSONObject(i);
							// The server gives times in seconds and Date needs milliseconds, so a
							// value of 90 becomes 90000. The label is then formatted in the
							// device's default time zone.
							long time = array_obj.optLong("time") * 1000;
							days.add(dayFormat.format(new Date(time)));
							JSONArray data_array = array_obj.optJSONArray("data");
							data = new ArrayList<Map<String,String>>();
							for (int j = 0; j < data_array.length(); j++) {
								Map<String, String> message = new HashMap<String, String>();
								// Unlike the opt calls, getJSONObject throws JSONException when an
								// element is not an object, which sends control to the catch
								// below.
								JSONObject data_obj = data_array.getJSONObject(j);
								long messageTime = data_obj.optLong("time") * 1000;
								message.put("content", data_obj.optString("content"));
								message.put("create_time", timeFormat.format(new Date(messageTime)));
								data.add(message);
							}
							datas.add(data);
						}
					} 
					// A refresh builds a new adapter over datas and days. Load-more notifies the
					// existing adapter, or builds it when no refresh has completed. This branch
					// also runs when errcode is not "0", which leaves a refresh showing an empty
					// list.
					if (isRefresh) {  //刷新时		
						adapter = new MyPublicAdapter(datas, days, "anfang", AnFangFragment.this.getActivity());
						listView.setAdapter(adapter);
						refreshLayout.refreshFinish(0);
					} else {
						// The adapter can still be null here if the first refresh never got a
						// response, because only the success path builds it.
						if (adapter == null) {
							adapter = new MyPublicAdapter(datas, days, "anfang", AnFangFragment.this.getActivity());
							listView.setAdapter(adapter);
						}
						adapter.notifyDataSetChanged();
						refreshLayout.loadmoreFinish(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure finishes the pull with code 1, the same failure code the
					// network error path uses.
					if (isRefresh) {
						refreshLayout.refreshFinish(1);
					} else {
						refreshLayout.loadmoreFinish(1);
					}
				}
			}
		}, new Response.ErrorListener() {

			// A network error finishes the pull as failed; a failed load more gives its page back,
			// so the next one asks for it again.
			@Override
			public void onErrorResponse(VolleyError error) {
				if (isRefresh) {
					refreshLayout.refreshFinish(1);
				} else {
					currentPage--;
					refreshLayout.loadmoreFinish(1);
				}
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// A refresh always restarts from the first page, whatever was loaded before.
		currentPage = 1;
		getDatas(pullToRefreshLayout, true);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Advanced before the request so it asks for the next page; the error listener moves it
		// back if the request fails.
		currentPage++;
		getDatas(pullToRefreshLayout, false);
	}
	
}
