/*
 * Shows one car's details, read from a SharedPreferences file named by the "filename" intent
 * extra, and lets the user bind or unbind an in-car device, edit or delete the car, and toggle a
 * stored flag. onCreate must read the file name before initView fills the car fields from that
 * file. onResume refreshes only the bind label, so changes written by the binding screen appear on
 * return. Unbind and delete post form requests through HttpUtils on the shared Volley queue. A
 * successful unbind removes the device keys and redraws the label. A successful delete removes the
 * preference file and restarts the personal center screen.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.view.MyDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarManage extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	private TextView titleView;
	private ImageView ret;
	private TextView carNameView;
	private TextView carTypeView;
	private TextView carNumView;
	private TextView carEngView;
	private TextView carYearView;
	private TextView carVolumView;
	private ImageView carAvatorView;
	private TextView carTachView;
	private Button deleteBtn;
	private SharedPreferences preferences;
	/**
	 * Name of this car's preference file; it is also passed on to BindChezaiyi and used by
	 * deleteDataFile to locate the XML file on disk.
	 */
	private String fileName;
	private Button editBtn;
	private TextView carBindText;
	/**
	 * Trimmed device id as of the last setViewData call; deleteCar checks it to decide whether to
	 * unbind first.
	 */
	private String carTach;
	private RelativeLayout liuliangManageContainer;
	private RelativeLayout  connectWifi;
	private View wifiContainer;
	private ProgressDialog progressDialog;
	private View huifuchuchangContainer;
	private CheckBox optionBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_manage);
		MyApplication.activityList.add(this);
		// Must run before getSharedPreferences and initView, since both depend on this name.
		fileName = getIntent().getStringExtra("filename");
		preferences = getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		initView();
		titleView.setText(getResources().getString(R.string.car_manager));
		setListeners();
	}

	@Override
	protected void onResume() {
		// Runs on every resume so the bind label picks up keys another screen wrote into the same
		// file, for example after returning from BindChezaiyi.
		setViewData();
		super.onResume();
	}
	
	private void setViewData(){
		// A stored value of only spaces trims to empty and is treated as unbound below.
		carTach = getSharedPreferences(fileName, Context.MODE_PRIVATE).getString("tachid", null);
		if(carTach != null)
		{
			carTach = carTach.trim();
		}
		// Shows the untrimmed value, falling back to a single space, so an unbound car reads "ID:
		// ".
		carTachView.setText("ID:"+preferences.getString("tachid", " "));
		// The label text chosen here is what onClick compares against the bind string, so the text
		// doubles as the bind state.
		if(carTach != null && !TextUtils.isEmpty(carTach))
		{
			carBindText.setText(getResources().getString(R.string.unbind));
			carBindText.setBackgroundResource(R.drawable.clgl_bangding_red);
		}else{
			carBindText.setText(getResources().getString(R.string.bind));
			carBindText.setBackgroundResource(R.drawable.clgl_bangding_bg);
		}
	}
	
	private void setListeners() {
		ret.setOnClickListener(this);
		carBindText.setOnClickListener(this);
		liuliangManageContainer.setOnClickListener(this);
		wifiContainer.setOnClickListener(this);
		huifuchuchangContainer.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		connectWifi.setOnClickListener(this);
		optionBox.setOnCheckedChangeListener(this);
	}

	private void initView() {
		titleView = (TextView) findViewById(R.id.title);
		ret = (ImageView) findViewById(R.id.ret);
		editBtn = (Button) findViewById(R.id.btn_change);
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setText(getResources().getString(R.string.edit));
		carAvatorView = (ImageView) findViewById(R.id.carmanage_car_iv);
		carNameView = (TextView) findViewById(R.id.carmanage_car_trademark_tv);
		carTypeView = (TextView) findViewById(R.id.carmanage_car_kind_tv);
		carNumView = (TextView) findViewById(R.id.textView2);
		carEngView = (TextView) findViewById(R.id.car_engine_tv);
		carYearView = (TextView) findViewById(R.id.car_year_tv);
		carVolumView = (TextView) findViewById(R.id.registtrantion_tv);
		carTachView = (TextView) findViewById(R.id.chezaiyi_id);
		deleteBtn = (Button) findViewById(R.id.car_manager_delete);
		carBindText = (TextView) findViewById(R.id.cartach_bind_text);
		liuliangManageContainer = (RelativeLayout) findViewById(R.id.liuliang_manage_container);
		wifiContainer = findViewById(R.id.wifi_container);
		connectWifi = (RelativeLayout) findViewById(R.id.connectwifi_container);
		huifuchuchangContainer = findViewById(R.id.huifuchuchang_container);
		optionBox = (CheckBox) findViewById(R.id.option_box);
		// Defaults to true when the key is absent; the change listener is attached later in
		// setListeners, so this initial setChecked writes nothing back.
		optionBox.setChecked(preferences.getBoolean(Contact.ANFSTOP, true));
		setViewDatas();
	}

	private void setViewDatas() {
		// These fields are filled only once in onCreate, not in onResume; the edit path finishes
		// this screen, so it is rebuilt when reopened.
		MyApplication.imageLoader.displayImage(preferences.getString("caravator", null), carAvatorView, MyApplication.options);
		carNameView.setText(preferences.getString("carname", null));
		carTypeView.setText(preferences.getString("cartype", null));
		carNumView.setText(preferences.getString("carnum", null));
		carEngView.setText(preferences.getString("carengnum", null));
		carYearView.setText(preferences.getString("caryear", null));
		carVolumView.setText(preferences.getString("carvolum", null));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.cartach_bind_text://车在易绑定
			// Chooses between binding and unbinding by the label text set in setViewData, not by
			// rereading the stored id.
			if(getResources().getString(R.string.bind).equals(carBindText.getText().toString())){
				intent.setClass(this, BindChezaiyi.class);
				intent.putExtra("filename", fileName);
				startActivity(intent);
				break;
			}else{
				// The unbind confirmation calls unBind only from the sure button, after
				// dismissing.
				final MyDialog dialog = new MyDialog(this, R.style.add_dialog);
				dialog.setContentView(R.layout.dialog_layout);
				Window dialogWindow = dialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				dialogWindow.setGravity(Gravity.CENTER);
				final Button cancelTv = (Button) dialog.findViewById(R.id.dialog_cancel);
				final Button sureTv = (Button) dialog.findViewById(R.id.dialog_sure);
				final TextView contentView = (TextView) dialog.findViewById(R.id.textView1);
				contentView.setText(getResources().getString(R.string.confirm_to_unbind));
				cancelTv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				sureTv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						unBind();
					}
				});
				dialogWindow.setAttributes(lp);
				dialog.show();
				break;
			}
		case R.id.huifuchuchang_container://恢复出厂设置
			// The content text is left as the layout's default, since textView1 is not set for
			// this dialog.
			final MyDialog dialog = new MyDialog(this, R.style.add_dialog);
			dialog.setContentView(R.layout.dialog_layout);
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.CENTER);
			final Button cancelTv = (Button) dialog.findViewById(R.id.dialog_cancel);
			final Button sureTv = (Button) dialog.findViewById(R.id.dialog_sure);
			cancelTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			sureTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialogWindow.setAttributes(lp);
			dialog.show();
			break;
		case R.id.car_manager_delete:
			// On confirm, deleteCar is started before the dialog is dismissed; the screen stays
			// until the delete reply arrives.
			final  MyDialog deletedialog = new MyDialog(this, R.style.add_dialog);
			deletedialog.setContentView(R.layout.dialog_layout);
			Window deleteDialogWindow = deletedialog.getWindow();
			WindowManager.LayoutParams params = deleteDialogWindow.getAttributes();
			deleteDialogWindow.setGravity(Gravity.CENTER);
			TextView contentView = (TextView) deletedialog.findViewById(R.id.textView1);
			contentView.setText(getResources().getString(R.string.confirm_to_deletecar));
			Button cancel = (Button) deletedialog.findViewById(R.id.dialog_cancel);
			Button sure = (Button) deletedialog.findViewById(R.id.dialog_sure);
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deletedialog.dismiss();
				}
			});
			sure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deleteCar();
					deletedialog.dismiss();
				}
			});
			deleteDialogWindow.setAttributes(params);
			deletedialog.show();
			break;
		case R.id.ret://返回
			finish();
			break;
		case R.id.btn_change://编辑
			Intent editintent = new Intent(this, AddCarActivity.class);
			// The type "edit" and every stored car field, including carid, are handed to
			// AddCarActivity, and this screen finishes right after.
			editintent.setType("edit");
			editintent.putExtra("carname", preferences.getString("carname", null));
			editintent.putExtra("cartype", preferences.getString("cartype", null));
			editintent.putExtra("carcolor", preferences.getString("carcolor", null));
			editintent.putExtra("carnum", preferences.getString("carnum", null));
			editintent.putExtra("carcert", preferences.getString("carcert", null));
			editintent.putExtra("carengnum", preferences.getString("carengnum", null));
			editintent.putExtra("caryear", preferences.getString("caryear", null));
			editintent.putExtra("carvolum", preferences.getString("carvolum", null));
			editintent.putExtra("caravator", preferences.getString("caravator", null));
			editintent.putExtra("carid", preferences.getString("carid", null));
			startActivity(editintent);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 删除车辆
	 */
	private void deleteCar(){
		String carId = preferences.getString("carid", null);
		// When a device is bound, an unbind request is posted first, and the delete request
		// follows at once without waiting for the unbind reply.
		if(!TextUtils.isEmpty(carTach))
		{
			unBind();
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", carId);
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.DELETECAR, map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Any successful HTTP reply counts as deleted; the body is not parsed. The old
				// PersonalCenterActivity is finished, and a new one is started after this car's
				// file is removed.
				PersonalCenterActivity.instance.finish();
		   	  	Toast.makeText(CarManage.this, getResources().getString(R.string.toast_deletecar_success), Toast.LENGTH_SHORT).show();
		   	  	Intent intent = new Intent(CarManage.this,PersonalCenterActivity.class);
		   	  	deleteDataFile();
		   	  	startActivity(intent);
		   	  	finish();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});

	}
	
	/**
	 * 删除sharepreference文件
	 */
	private void deleteDataFile(){
		// Builds the preference file path from the fixed /data/data/<package>/shared_prefs layout
		// with the name passed in through the intent. The preferences are cleared first, so a
		// later commit on them, as a late unbind reply makes, writes back none of the car's data.
		preferences.edit().clear().commit();
		File file = new File("/data/data/" + getPackageName().toString() +"/shared_prefs", fileName+".xml");
		// Deletes only when the file is present, so a missing file is not an error.
		if (file.exists()){ 
			file.delete();
		}
	}
	
	
	/**
	 * 解绑之后删除在shared_preferences中存的车在易信息
	 */
	private void removeBindData(){
		// Only the three device keys are removed; carid and the car fields stay, so the following
		// setViewData shows the car as unbound.
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("tachhuanxin");
		editor.remove("tachid");
		editor.remove("tachpwd");
		editor.commit();
	}
	
	/**
	 * 解绑车在易设备
	 */
	private void unBind(){
		// A new dialog is created on each call; the field keeps only the latest one, which the
		// reply listeners and onDestroy dismiss.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.toast_unbinding));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		String carHuanxin = preferences.getString("tachhuanxin", null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("carid", preferences.getString("carid", null));
		// The server gets the "tachhuanxin" value as machine_id, not the tachid shown on screen.
		map.put("machine_id", carHuanxin);
		// The user id comes from the separate "user" preference file, not from this car's file.
		map.put("uid", getSharedPreferences("user", Context.MODE_PRIVATE).getString("userid", null));
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.UNBINDTACH, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject res = new JSONObject(response);
					// optInt returns 0 when "errcode" is missing, so a JSON reply without that
					// field is handled as success.
					int code = res.optInt("errcode");
					// The spinner is closed before branching, so codes other than those listed
					// below close it without showing a message.
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					// Code 0 clears the device keys, and setViewData then switches the label back
					// to bind.
					if(0== code){
						removeBindData();
						setViewData();
					}else if(601 == code){
						Toast.makeText(CarManage.this, getResources().getString(R.string.error_601), Toast.LENGTH_SHORT).show();
					}else if(200 == code){
						Toast.makeText(CarManage.this, getResources().getString(R.string.error_200), Toast.LENGTH_SHORT).show();
					}else if(204 == code){
						Toast.makeText(CarManage.this, getResources().getString(R.string.error_204), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure only closes the spinner; the stored bind data and the label
				// are unchanged.
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The flag is committed synchronously into this car's file on every toggle.
		preferences.edit().putBoolean(Contact.ANFSTOP, isChecked).commit();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a pending unbind spinner from outliving the destroyed window.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

}
