/*
 * Binds an in-car device to the user's car. The user enters the device id and password, which are
 * posted along with the stored user id and car id; on success the returned value and the
 * credentials are saved. The intent extra "filename" names the SharedPreferences file that holds
 * the car id and receives the device fields; the user id comes from the "user" file. A progress
 * dialog covers the request and is dismissed in both the failure and success callbacks.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class BindChezaiyi extends Activity implements View.OnClickListener {
	/**
	 * name and pwd keep the last submitted values, so the success callback saves exactly the
	 * credentials that were sent.
	 */
	private String name, pwd;
	private EditText nameEt, pwdEt;
	private Button sureBtn;
	private String fileName;
	private TextView title;
	private ImageView ret;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.activityList.add(this);
		setContentView(R.layout.activity_bind_chezaiyi);
		// Null when the extra is absent; BindCar uses it as a preferences file name.
		fileName = getIntent().getStringExtra("filename");
		initView();
		sureBtn.setOnClickListener(this);
		title.setText(getResources().getString(R.string.bind_tach));
		ret.setOnClickListener(this);
	}

	private void initView() {
		nameEt = (EditText) findViewById(R.id.bind_czy_name);
		// The device id field starts with a fixed value that the user can edit.
		nameEt.setText("20160405125010000000");
		pwdEt = (EditText) findViewById(R.id.bind_czy_pwd);
		sureBtn = (Button) findViewById(R.id.bind_czy_btn);        //绑定车载仪按钮
		title = (TextView) findViewById(R.id.title);               //标题
		ret = (ImageView) findViewById(R.id.ret);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.bind_czy_btn:
			BindCar();
			break;
		case R.id.ret:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 绑定车载仪接口
	 */
	private void BindCar() {
		name = nameEt.getText().toString();
		pwd = pwdEt.getText().toString();
		// Either id is null if it was never saved, and it is still added as a body parameter.
		String userId = getSharedPreferences("user", MODE_PRIVATE).getString("userid",
				null);
		String carId = getSharedPreferences(fileName, MODE_PRIVATE).getString("carid",
				null);

		RequestParams params = new RequestParams();
		params.addBodyParameter("carid", carId);
		params.addBodyParameter("mid", name);
		params.addBodyParameter("password", pwd);
		params.addBodyParameter("uid", userId);

		// setCanceledOnTouchOutside(false) stops outside taps from closing the dialog, so it stays
		// until a callback dismisses it or the user presses back.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.toast_binding));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		HttpUtils.uploadMethod(params, HttpUrls.BINDTACH,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						progressDialog.dismiss();
						Toast.makeText(BindChezaiyi.this, getResources().getString(R.string.network_error),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						String response = info.result;
						try {
							JSONObject jsonObject = new JSONObject(response);
							// optInt gives 0 when errcode is missing, and that is read as success.
							int code = jsonObject.optInt("errcode");
							progressDialog.dismiss();
							if (code == 0) {
								JSONObject body = jsonObject
										.optJSONObject("body");
								// The server key "huaixing" is stored locally as "tachhuanxin",
								// next to the id and password under "tachid" and "tachpwd"; commit
								// writes synchronously before the activity finishes.
								String carHuanxin = body.optString("huaixing");
								SharedPreferences.Editor editor = getSharedPreferences(
										fileName, MODE_PRIVATE).edit();
								editor.putString("tachhuanxin", carHuanxin);
								editor.putString("tachid", name);
								editor.putString("tachpwd", pwd);
								editor.commit();
								Toast.makeText(
										BindChezaiyi.this,
										getResources().getString(R.string.toast_bind_success),
										Toast.LENGTH_SHORT).show();
								finish();
							} else if (209 == code) {
								Toast.makeText(BindChezaiyi.this, getResources().getString(R.string.error_209),
										Toast.LENGTH_SHORT).show();
							} else if (702 == code) {
								Toast.makeText(BindChezaiyi.this, getResources().getString(R.string.error_702),
										Toast.LENGTH_SHORT).show();
							} else if (703 == code) {
								Toast.makeText(BindChezaiyi.this, getResources().getString(R.string.error_703),
										Toast.LENGTH_SHORT).show();
							} else if (705 == code) {
								Toast.makeText(BindChezaiyi.this, getResources().getString(R.string.error_705),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A response that does not parse is treated as a network failure:
							// onFailure dismisses the dialog and shows the network-error toast.
							onFailure(null, info.result);
						}
					}
				});
	}
}
