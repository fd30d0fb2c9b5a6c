/*
 * Previews a local picture and publishes it to the server. The path comes in the "filename" extra,
 * and onCreate decodes it into publicBm for the banner image. The publish button sends that same
 * file in a multipart upload with the car id, the stored user id and fixed content and position
 * values. An errcode of "0" in the reply opens MainActivity and closes this screen; any other
 * reply or a transport failure shows a network error and lets the user try again. onDestroy
 * recycles the preview bitmap.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.MainActivity;
import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.util.FileUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicPhotoActivity extends Activity implements View.OnClickListener{
    /**
     * Decoded from the "filename" path; null when the file can't be decoded, and recycled in
     * onDestroy.
     */
    private Bitmap publicBm;// 要发布的图片
    private String fileName;// 图片名
    private RelativeLayout bannerContainer;
    private Button publicBtn;
    /**
     * Read once in onCreate from FileUtils and sent as car_tach_id with each upload.
     */
    private String carId;// 车机编号
    private ProgressDialog dialog;// 进度条

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publich_photo);
        MyApplication.activityList.add(this);
        fileName = getIntent().getStringExtra("filename");
        carId = FileUtils.getCarTachId(this);
        // decodeFile returns null for a missing or unreadable file, which leaves the banner image
        // empty.
        publicBm=BitmapFactory.decodeFile(getIntent().getStringExtra("filename"));
        ImageView backView = (ImageView) findViewById(R.id.ret);
        TextView titleView = (TextView) findViewById(R.id.title);
        bannerContainer = (RelativeLayout) findViewById(R.id.share_banner_container);
        titleView.setText(getResources().getString(R.string.public_photo));
        publicBtn = (Button) findViewById(R.id.btn_change);
        publicBtn.setVisibility(View.VISIBLE);
        publicBtn.setText(getResources().getString(R.string.publish));
        // The banner gets a fixed height, and LayoutParams sizes are in pixels, not dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.height=607;
        bannerContainer.setLayoutParams(lp);
        publicBtn.setOnClickListener(this);
        backView.setOnClickListener(this);
        ImageView imageView = (ImageView) findViewById(R.id.fenxiang_banner_iv);
        imageView.setImageBitmap(publicBm);
    }
    
    /**
     * 上传图片信息给服务器
     */
    public void upLoadPhoto() {
        // Disabled to block double uploads; any reply or failure dismisses the dialog and
        // re-enables it.
        publicBtn.setClickable(false);
        // A new dialog is made on each upload; the callbacks dismiss whichever one the field
        // holds.
        dialog = new ProgressDialog(PublicPhotoActivity.this);
        RequestParams params = new RequestParams();
        params.addBodyParameter("car_tach_id", carId);
        params.addBodyParameter("content", "");
        // The upload reads the file from its path again rather than sending publicBm.
        params.addBodyParameter("file", new File(fileName));
        SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
        // Falls back to null when no user id was saved under "userid".
        params.addBodyParameter("uid", sp.getString("userid", null));
        params.addBodyParameter("position", "1");
        dialog.show();
        HttpUtils.uploadMethod(params, HttpUrls.PUBLICPHOTO,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String str = responseInfo.result;
                        try {
                            JSONObject object = new JSONObject(str);
                            String code = object.optString("errcode");
                            // errcode is compared as a string; optString returns an empty string
                            // when it is missing, which counts as failure.
                            if ("0".equals(code)) {
                                dialog.dismiss();
                                publicBtn.setClickable(true);
                                Toast.makeText(
                                        PublicPhotoActivity.this,
                                        getResources().getString(R.string.success),
                                        Toast.LENGTH_SHORT).show();
                                // Goes on to MainActivity after a successful publish; the return
                                // skips the failure path below.
                                Intent intent = new Intent(PublicPhotoActivity.this,
                                        MainActivity.class);
                                startActivity(intent);
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Another errcode or no JSON: the photo was not published.
                        onFailure(null, str);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Also called from onSuccess with a null error, so it must not use error.
                        dialog.dismiss();
                        publicBtn.setClickable(true);
                        Toast.makeText(
                                PublicPhotoActivity.this,
                                getResources().getString(R.string.network_error),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ret:
            // The back icon acts like the system back key.
            onBackPressed();
            break;
        case R.id.btn_change:
            // 发布图片
            upLoadPhoto();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        if(publicBm!=null){
            // recycle frees the pixel data; it runs only as the screen is destroyed, when the
            // image view no longer draws it.
            publicBm.recycle();
        }
        super.onDestroy();
    }
}
