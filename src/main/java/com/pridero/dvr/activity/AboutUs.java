/*
 * About screen that shows the app's version name and has a back arrow and a rating entry. The
 * rating entry opens this package's store page in whatever app handles the link.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;

public class AboutUs extends Activity implements View.OnClickListener {
    private View rankView;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joins the shared activity list, so MainActivity's back handling can finish this screen
        // too.
        MyApplication.activityList.add(this);
        setContentView(R.layout.about_us);
        initView();
    }

    private void initView() {
        TextView versionView = (TextView) findViewById(R.id.version_view);
        TextView titleView = (TextView) findViewById(R.id.title);
        this.rankView = findViewById(R.id.pingfen_container);
        titleView.setText(getResources().getString(R.string.about_us));
        ImageView backView = (ImageView) findViewById(R.id.ret);
        backView.setOnClickListener(this);
        this.rankView.setOnClickListener(this);
        versionView.setText(getVersion());
    }

    /**
     * Reads versionName for this app's own package from the package manager; if
     * NameNotFoundException is thrown, it falls back to "1.0".
     */
    private String getVersion() {
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.0";
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pingfen_container:
                // The page address ends in the name getPackageName returns, so it follows whatever
                // package this build runs as.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
                return;
            case R.id.ret:
                // The back arrow acts like the system back key.
                onBackPressed();
                return;
            default:
                return;
        }
    }
}
