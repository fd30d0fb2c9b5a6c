/*
 * Edits the stored profile: user name, sex, age, signature and avatar. Fields are filled from
 * UserUtils and the "user" preferences, and the avatar comes from the local file at
 * FileUtils.avatorPath, or else from the remote URL. Sex and photo are picked in UserSexActivity
 * and SelectPhotoActivity and come back through onActivityResult. Submitting checks the age,
 * uploads a multipart request through HttpUtils.uploadMethod, and on errcode "0" updates UserUtils
 * and finishes.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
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
import com.pridero.dvr.view.CircleImageView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalAlter extends Activity implements OnClickListener {

	private EditText userNameEt, userAgeEt, userSignEt;

	private TextView userSexTv, titleView;

	private TextView userIdTv;

	private View userSexIv;

	private SharedPreferences preferences;

	private Button sureBtn;

	private RelativeLayout headerContainer;

	/**
	 * Created on the first submit and reused for later ones.
	 */
	private ProgressDialog progressDiaog;

	private CircleImageView headerImage;
	private String head;
	private String picturePath;

	private UserUtils user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.activityList.add(this);
		setContentView(R.layout.personal_alter);
		// Passed to SelectPhotoActivity as the "imagename" extra when a photo is picked.
		head = FileUtils.userId(this) + "head";
		user =  UserUtils.getInstance(this);
		preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		initView();
		// Must be found before initViewDatas, which sets its text.
		userIdTv = (TextView) findViewById(R.id.userid_tv);
		initViewDatas();
		sureBtn.setOnClickListener(this);
		userSexIv.setOnClickListener(this);
		headerContainer.setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	private void initViewDatas() {
		userIdTv.setText(preferences.getString("userid", "0"));
		userNameEt.setText(user.getUserName());
		// Stored sex codes map to labels: "0" female, "1" male, anything else unknown; onClick
		// reverses the mapping.
		if ("0".equals(user.getUserSex())) {
			userSexTv.setText(this.getResources().getString(R.string.female));
		} else if ("1".equals(user.getUserSex())) {
			userSexTv.setText(this.getResources().getString(R.string.male));
		} else {
			userSexTv.setText(this.getResources().getString(R.string.unknow));
		}
		userAgeEt.setText(user.getUserAge());
		userSignEt.setText(user.getUserSign());
		titleView.setText(this.getResources().getString(R.string.edit_persondata));

		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		sureBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// The local avatar file wins over the server URL, so a newly picked photo shows before it
		// is uploaded.
		File file = FileUtils.avatorPath(this);
		if (file.exists()) {
			headerImage.setImageBitmap(DisPlayUtils.compressBitmap(file));
		} else {
			if (user.getUserHead() == null || "".equals(user.getUserHead())) {
				// With no file and no URL the layout's default image stays.
				return;
			}
			MyApplication.imageLoader.displayImage(user.getUserHead(),
					headerImage, MyApplication.options);
		}
	}

	private void initView() {
		userSexTv = (TextView) findViewById(R.id.usersex_tv);
		userNameEt = (EditText) findViewById(R.id.username_et);
		userSexIv = findViewById(R.id.usersex_iv);
		userAgeEt = (EditText) findViewById(R.id.useryear_et);
		userSignEt = (EditText) findViewById(R.id.user_signature);
		sureBtn = (Button) findViewById(R.id.btn_change);
		titleView = (TextView) findViewById(R.id.title);
		headerContainer = (RelativeLayout) findViewById(R.id.header_container);
		headerImage = (CircleImageView) findViewById(R.id.header_image);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.btn_change:
			if (progressDiaog == null) {
				progressDiaog = new ProgressDialog(PersonalAlter.this);
				progressDiaog.setCanceledOnTouchOutside(false);
			}
			final String userName = userNameEt.getText().toString();
			String userSex = userSexTv.getText().toString();
			// The label is mapped back to a code: female gives "0", male "1", and any other text
			// "2", so an unknown sex is sent as "2".
			if (this.getResources().getString(R.string.female).equals(userSex)) {
				userSex = "0";
			} else if (this.getResources().getString(R.string.male).equals(
					userSex)) {
				userSex = "1";
			} else {
				userSex = "2";
			}
			final String userSign = userSignEt.getText().toString();
			final String userAge = userAgeEt.getText().toString();
			// The regex needs one or more digits and nothing else: "25" passes, while "", "-1" and
			// "2 5" fail; break leaves the switch without sending.
			if (!regxAge(userAge)) {
				Toast.makeText(PersonalAlter.this,
						this.getResources().getString(R.string.edit_correctage),
						Toast.LENGTH_SHORT).show();
				break;
			}
			final String userId = preferences.getString("userid", null);
			// A final copy lets the callback use the sex code, since userSex itself is reassigned
			// above.
			final String sex = userSex;
			// 上传图片
			RequestParams params = new RequestParams();
			if (picturePath != null) {
				params.addBodyParameter("u_old", new File(picturePath));
			}
			params.addBodyParameter("u_old", userAge);
			params.addBodyParameter("u_detail", userSign);
			params.addBodyParameter("u_name", userName);
			params.addBodyParameter("u_sex", userSex);
			params.addBodyParameter("uid", userId);
			// The avatar goes up as the "file" part only when the local file exists.
			if (FileUtils.avatorPath(PersonalAlter.this).exists()) {
				params.addBodyParameter("file", FileUtils.avatorPath(PersonalAlter.this));
			}
			progressDiaog.show();
			HttpUtils.uploadMethod(params, HttpUrls.SETUSERINFO_URL,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> info) {
							// The dialog is dismissed before parsing, so it closes even if parsing
							// fails.
							if (progressDiaog != null) {
								progressDiaog.dismiss();
							}
							String response = info.result;
							try {
								JSONObject jsonObject = new JSONObject(response);
								String code = jsonObject.optString("errcode");
								if ("0".equals(code)) {
									// Stores the values that were sent; the avatar is not part of
									// this local update.
									user.changeUser(userName, userAge, sex, userSign);
									Toast.makeText(
											PersonalAlter.this,
											PersonalAlter.this
													.getResources()
													.getString(
															R.string.success),
											Toast.LENGTH_SHORT).show();
									finish();
								} else {
									// Any nonzero code shows the generic network-error message.
									Toast.makeText(PersonalAlter.this, PersonalAlter.this.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error,
								String msg) {
							if (progressDiaog != null) {
								progressDiaog.dismiss();
							}
							Toast.makeText(PersonalAlter.this, PersonalAlter.this.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						}
					});
			break;
		case R.id.header_container:
			Intent i = new Intent(this, SelectPhotoActivity.class);
			i.putExtra("imagename",head);
			// On RESULT_OK, onActivityResult reloads the avatar from FileUtils.avatorPath.
			startActivityForResult(i, Contact.SELECT_PICTURE);
			break;
		case R.id.usersex_iv:
			intent.setClass(this, UserSexActivity.class);
			startActivityForResult(intent, Contact.PERSONAL_SEX);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The "sex" extra holds the display label, which onClick later maps back to a code, so it
		// must match the female or male string to avoid being sent as "2".
		if (requestCode == Contact.PERSONAL_SEX && resultCode == Contact.SET_SEX) {
			String sex = data.getExtras().getString("sex");
			userSexTv.setText(sex);
		} else if (requestCode == Contact.SELECT_PICTURE && resultCode == RESULT_OK) {
			headerImage.setImageBitmap(DisPlayUtils.compressBitmap(FileUtils.avatorPath(this)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 验证年龄的正则表达式
	 */
	private Boolean regxAge(String age) {
		// Anchored on both ends, so the whole string must be digits.
		String regx = "^\\d+$";
		return Pattern.matches(regx, age);
	}
}
