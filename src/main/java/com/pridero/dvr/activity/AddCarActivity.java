/*
 * Form for adding a car or editing one, chosen by the launching intent's type. "edit" switches the
 * title, fills the fields from extras and later posts to the edit endpoint with the car id; any
 * other type posts to the add endpoint with the stored user id. The brand comes back from
 * AddCarByBrand and the photo from SelectPhotoActivity, both through onActivityResult; the photo
 * is read from a fixed carhead.jpg file in the picture directory. The confirm button creates a
 * progress dialog and runs upLoadData, which sends the fields and, on success, rebuilds the
 * personal center screen.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCarActivity extends Activity implements View.OnClickListener {
    private RelativeLayout addCarBrand;
    private ImageView addCarPhoto;
    private String carBand;
    private TextView carBrandTv;
    private String carColor = "";
    private String carId;
    private String carNum;
    private EditText carNumInput;
    private String carType;
    private EditText carTypeInput;
    private String engNum;
    private EditText engNumInput;
    private String fileName;
    private String licNum;
    private EditText licNumInput;
    private ProgressDialog progressDialog;
    private ImageView ret;
    private Button sureBtn;
    private TextView titleView;
    private String type;
    private String upLoadurl;
    private String voluNum;
    private EditText voluNumInput;
    private String yearNum;
    private EditText yearNumInput;
    private String carHead = "carhead";

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.activityList.add(this);
        setContentView(R.layout.activity_addcar);
        // One fixed path made of picDir, the file separator and carhead.jpg; the same base name is
        // passed to SelectPhotoActivity as imagename and read back here after it returns.
        this.fileName = new StringBuilder(String.valueOf(FileUtils.picDir(this))).append(File.separator).append(this.carHead).append(".jpg").toString();
        Intent intent = getIntent();
        // The type must be read before initView, which uses it to choose the title; setViewData
        // runs after initView because it writes into the views looked up there.
        this.type = intent.getType();
        initView();
        if ("edit".equals(this.type)) {
            setViewData(intent);
        }
        this.sureBtn.setOnClickListener(this);
        this.ret.setOnClickListener(this);
        this.addCarBrand.setOnClickListener(this);
        this.addCarPhoto.setOnClickListener(this);
    }

    private void initView() {
        this.titleView = (TextView) findViewById(R.id.title);
        if ("edit".equals(this.type)) {
            this.titleView.setText(getResources().getString(R.string.edit_car));
        } else {
            this.titleView.setText(getResources().getString(R.string.add_car));
        }
        this.ret = (ImageView) findViewById(R.id.ret);
        this.carBrandTv = (TextView) findViewById(R.id.add_carbrand_tv);
        this.addCarBrand = (RelativeLayout) findViewById(R.id.add_carbrand);
        this.addCarPhoto = (ImageView) findViewById(R.id.imageView1);
        this.carTypeInput = (EditText) findViewById(R.id.car_brand_input);
        this.carNumInput = (EditText) findViewById(R.id.car_number_input);
        this.licNumInput = (EditText) findViewById(R.id.registtrantion_input);
        this.engNumInput = (EditText) findViewById(R.id.engine_no_input);
        this.yearNumInput = (EditText) findViewById(R.id.car_year_input);
        this.voluNumInput = (EditText) findViewById(R.id.displacement_input);
        this.sureBtn = (Button) findViewById(R.id.btn_change);
        this.sureBtn.setVisibility(View.VISIBLE);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.ret:
                finish();
                return;
            case R.id.add_carbrand:
                intent.setClass(this, AddCarByBrand.class);
                // The chosen brand comes back through onActivityResult with request code
                // Contact.ADDCAR.
                startActivityForResult(intent, Contact.ADDCAR);
                return;
            case R.id.imageView1:
                Intent photoIntent = new Intent(this, SelectPhotoActivity.class);
                photoIntent.putExtra("imagename", this.carHead);
                // Request code 3 marks the photo pick; on return, onActivityResult reloads the
                // preview from fileName.
                startActivityForResult(photoIntent, 3);
                return;
            case R.id.btn_change:
                // A new dialog is made on each tap, and it must exist before upLoadData, which
                // shows it; the request callbacks dismiss it.
                this.progressDialog = new ProgressDialog(this);
                upLoadData();
                return;
            default:
                return;
        }
    }

    private Boolean carNumRegx(String carNum) {
        String regx = "";
        boolean isMatch = Pattern.matches(regx, carNum);
        return Boolean.valueOf(isMatch);
    }

    private Boolean licNumRegx(String licNum) {
        String regx = "";
        boolean isMatch = Pattern.matches(regx, licNum);
        return Boolean.valueOf(isMatch);
    }

    private Boolean yearNumRegx(String yearNum) {
        // Accepts exactly four digits: "2015" matches, while "15" or "2015a" do not, because
        // Pattern.matches tests the whole string.
        String regx = "[0-9]{4}";
        boolean isMatch = Pattern.matches(regx, yearNum);
        return Boolean.valueOf(isMatch);
    }

    private Boolean voluNumRegx(String voluNum) {
        String regx = "";
        boolean isMatch = Pattern.matches(regx, voluNum);
        return Boolean.valueOf(isMatch);
    }

    private void upLoadData() {
        // The brand comes from the label set by the brand picker or by setViewData and is not
        // trimmed; every typed field is trimmed.
        this.carBand = this.carBrandTv.getText().toString();
        this.carType = this.carTypeInput.getText().toString().trim();
        this.licNum = this.licNumInput.getText().toString().trim();
        this.carNum = this.carNumInput.getText().toString().trim();
        this.engNum = this.engNumInput.getText().toString().trim();
        this.yearNum = this.yearNumInput.getText().toString().trim();
        this.voluNum = this.voluNumInput.getText().toString().trim();
        // Null if no user id was saved; it is sent as uid only in add mode.
        String userId = getSharedPreferences("user", MODE_PRIVATE).getString("userid", null);
        RequestParams params = new RequestParams();
        params.addBodyParameter("", new StringBuilder(String.valueOf(this.licNum)).append("00").toString());
        params.addBodyParameter("car_color", new StringBuilder(String.valueOf(this.carColor)).toString());
        // Two zeros are appended to the engine number, so "AB12" is sent as "AB1200".
        params.addBodyParameter("car_engine_num", new StringBuilder(String.valueOf(this.engNum)).append("00").toString());
        params.addBodyParameter("", new StringBuilder(String.valueOf(this.carBand)).toString());
        params.addBodyParameter("car_number", new StringBuilder(String.valueOf(this.carNum)).toString());
        params.addBodyParameter("car_type_num", new StringBuilder(String.valueOf(this.carType)).toString());
        params.addBodyParameter("car_volume", new StringBuilder(String.valueOf(this.voluNum)).toString());
        params.addBodyParameter("", new StringBuilder(String.valueOf(this.yearNum)).toString());
        // The photo is attached only when the file exists on disk; otherwise car_avator is sent as
        // an empty string.
        if (new File(this.fileName).exists()) {
            params.addBodyParameter("car_avator", new File(this.fileName));
        } else {
            params.addBodyParameter("car_avator", "");
        }
        if ("edit".equals(this.type)) {
            this.upLoadurl = HttpUrls.EDITCAR;
            params.addBodyParameter("", this.carId);
        } else {
            this.upLoadurl = HttpUrls.ADDCAR;
            params.addBodyParameter("uid", userId);
        }
        this.progressDialog.show();
        HttpUtils.uploadMethod(params, this.upLoadurl, new RequestCallBack<String>() {
            @Override // com.lidroid.xutils.http.callback.RequestCallBack
            public void onFailure(HttpException error, String msg) {
                AddCarActivity.this.progressDialog.dismiss();
                Toast.makeText(AddCarActivity.this, AddCarActivity.this.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }

            @Override // com.lidroid.xutils.http.callback.RequestCallBack
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // If the reply is not JSON, the constructor throws before the dialog is
                    // dismissed, so the catch calls onFailure, which dismisses it and shows the
                    // network error.
                    JSONObject obj = new JSONObject(responseInfo.result);
                    // optInt gives 0 when errcode is missing, so such a reply takes the success
                    // path.
                    int errcode = obj.optInt("errcode");
                    AddCarActivity.this.progressDialog.dismiss();
                    if (errcode == 0) {
                        // Any open personal center is finished and a new one started, so that
                        // screen is built again after the change; this form then finishes.
                        if (PersonalCenterActivity.instance != null) {
                            PersonalCenterActivity.instance.finish();
                        }
                        Toast.makeText(AddCarActivity.this, AddCarActivity.this.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                        // The picked photo is this car's; the next car or edit must not send it again.
                        new File(AddCarActivity.this.fileName).delete();
                        Intent intent = new Intent(AddCarActivity.this, PersonalCenterActivity.class);
                        AddCarActivity.this.startActivity(intent);
                        AddCarActivity.this.finish();
                    } else if (214 == errcode) {
                        Toast.makeText(AddCarActivity.this, AddCarActivity.this.getResources().getString(R.string.error_214), Toast.LENGTH_SHORT).show();
                    } else if (215 == errcode) {
                        Toast.makeText(AddCarActivity.this, AddCarActivity.this.getResources().getString(R.string.error_215), Toast.LENGTH_SHORT).show();
                    } else if (216 == errcode) {
                        Toast.makeText(AddCarActivity.this, AddCarActivity.this.getResources().getString(R.string.error_216), Toast.LENGTH_SHORT).show();
                    } else if (217 == errcode) {
                        Toast.makeText(AddCarActivity.this, AddCarActivity.this.getResources().getString(R.string.error_217), Toast.LENGTH_SHORT).show();
                    } else if (218 == errcode) {
                        Toast.makeText(AddCarActivity.this, AddCarActivity.this.getResources().getString(R.string.error_218), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null, responseInfo.result);
                }
            }
        });
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A colour result on the ADDCAR request is ignored; a brand result writes the returned
        // carBrand extra into the label.
        if (requestCode != Contact.ADDCAR || resultCode != Contact.ADD_COLOR_RESULT) {
            if (requestCode == Contact.ADDCAR && resultCode == Contact.ADDCAR_BRAND) {
                this.carBrandTv.setText(data.getExtras().getString("carBrand"));
            } else if (requestCode == 3) {
                // Reads the preview from the fixed photo path, the same file upLoadData will
                // attach.
                this.addCarPhoto.setImageBitmap(DisPlayUtils.compressBitmap(new File(this.fileName)));
            }
        }
    }

    /**
     * Fills brand, type, number, year and registration from the launching extras, and keeps the
     * car id and colour for the edit upload. Engine number and displacement stay empty, and the
     * preview is loaded from the caravator URL without writing to fileName.
     */
    private void setViewData(Intent intent) {
        this.carBrandTv.setText(intent.getStringExtra("carname"));
        this.carTypeInput.setText(intent.getStringExtra("cartype"));
        intent.getStringExtra("caryear");
        intent.getStringExtra("carnum");
        this.carNumInput.setText(intent.getStringExtra("carnum"));
        this.yearNumInput.setText(intent.getStringExtra("caryear"));
        this.carId = intent.getStringExtra("carid");
        this.carColor = intent.getStringExtra("carcolor");
        this.licNumInput.setText(intent.getStringExtra("carcert"));
        MyApplication.imageLoader.displayImage(intent.getStringExtra("caravator"), this.addCarPhoto, MyApplication.options);
    }
}
