/*
 * Shows the signed-in user's profile and car list, and routes taps to the screens that edit them.
 * onCreate reads the user's details from the "user" preferences and posts the uid to the car-list
 * endpoint. Each returned car is written to its own "car"+id preferences file and given an
 * inflated row with a checkbox. One checked row marks the current car in Contact.SELECTCAR, which
 * onDestroy saves back as "selectcarid". onResume redraws name, age, signature and avatar.
 * Sub-screens are started for a result, and returned phone or mail values update the matching
 * text.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.util.DisPlayUtils;
import com.pridero.dvr.util.FileUtils;
import com.pridero.dvr.util.UserUtils;
import com.pridero.dvr.util.WifiConnect;
import com.pridero.dvr.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 */
public class PersonalCenterActivity extends Activity implements
		View.OnClickListener {

	private TextView tv_personal_center_name, tv_personal_center_old,
			tv_personal_center_signature, tv_personal_center_email,
			tv_personal_center_phone, title, tv_personal_addcar;

	private CircleImageView iv_personal_center_head;

	private ImageButton ibtn_change;

	private RelativeLayout personal_center_mail_container,
			personal_center_phone_container, personal_center_photos_container,
			personal_center_sos_container, wifiHostContainer;

	private ImageView backImage;
	
	/**
	 * Set to the newest instance in onCreate and not cleared anywhere in this class.
	 */
	public static PersonalCenterActivity instance=null;
	
	private UserUtils user;
	
	private SharedPreferences userPreferences;
	
	// 全部车辆列表
	private LinearLayout carContainers;

	// 去用户ID
	private String uid;

	// 车辆总数
	private int size;
	
	/**
	 * Maps row index to checked state; checkChangeListener rewrites it on each checkbox click and
	 * then copies it into the checkboxes.
	 */
	private Map<Integer, Boolean> checkedList;

	/**
	 * Receives the outcome of WifiConnect.connectToHost: ERROR shows a toast, CONNECTED opens
	 * Wifilist, and any other what value is ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WifiConnect.ERROR:
				Toast.makeText(PersonalCenterActivity.this, getResources()
						.getString(R.string.check_wifiap), Toast.LENGTH_SHORT)
						.show();
				break;
			case WifiConnect.CONNECTED:
				Intent intent = new Intent(PersonalCenterActivity.this,
						Wifilist.class);
				PersonalCenterActivity.this.startActivity(intent);
				break;
			}
		};
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user=UserUtils.getInstance(this);
		instance=this;
		checkedList=new HashMap<Integer, Boolean>();
		MyApplication.activityList.add(this);
		// The layout must be set before initView looks up views, and initView must run before
		// getCarData because it loads uid and carContainers, which the response rows are added to.
		setContentView(R.layout.activity_personal_center);
		initView();
		getCarData();
		setListeners();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after every return to this screen, so profile edits made elsewhere show up without
		// reloading the car list.
		setViewDatas();
	}

	private void setListeners() {
		tv_personal_addcar.setOnClickListener(this);
		iv_personal_center_head.setOnClickListener(this);
		personal_center_mail_container.setOnClickListener(this);
		personal_center_phone_container.setOnClickListener(this);
		personal_center_photos_container.setOnClickListener(this);
		personal_center_sos_container.setOnClickListener(this);
		wifiHostContainer.setOnClickListener(this);
		ibtn_change.setOnClickListener(this);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	private void initView() {
		userPreferences=getSharedPreferences("user", MODE_PRIVATE);
		String userPhone=userPreferences.getString("userPhone", null);
		String userEmail=userPreferences.getString("userEmail", null);
		// Missing keys give null, so the phone and email texts and the uid sent to the server may
		// be null.
		uid=userPreferences.getString("userid", null);
		backImage=(ImageView) findViewById(R.id.ret);
		iv_personal_center_head = (CircleImageView) findViewById(R.id.iv_personal_center_head);

		ibtn_change = (ImageButton) findViewById(R.id.ibtn_change);
		ibtn_change.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.person_center));

		tv_personal_center_name = (TextView) findViewById(R.id.tv_personal_center_name);

		tv_personal_center_old = (TextView) findViewById(R.id.tv_personal_center_old);

		tv_personal_center_signature = (TextView) findViewById(R.id.tv_personal_center_signature);

		tv_personal_center_email = (TextView) findViewById(R.id.tv_personal_center_email);
		tv_personal_center_email.setText(userEmail);
		tv_personal_center_phone = (TextView) findViewById(R.id.tv_personal_center_phone);
		tv_personal_center_phone.setText(userPhone);
		tv_personal_addcar = (TextView) findViewById(R.id.add_car_tv);

		personal_center_mail_container = (RelativeLayout) findViewById(R.id.personal_center_email_container);
		personal_center_phone_container = (RelativeLayout) findViewById(R.id.personal_center_phone_container);
		personal_center_photos_container = (RelativeLayout) findViewById(R.id.personal_center_photos_container);
		personal_center_sos_container = (RelativeLayout) findViewById(R.id.personal_center_sos_container);
		wifiHostContainer = (RelativeLayout) findViewById(R.id.hostwifi_container);

		carContainers = (LinearLayout) findViewById(R.id.car_container);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.iv_personal_center_head:
			intent.setClass(PersonalCenterActivity.this, PersonalAlter.class);
			break;
		case R.id.personal_center_email_container:
			intent.setClass(PersonalCenterActivity.this,
					PersonalMailSet.class);
			break;
		case R.id.personal_center_photos_container:
			intent.setClass(PersonalCenterActivity.this, MyPublicActivity.class);
			break;
		case R.id.personal_center_sos_container:
			intent.setClass(PersonalCenterActivity.this, SOSSeting.class);
			break;
		case R.id.hostwifi_container:
			// Returns right away because the connection result arrives later through mHandler, not
			// through the intent below.
			new WifiConnect(PersonalCenterActivity.this).connectToHost(mHandler, "confirm");
			return;
		case R.id.add_car_tv:
			// size is the car count from the last successful list response and stays 0 until one
			// arrives; with 10 or more cars a toast is shown and no screen opens.
			if(this.size<10){
				intent.setClass(PersonalCenterActivity.this, AddCarActivity.class);
			}else{
				Toast.makeText(this, getResources().getString(R.string.car_limit), Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case R.id.ibtn_change:
			intent.setClass(PersonalCenterActivity.this, SettingActivity.class);
			break;

		default:
			break;
		}
		// only start when a target activity was set
		if (intent.getComponent() != null) {
			// Every target is started with the same request code, so onActivityResult tells
			// results apart by resultCode alone.
			startActivityForResult(intent, Contact.PERSONAL_CENTER);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PHONE_SET_OK carries a "phone" extra, and MAIL_SET_OK, sent by PersonalMailSet, carries
		// "mail".
		if (requestCode == Contact.PERSONAL_CENTER && resultCode == Contact.PHONE_SET_OK) {
			tv_personal_center_phone.setText(data.getExtras().getString("phone"));
		}
		if (requestCode == Contact.PERSONAL_CENTER && resultCode == Contact.MAIL_SET_OK) {
			tv_personal_center_email.setText(data.getExtras().getString("mail"));
		}
	}

	private void setViewDatas() {
		// The name text is the nickname label, a colon and the stored user name.
		tv_personal_center_name.setText(getResources().getString(R.string.nickname)
				+ ":"+user.getUserName());
		tv_personal_center_old.setText(user.getUserAge());
		tv_personal_center_signature.setText(user.getUserSign());
		
		File file = FileUtils.avatorPath(this);
		// A local avatar file takes priority; the remote head URL is loaded only when no file
		// exists and the URL is non-empty.
		if (file.exists()) {
			iv_personal_center_head.setImageBitmap(DisPlayUtils.compressBitmap(file));
		} else {
			if (user.getUserHead() != null && !"".equals(user.getUserHead())) {
				MyApplication.imageLoader.displayImage(user.getUserHead(),
						iv_personal_center_head, MyApplication.options);
			}	
		}
	}

	// 获取用户车辆列表
	private void getCarData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.USERCARLIST,
				map, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject obj;
						try {
							obj = new JSONObject(response);
							// optString turns a numeric 0 into "0", so the check passes whether
							// the server sends the code as a number or as a string.
							String code = obj.optString("errcode");
							if ("0".equals(code)) {
								JSONArray array = obj.optJSONArray("body");
								// size is set before any row is added, so the add-car limit uses
								// the full server count.
								size = array.length();
								for (int i = 0; i < array.length(); i++) {
									// Entries are stored and shown in array order, and their index
									// decides the default selection and the child position used by
									// checkChangeListener.
									saveData(array, i);
								}
							}
						} catch (JSONException e) {
							// A malformed response or a missing required field ends the loop at
							// that car; rows already added stay on screen.
							e.printStackTrace();
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(PersonalCenterActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Gives each car its own preferences file named "car" plus its id; for example, id "42" uses
	 * "car42". Every field except car_hx is read with getString, so a missing field throws and is
	 * caught in getCarData, while a missing car_hx is stored as an empty string.
	 */
	private void saveData(JSONArray array, int i) throws JSONException {

		JSONObject body_obj = array.getJSONObject(i);
		String id = body_obj.getString("id");
		SharedPreferences preferences = getSharedPreferences("car" + id,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		// 取出返回服务器的参数
		String car_avator = body_obj.getString("car_avator");
		String car_name = body_obj.getString("car_name");
		String car_type_num = body_obj.getString("car_type_num");
		String car_color = body_obj.getString("car_color");
		String car_number = body_obj.getString("car_number");
		String car_cert = body_obj.getString("car_cert");
		String car_engine_num = body_obj.getString("car_engine_num");
		String car_year = body_obj.getString("car_year");
		String car_volume = body_obj.getString("car_volume");
		String car_tach_id = body_obj.getString("car_tach_id");
		String car_hx = body_obj.optString("car_hx");

		// 保存服务器返回的汽车数据
		// 保存车辆ID
		editor.putString("carid", id);
		// 保存车辆头像
		editor.putString("caravator", car_avator);
		// 保存车辆车型
		editor.putString("carname", car_name);
		// 保存车辆型号
		editor.putString("cartype", car_type_num);
		// 保存车辆颜色
		editor.putString("carcolor", car_color);
		// 保存车辆车牌号
		editor.putString("carnum", car_number);
		// 保存车行驶证照片
		editor.putString("carcert", car_cert);
		// 保存车发动机号
		editor.putString("carengnum", car_engine_num);
		// 保存环信
		editor.putString("tachhuanxin", car_hx);
		// 保存车辆车款
		editor.putString("caryear", car_year);
		// 保存车辆排量
		editor.putString("carvolum", car_volume);
		// 保存车辆车机ID
		editor.putString("tachid", car_tach_id);
		// commit writes synchronously, so the file already holds these values when the row's click
		// passes its name to CarManage.
		editor.commit();
		addCarViews(i, car_avator, car_name, car_type_num, car_year,
				("car" + id));
	}

	/**
	 * Inflates one car row and decides whether it starts checked. The row matching the saved
	 * "selectcarid" is checked; when nothing is saved, the first row (i == 0) is checked. Both
	 * cases also set Contact.SELECTCAR to this row's file name.
	 */
	private void addCarViews(int i, String car_avator, String car_name,
			String car_type_num, String car_year, final String carFileName) {
		View view = getLayoutInflater().inflate(
				R.layout.personal_car_list, null, false);
		CheckBox checkBox=(CheckBox) view.findViewById(R.id.car_checkbox);
		// For example, a saved value "car42" checks only the row built from id "42".
		if(carFileName.equals(getSharedPreferences("user", MODE_PRIVATE).getString("selectcarid", null))){
			Contact.SELECTCAR=carFileName;
			checkBox.setChecked(true);
		}else if(getSharedPreferences("user", MODE_PRIVATE).getString("selectcarid", null)==null&&i==0){
			Contact.SELECTCAR=carFileName;
			checkBox.setChecked(true);
		}
		ImageView carAvatorView = (ImageView) view
				.findViewById(R.id.iv_personal_center_car);
		TextView carNameView = (TextView) view
				.findViewById(R.id.tv_personal_center_car_trademark);
		TextView carTypeView = (TextView) view
				.findViewById(R.id.tv_personal_center_car_kind);
		TextView carYearView = (TextView) view
				.findViewById(R.id.tv_personal_center_car_old);
		
		MyApplication.imageLoader.displayImage(car_avator,
				carAvatorView, MyApplication.options);
		carNameView.setText(car_name);
		carTypeView.setText(car_type_num);
		carYearView.setText(car_year);
		
		// A checkbox tap changes the selection only, while a tap anywhere else on the row opens
		// CarManage for that car's file.
		checkBox.setOnClickListener(new checkChangeListener(i,carFileName));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalCenterActivity.this,
						CarManage.class);
				intent.putExtra("filename", carFileName);
				startActivity(intent);
			}
		});
		// Rows are appended in array order, so child index j in carContainers equals the array
		// index i that checkChangeListener compares against.
		carContainers.addView(view);
	}
	
	/**
	 * 当前车辆改变，点击
	 *
	 */
	private class checkChangeListener implements View.OnClickListener{
		private int i;
		private String carFileName;
		public checkChangeListener(int i,String carFileName) {
			this.i=i;
			this.carFileName=carFileName;
		}
		
		/**
		 * Unchecks every row except row i and makes this row's file the current car. With three
		 * rows and i = 1, the map ends as {0: false, 1: true, 2: false}, and only box 1 is
		 * checked.
		 */
		public void onClick(View v) {
	        for(int j=0;j<carContainers.getChildCount();j++){
	        	CheckBox box=(CheckBox) carContainers.getChildAt(j).findViewById(R.id.car_checkbox);
	        	checkedList.put(j, false);
	        	// Putting i back to true after j's false keeps row i checked in the pass where j
	        	// equals i.
	        	checkedList.put(i, true);
	        	box.setChecked(checkedList.get(j));
	        	if(j==i){
		        	Contact.SELECTCAR=carFileName;
	        	}
	        }
		}
		
	}
	

	@Override
	protected void onDestroy() {
		SharedPreferences.Editor editor=userPreferences.edit();
		// Saves the current car before the activity is destroyed, so the next addCarViews pass
		// checks the same row.
		editor.putString("selectcarid", Contact.SELECTCAR);
		editor.commit();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
}
