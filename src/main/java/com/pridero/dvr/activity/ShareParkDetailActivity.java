/*
 * Shows one parking-lot share: its banner image, a paged list of comments loaded from VIEWSHARE,
 * and a box that posts a new comment through ADDCOMMENT. Pull-to-refresh resets currentPage to 1
 * and rebuilds the list, while load-more raises currentPage and appends to the shared datas list
 * that the adapter reads. A successful post resets to page 1 and reloads, so the new comment
 * appears. The share popup is built in initView, but the button that opens it is hidden.
 */
package com.pridero.dvr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.ShareCommentAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.pulltorefresh.PullToRefreshLayout;
import com.pridero.dvr.util.EncoderData;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 描述：停车场分享评论界面
 */
public class ShareParkDetailActivity extends Activity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
	private PullToRefreshLayout refreshLayout;
	private TextView titleView;
	private View fenxiangBtn;
	private ListView fenxiangLv;
	private EditText inputText;
	private View mainView;
	private PopupWindow popupWindow;
	private ImageView bannerImage,backView;
	/**
	 * Both come from the launching Intent, and share_id is sent with every list and comment
	 * request.
	 */
	private String share_id, image_path;
	private Button startCommentBtn;
	private ShareCommentAdapter adapter;
	/**
	 * Comment rows, each map holding user_name, create_time, comment and u_avator. The adapter
	 * wraps this same list, so changes appear after notifyDataSetChanged or a new adapter.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	/**
	 * One-based page number, sent as p. A load-more raises it before its request, and a failed
	 * load-more lowers it again.
	 */
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fengxiang_detail);
		MyApplication.activityList.add(this);
		Intent intent = getIntent();
		share_id = intent.getStringExtra("share_id");
		image_path = intent.getStringExtra("image_path");
		initView();
		// The first load runs as a refresh, so it replaces the list and sets the adapter. It needs
		// initView to have set refreshLayout and fenxiangLv first.
		getDatas(refreshLayout, true);

		//分享功能取消掉
		fenxiangBtn.setVisibility(android.view.View.GONE);
		// The listener is still set, so making the button visible again would open the share
		// popup.
		fenxiangBtn.setOnClickListener(this);
		backView.setOnClickListener(this);
		startCommentBtn.setOnClickListener(this);
	}

	/**
	 * Looks up the views, starts loading the banner from image_path and builds the share popup.
	 * popupWindow must exist before onClick can show or dismiss it.
	 */
	private void initView() {
		mainView = findViewById(R.id.share_main);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.share_detail);
		fenxiangBtn = findViewById(R.id.ibtn_fenxiang);
		fenxiangLv = (ListView) findViewById(R.id.fengxiang_pinglun_lv);
		bannerImage = (ImageView) findViewById(R.id.fenxiang_detail_iv);
		backView = (ImageView) findViewById(R.id.ret);
		startCommentBtn = (Button) findViewById(R.id.share_comment_btn);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.sharedetail_refreshview);
		refreshLayout.setOnRefreshListener(this);
		inputText = (EditText) findViewById(R.id.pinglun_et);
		MyApplication.imageLoader.displayImage(image_path, bannerImage,
				MyApplication.options);
		initPopupWindow();
	}

	@SuppressLint("InflateParams")
	private void initPopupWindow() {
		// Inflated with no parent, so the popup takes its size from the constructor: full width
		// and content height.
		View view = getLayoutInflater().inflate(R.layout.share_popwindow, null);
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		RadioButton wechat = (RadioButton) view.findViewById(R.id.share_wechat);
		RadioButton friend = (RadioButton) view.findViewById(R.id.share_friends);
		RadioButton sina = (RadioButton) view.findViewById(R.id.share_sina);
		RadioButton qzone = (RadioButton) view.findViewById(R.id.share_qzone);
		Button cancle = (Button) view.findViewById(R.id.share_cancle);
		cancle.setOnClickListener(this);
		wechat.setOnClickListener(this);
		friend.setOnClickListener(this);
		sina.setOnClickListener(this);
		qzone.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Dispatches on view id for the back image, the share button, the comment button and the
		// popup's cancel button. Any other id is ignored.
		switch (view.getId()) {
		case R.id.ret:
			onBackPressed();
			break;
		case R.id.ibtn_fenxiang:
			popupWindow.setAnimationStyle(R.style.popupwindow_animation);
			popupWindow.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.share_comment_btn:
			startComment();
			break;
		case R.id.share_cancle:
			//取消
			popupWindow.dismiss();
			break;
		default:
			break;
		}
	}

	/* 开始评论 */
	private void startComment() {
		String comment = inputText.getText().toString();
		// A blank comment only shows a prompt toast, and nothing is sent.
		if (!EncoderData.isNotBlank(comment)) {
			Toast.makeText(this, getResources().getString(R.string.share_comment), Toast.LENGTH_SHORT).show();
		} else {
			// When Wi-Fi is off, user_ip is sent as an empty string. Otherwise it carries the
			// Wi-Fi address formatted by intToIp.
			WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
			String ipAddress = "";
			//检查wifi是否开启
			if (wifiManager.isWifiEnabled()) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				ipAddress = intToIp(wifiInfo.getIpAddress());
			}
			// The progress dialog is closed in both the success callback and the error callback.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.show();
			Map<String, String> params = new HashMap<String, String>();
			params.put("comment", comment);
			params.put("share_id", share_id);
			// uid and user_name come from the user preferences written at login, and they are null
			// when those keys are absent.
			params.put("uid", getSharedPreferences("user",MODE_PRIVATE).getString("userid",null));
			params.put("user_ip", ipAddress);
			params.put("user_name", getSharedPreferences("user", MODE_PRIVATE).getString("username", null));
			HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.ADDCOMMENT, params, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					// 返回输入评论信息
					try {
						dialog.dismiss();
						JSONObject jsonObject = new JSONObject(response);
						// optInt gives 0 when errcode is missing or not a number, and 0 takes the
						// success branch.
						int errCode = jsonObject.optInt("errcode");
						if (errCode == 0) {
							// On success the list goes back to page 1 and reloads as a refresh.
							// That reload also clears inputText.
							currentPage = 1;
							getDatas(refreshLayout, true);
						} else if (612 == errCode) {
							// The listed non-zero codes each show their own string resource. Any
							// other code changes nothing on screen.
							Toast.makeText(ShareParkDetailActivity.this, getResources().getString(R.string.error_612), Toast.LENGTH_SHORT).show();
						} else if (200 == errCode) {
							Toast.makeText(ShareParkDetailActivity.this, getResources().getString(R.string.error_200), Toast.LENGTH_SHORT).show();
						}else if (614 == errCode) {
							Toast.makeText(ShareParkDetailActivity.this, getResources().getString(R.string.error_614), Toast.LENGTH_SHORT).show();
						}else if (615 == errCode) {
							Toast.makeText(ShareParkDetailActivity.this, getResources().getString(R.string.error_615), Toast.LENGTH_SHORT).show();
						}else if (616 == errCode) {
							Toast.makeText(ShareParkDetailActivity.this, getResources().getString(R.string.error_616), Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					dialog.dismiss();
					Toast.makeText(ShareParkDetailActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	//将网络接口转换成ip。
	private String intToIp(int ipAdd) {
		// The lowest byte of the int becomes the first part of the address. For example,
		// 0x0101A8C0 gives 192.168.1.1. Masking each shifted value with 0xff also drops the sign
		// bits that >> copies in.
		return (ipAdd & 0xff) + "." + ((ipAdd >> 8) & 0xff) + "."
				+ ((ipAdd >> 16) & 0xff) + "." + (ipAdd >> 24 & 0xff);
	}

	/**
	 * Posts currentPage and share_id to VIEWSHARE. isRefresh decides whether the rows replace or
	 * extend datas, and whether refreshLayout gets refreshFinish or loadmoreFinish: 0 after a
	 * parsed reply, 1 after a network error.
	 */
	private void getDatas(final PullToRefreshLayout pullToRefreshLayout, final boolean isRefresh) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("p", currentPage + "");
		params.put("share_id", share_id);
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.VIEWSHARE, params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String errCode = jsonObject.optString("errcode");
							// The shown comments are cleared only once the refresh has its answer,
							// so the list never shows a cleared adapter it was not told of.
							if (isRefresh) {
								datas.clear();
							}
							// With a non-zero errcode no rows are added. A refresh has still
							// cleared the list, so it shows empty.
							if ("0".equals(errCode)) {
								JSONArray jsonArray = jsonObject.getJSONArray("body");
								for (int i = 0; i < jsonArray.length(); i++) {
									Map<String, String> map = new HashMap<String, String>();
									JSONObject object = jsonArray.optJSONObject(i);
									String user_name = object.optString("user_name");
									String create_time = object.optString("create_time");
									String comment = object.optString("comment");
									String u_avator = object.optString("u_avator");
									map.put("user_name", user_name);
									map.put("create_time", create_time);
									map.put("comment", comment);
									map.put("u_avator", u_avator);
									datas.add(map);
								}
							}
							if (isRefresh) {
								// A refresh builds a new adapter over datas instead of notifying
								// the old one.
								adapter = new ShareCommentAdapter(datas);
								fenxiangLv.setAdapter(adapter);
								refreshLayout.refreshFinish(0);
							} else {
								// After a first load that failed, the list gets its first adapter.
								if (adapter == null) {
									adapter = new ShareCommentAdapter(datas);
									fenxiangLv.setAdapter(adapter);
								}
								adapter.notifyDataSetChanged();
								refreshLayout.loadmoreFinish(0);
							}
							// Every parsed reply clears the comment box, including replies to
							// plain list loads.
							inputText.setText("");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The page that failed is asked for again by the next load more.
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
		// Starting over at page 1 lets getDatas replace the whole list.
		currentPage = 1;
		getDatas(pullToRefreshLayout, true);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The page is raised before the request, and the error path in getDatas lowers it again.
		currentPage ++;
		getDatas(pullToRefreshLayout, false);
	}

}
