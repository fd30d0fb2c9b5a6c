/*
 * Home screen of the app. It shows the signed-in user's name, sign, car age and avatar, and sends
 * taps on six tiles to other screens. onCreate wires everything once. onResume refreshes the
 * profile labels, the bound device id and the notification setting each time the screen returns,
 * so edits made on other screens show up. The recorder and album tiles open only when that device
 * id is not blank. A chat connection listener is added on create and removed on destroy, and back
 * press finishes every activity in the shared list.
 */
package com.pridero.dvr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.activity.AboutUs;
import com.pridero.dvr.activity.PersonalCenterActivity;
import com.pridero.dvr.activity.RecorderActivity;
import com.pridero.dvr.activity.SafeMsgActivity;
import com.pridero.dvr.activity.ShareParkActivity;
import com.pridero.dvr.activity.TimeLineActivity;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.util.DisPlayUtils;
import com.pridero.dvr.util.EncoderData;
import com.pridero.dvr.util.FileUtils;
import com.pridero.dvr.util.UserUtils;
import com.pridero.dvr.view.CircleImageView;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.util.NetUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity implements View.OnClickListener {
    private View anfang;
    private View fenxiang;
    private CircleImageView headerImage;
    private View jiluyi;
    private EMChatOptions options;
    private View personalCentel;
    private View ret;
    private View shiping;
    private SharedPreferences sp;
    private TextView title;
    private UserUtils user;
    private TextView userName;
    private TextView userSign;
    private TextView userYear;
    private View xiangche;
    /**
     * Stays null until the first onResume loads it; the recorder and album tiles test it with
     * EncoderData.isNotBlank before opening.
     */
    private String carTachId = null;
    private MyConnectionListener connectionListener;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Joins the shared activity list that onBackPressed walks to finish every screen.
        MyApplication.activityList.add(this);
        this.options = EMChatManager.getInstance().getChatOptions();
        this.sp = getSharedPreferences("user", MODE_PRIVATE);
        // Writes false under "isfirst" in the "user" preferences each time this screen is created;
        // commit writes synchronously.
        this.sp.edit().putBoolean("isfirst", false).commit();
        this.user = UserUtils.getInstance(this);
        // Starts NotificationService, which installs the chat SDK's notification callbacks; a
        // start request while it already runs does not create a second instance.
        startService(new Intent(this, NotificationService.class));
        // initView must run before onClick(), which attaches listeners to the views it looks up;
        // in the other order those fields would still be null.
        initView();
        setReLogin();
        onClick();
    }

    private void onClick() {
        this.personalCentel.setOnClickListener(this);
        this.xiangche.setOnClickListener(this);
        this.shiping.setOnClickListener(this);
        this.fenxiang.setOnClickListener(this);
        this.anfang.setOnClickListener(this);
        this.jiluyi.setOnClickListener(this);
    }

    /**
     * Looks up the title bar, the six tile containers and the profile views, and hides the back
     * arrow view on this screen.
     */
    private void initView() {
        this.ret = findViewById(R.id.ret);
        this.ret.setVisibility(View.GONE);
        this.title = (TextView) findViewById(R.id.title);
        this.title.setText(getResources().getString(R.string.main_product_name));
        this.personalCentel = findViewById(R.id.person_container);
        this.xiangche = findViewById(R.id.xiangche_container);
        this.shiping = findViewById(R.id.shiping_container);
        this.fenxiang = findViewById(R.id.fenxiang_container);
        this.anfang = findViewById(R.id.anfang_container);
        this.jiluyi = findViewById(R.id.jiluyi_container);
        this.userName = (TextView) findViewById(R.id.main_username_tv);
        this.userSign = (TextView) findViewById(R.id.main_userqianming_tv);
        this.userYear = (TextView) findViewById(R.id.main_useryear_tv);
        this.headerImage = (CircleImageView) findViewById(R.id.main_userhead_iv);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.jiluyi_container:
                // Recorder tile: opens RecorderActivity only when a device id is bound; otherwise
                // it shows the bind-first toast and stays here.
                if (EncoderData.isNotBlank(this.carTachId)) {
                    intent.setClass(this, RecorderActivity.class);
                    startActivity(intent);
                    return;
                }
                Toast.makeText(this, getResources().getString(R.string.bind_tach_first), Toast.LENGTH_SHORT).show();
                return;
            case R.id.fenxiang_container:
                intent.setClass(this, ShareParkActivity.class);
                startActivity(intent);
                return;
            case R.id.person_container:
                intent.setClass(this, PersonalCenterActivity.class);
                startActivity(intent);
                return;
            case R.id.shiping_container:
                intent.setClass(this, AboutUs.class);
                startActivity(intent);
                return;
            case R.id.anfang_container:
                intent.setClass(this, SafeMsgActivity.class);
                startActivity(intent);
                return;
            case R.id.xiangche_container:
                // Album tile: the same device-id check as the recorder tile, and it passes
                // "xiangce" as the intent's type to TimeLineActivity.
                if (EncoderData.isNotBlank(this.carTachId)) {
                    intent.setClass(this, TimeLineActivity.class);
                    intent.setType("xiangce");
                    startActivity(intent);
                    return;
                }
                Toast.makeText(this, getResources().getString(R.string.bind_tach_first), Toast.LENGTH_SHORT).show();
                return;
            default:
                return;
        }
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        // Reapplies the sound-and-vibrate option from the saved setting on every resume, so a
        // change made on another screen takes effect on return.
        this.options.setNotifyBySoundAndVibrate(FileUtils.getAnfangSet(this));
        // Each label is a resource prefix followed by the user's value; the car age puts the
        // number first, so an age of 3 shows "3" followed by the suffix string.
        this.userName.setText(new StringBuilder(String.valueOf(getResources().getString(R.string.main_user_name))).append(this.user.getUserName()).toString());
        this.userYear.setText(new StringBuilder(String.valueOf(this.user.getUserAge())).append(getResources().getString(R.string.main_user_carage)).toString());
        this.userSign.setText(new StringBuilder(String.valueOf(getResources().getString(R.string.main_user_sign))).append(this.user.getUserSign()).toString());
        // Read here rather than in onCreate, so binding a device on another screen unlocks the
        // recorder and album tiles as soon as this screen comes back.
        this.carTachId = FileUtils.getCarTachId(this);
        File file = FileUtils.avatorPath(this);
        if (file.exists()) {
            this.headerImage.setImageBitmap(DisPlayUtils.compressBitmap(file));
        } else if (this.user.getUserHead() != null && !"".equals(this.user.getUserHead())) {
            MyApplication.imageLoader.loadImage(this.user.getUserHead(), MyApplication.options, new ImageLoadingListener() {
                @Override // com.nostra13.universalimageloader.core.assist.ImageLoadingListener
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override // com.nostra13.universalimageloader.core.assist.ImageLoadingListener
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override // com.nostra13.universalimageloader.core.assist.ImageLoadingListener
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    MainActivity.this.headerImage.setImageBitmap(loadedImage);
                    try {
                        // Saves the downloaded bitmap to the avatar path, so later resumes take
                        // the local-file branch; a save failure is only printed and the image
                        // stays shown.
                        DisPlayUtils.saveAsFile(loadedImage, FileUtils.avatorPath(MainActivity.this).getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override // com.nostra13.universalimageloader.core.assist.ImageLoadingListener
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // Calls finish on every non-null activity in the shared list, this one included, before
        // the default back handling runs.
        for (int i = 0; i < MyApplication.activityList.size(); i++) {
            if (MyApplication.activityList.get(i) != null) {
                MyApplication.activityList.get(i).finish();
            }
        }
        super.onBackPressed();
    }

    private void setReLogin() {
        // Kept in a field because onDestroy must pass this same instance to
        // removeConnectionListener.
        this.connectionListener = new MyConnectionListener();
        EMChatManager.getInstance().addConnectionListener(this.connectionListener);
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        EMChatManager.getInstance().removeConnectionListener(this.connectionListener);
        super.onDestroy();
    }

    /**
     * Connection listener owned by this activity. onConnected does nothing, and onDisconnected
     * acts only on codes outside the two it filters, running its check through runOnUiThread.
     */
    private class MyConnectionListener implements EMConnectionListener {
        private MyConnectionListener() {
        }

        @Override // com.easemob.EMConnectionListener
        public void onConnected() {
        }

        @Override // com.easemob.EMConnectionListener
        public void onDisconnected(int error) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    if (error != -1023 && error != -1014) {
                        NetUtils.hasNetwork(MainActivity.this);
                    }
                }
            });
        }
    }
}
