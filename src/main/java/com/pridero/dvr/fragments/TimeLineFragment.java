/*
 * Shows a car's album timeline as an expandable list, with one group per day and one child per
 * album entry, for the car id stored on the device. When created with type "xiangce" it loads page
 * 1 from the album list service if the network was available at creation, and otherwise rebuilds
 * the list from a cached copy of the last successful first-page answer. Pull to refresh resets to
 * page 1 and replaces the lists, while load more asks for the next page and appends to them. The
 * adapter reads group and childs, which share their indexes, and child clicks look entries up in
 * them.
 */
package com.pridero.dvr.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.activity.ScanPhotoActivity;
import com.pridero.dvr.adapter.StatusExpandAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.pulltorefresh.PullToRefreshLayout;
import com.pridero.dvr.util.DisPlayUtils;
import com.pridero.dvr.util.FileUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册fragment
 */
public class TimeLineFragment extends Fragment implements ExpandableListView.OnChildClickListener,
		PullToRefreshLayout.OnRefreshListener {

	/**
	 * Public tag string; nothing in this class reads it.
	 */
	public final static String TAG = "timelinefragment";

	private String type;// 区分是相册and视频

	private StatusExpandAdapter statusAdapter;
	private ExpandableListView expandList;// 项目详情二级滚动列表
	private PullToRefreshLayout refreshLayout;// 下拉刷新加载更多
	/**
	 * One list per day, at the same index as that day's label in group; each map holds album_id,
	 * create_time, pic_num and image_path.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> childs;
	/**
	 * Day labels built by formatTime. An adapter built from group and childs sees these same two
	 * lists, so they are cleared and refilled rather than replaced.
	 */
	private ArrayList<String> group;
	private String carId;
	private String fileName;
	private DateFormat dateFormat;
	/**
	 * 1-based page number sent as "p": onRefresh resets it to 1, onLoadMore raises it, and
	 * loadFailed takes back a failed raise.
	 */
	private int currentPage = 1;

	/**
	 * Sampled once in onCreate; refresh and load more decide on this value and do not check the
	 * network again.
	 */
	private boolean isNetConnecting;// 网络是否可用

	public TimeLineFragment() {

	}

	public TimeLineFragment(String type) {
		this.type = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The car id is read before any request, because getDatas sends it as car_tach_id.
		carId = FileUtils.getCarTachId(getActivity());
		childs = new ArrayList<ArrayList<HashMap<String, String>>>();
		group = new ArrayList<String>();

		isNetConnecting = DisPlayUtils.isNetworkAvailable(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.time_line, container, false);
		initView(view);

		// Only the album type sets fileName and loads anything, so the cache helpers rely on this
		// branch having run.
		if ("xiangce".equals(type)) {
			fileName = getActivity().getExternalCacheDir() + File.separator
					+ "albumlist";
			if (isNetConnecting)
				getDatas(refreshLayout, true);
			else
				getDatasFromCache();
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 从第一页重新加载数据
	 */
	public void onDataChange() {
		currentPage = 1;
		// Goes to the network without looking at isNetConnecting, unlike onRefresh.
		getDatas(refreshLayout, true);
	}

	public String getType() {
		return type;
	}

	/**
	 * 联网获取时光轴的数据
	 * 
	 * @param view
	 *            下拉刷新控件
	 * @param isRefresh
	 *            是刷新还是加载更多
	 */
	private void getDatas(final PullToRefreshLayout view,
			final boolean isRefresh) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("car_tach_id", carId);
		// For example, after two successful load mores this sends p = 3.
		map.put("p", currentPage + "");

		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.ABLUMLIST, map,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// An answer that comes after the screen was closed or rotated is dropped.
						if (!isAdded()) {
							// The fragment is checked before any view or the activity is touched.
							return;
						}
						try {
							JSONObject obj = new JSONObject(response);
							String code = obj.optString("errcode");
							// Only a successful answer replaces the cache and the lists.
							if (isRefresh && "0".equals(code)) {
								writeToFile(response);
								childs.clear();
								group.clear();
							}

							if ("0".equals(code)) {
								JSONArray array = obj.optJSONArray("body");
								// Appends to group and childs; on a refresh they were emptied just
								// above, while on load more the new days follow the existing ones.
								parseAlbumJson(array);

								if (isRefresh) {

									// A refresh builds a new adapter on the same lists, while load
									// more only notifies the one built by an earlier refresh.
									statusAdapter = new StatusExpandAdapter(
											getActivity(), group, childs, type);
									expandList.setAdapter(statusAdapter);

									refreshLayout.refreshFinish(0);

								} else {

									statusAdapter.notifyDataSetChanged();

									refreshLayout.loadmoreFinish(0);
								}

								// Every group is expanded so all days show their entries at once;
								// with the group click handler in initView they stay open.
								for (int i = 0; i < group.size(); i++) {
									expandList.expandGroup(i);
								}
							} else {
								loadFailed(isRefresh);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed answer, such as an item without a "data" array, ends up
							// here and is treated like a network error.
							loadFailed(isRefresh);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						loadFailed(isRefresh);
					}
				});

	}

	/**
	 * A failed refresh or load more: the header or footer closes showing the failure, and a
	 * failed load more gives its page back.
	 */
	private void loadFailed(boolean isRefresh) {
		if (isRefresh) {
			refreshLayout.refreshFinish(1);
		} else {
			// For example, if loading page 3 fails, currentPage goes back to 2, so the next load
			// more asks for page 3 again.
			currentPage--;
			refreshLayout.loadmoreFinish(1);
		}
	}

	private void parseAlbumJson(JSONArray array) throws JSONException {

		for (int j = 0; j < array.length(); j++) {

			ArrayList<HashMap<String, String>> child = new ArrayList<HashMap<String, String>>();
			// 从主json中解析body数据
			JSONObject body_obj = array.getJSONObject(j);
			// The server gives seconds and Date needs milliseconds; for example, 86400 becomes
			// 86,400,000 ms.
			long time = body_obj.optLong("time") * 1000;
			group.add(formatTime(time));

			// 从键值为body的数组中取得data数据
			JSONArray data_array = body_obj.getJSONArray("data");
			// Each entry's time is shown only as hour:minute, because its day is already the group
			// label.
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			for (int i = 0; i < data_array.length(); i++) {
				HashMap<String, String> dataMap = new HashMap<String, String>();
				// 解析data数组中的每个对象
				JSONObject data_obj = data_array.optJSONObject(i);
				String album_id = data_obj.optString("album_id");
				long create_time = data_obj.optLong("time") * 1000;

				String pic_num = data_obj.optString("pic_num");
				String image_path = data_obj.optString("image_path");

				dataMap.put("album_id", album_id);
				dataMap.put("create_time", format.format(new Date(create_time)));
				dataMap.put("pic_num", pic_num);
				dataMap.put("image_path", image_path);

				child.add(dataMap);
			}
			childs.add(child);
		}

	}

	private String formatTime(long time) {

		// Uses the device's date format, so the label follows the user's locale settings.
		dateFormat = android.text.format.DateFormat
				.getDateFormat(getActivity());
		Date date = new Date(time);
		String day = dateFormat.format(date);
		// 时间转换：getDay()从0(周日)开始，Calendar常量从1开始
		int week = date.getDay() + 1;
		// When the fragment is detached, resources are not read and the label is only the date,
		// with no weekday.
		if (isAdded())
			switch (week) {
			case Calendar.SUNDAY:
				day += " " + getResources().getString(R.string.sunday);
				break;
			case Calendar.MONDAY:
				day += " " + getResources().getString(R.string.monday);
				break;
			case Calendar.TUESDAY:
				day += " " + getResources().getString(R.string.tuesday);
				break;
			case Calendar.WEDNESDAY:
				day += " " + getResources().getString(R.string.wednesday);
				break;
			case Calendar.THURSDAY:
				day += " " + getResources().getString(R.string.thursday);
				break;
			case Calendar.FRIDAY:
				day += " " + getResources().getString(R.string.Friday);
				break;
			case Calendar.SATURDAY:
				day += " " + getResources().getString(R.string.saturday);
				break;

			default:
				day += " " + getResources().getString(R.string.sunday);
				break;
			}

		return day;
	}

	/**
	 * 向缓存目录的文件中写入数据
	 * 
	 * @param datas
	 */
	private void writeToFile(String datas) {
		try {
			// The second argument false overwrites the file, so it holds just the newest
			// first-page answer; load-more pages never reach it because only refreshes call this.
			FileWriter fw = new FileWriter(fileName, false);
			fw.write(datas);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从缓存目录下获取缓存文件的数据，然后展示出来
	 */
	private void getDatasFromCache() {

		StringBuffer sb = new StringBuffer();
		String line = null;
		try {
			FileReader fr = new FileReader(fileName);
			BufferedReader br = new BufferedReader(fr);
			// Lines are joined without newlines, which leaves the JSON text readable.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// With no cache file the buffer stays empty, the JSON parse below throws, and the list
		// stays empty.
		String response = sb.toString();
		try {
			JSONObject obj = new JSONObject(response);
			String code = obj.optString("errcode");
			if ("0".equals(code)) {
				JSONArray array = obj.optJSONArray("body");
				if ("xiangce".equals(type)) {
					parseAlbumJson(array);
				}
				statusAdapter = new StatusExpandAdapter(getActivity(), group,
						childs, type);
				expandList.setAdapter(statusAdapter);
			}

			for (int i = 0; i < group.size(); i++) {
				expandList.expandGroup(i);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 控件的初始化
	 * 
	 * @param view
	 */
	private void initView(View view) {

		refreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.time_refreshview);
		// This fragment receives both onRefresh and onLoadMore from the layout.
		refreshLayout.setOnRefreshListener(this);

		expandList = (ExpandableListView) view
				.findViewById(R.id.time_line_expandlist);
		// Removing the indicator hides the expand and collapse arrow next to each day.
		expandList.setGroupIndicator(null);

		expandList.setOnChildClickListener(this);
		// 点击不收缩回去
		expandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, so ExpandableListView never toggles the
				// group.
				return true;
			}
		});
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		Intent intent = new Intent();
		// groupPosition indexes childs directly, because groups and their child lists share
		// indexes.
		ArrayList<HashMap<String, String>> list = childs.get(groupPosition);

		if ("xiangce".equals(type)) {
			// 相册页面的子项点击
			String album_id = list.get(childPosition).get("album_id");

			intent.putExtra("album_id", album_id);
			intent.setClass(getActivity(), ScanPhotoActivity.class);
			startActivity(intent);
		}

		// Returning true marks the click as handled for every type, even one that starts nothing.
		return true;
	}

	@Override
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {

		if (isNetConnecting) {
			currentPage = 1;
			if ("xiangce".equals(type)) {
				getDatas(pullToRefreshLayout, true);
			}
		} else {
			// Offline, the header closes and the network_error toast appears after 1500 ms on the
			// looper of the thread that called onRefresh; no request is sent.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					pullToRefreshLayout.refreshFinish(0);
					Toast.makeText(
							getActivity(),
							getActivity().getResources().getString(
									R.string.network_error), Toast.LENGTH_SHORT)
							.show();
				}
			}.sendEmptyMessageDelayed(0, 1500);
		}

	}

	@Override
	public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {

		if (isNetConnecting) {
			// The page is raised before the request, and loadFailed lowers it again if the request
			// fails.
			currentPage++;
			if ("xiangce".equals(type)) {
				getDatas(pullToRefreshLayout, false);
			}
		} else {
			// Offline, the page is left unchanged, and the footer closes after the same 1500 ms
			// delay used by onRefresh.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Toast.makeText(
							getActivity(),
							getActivity().getResources().getString(
									R.string.network_error), Toast.LENGTH_SHORT)
							.show();
					pullToRefreshLayout.loadmoreFinish(0);
				}
			}.sendEmptyMessageDelayed(0, 1500);
		}

	}
}
