/*
 * Sets up process-wide services once when the app starts and exposes them through static fields:
 * crash reporting, the chat SDK, a Volley request queue, and the image loader with shared display
 * options. Other classes read these statics directly, so they can only be used after onCreate has
 * run. imageLoader alone is filled when the class loads, but it works only after initImageLoader
 * configures that same singleton.
 */
package com.pridero.dvr.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.pridero.dvr.R;
import com.pridero.dvr.util.FileUtils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.easemob.chat.EMChat;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用application
 */
public class MyApplication extends Application {

    /**
     * Same object that initImageLoader initializes, since both come from
     * ImageLoader.getInstance().
     */
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    public static DisplayImageOptions options;

    public static RequestQueue queue;

    public static Context context;

    public static List<Activity> activityList;

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化腾讯Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // 设置全局context
        context = this;
        activityList = new ArrayList<Activity>();
        // Images are cached in memory and on disk and decoded as RGB_565, which takes 2 bytes per
        // pixel instead of 4 for ARGB_8888; default_fang is shown for both failed loads and empty
        // URIs.
        options = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.default_fang)
                .showImageForEmptyUri(R.drawable.default_fang).build();
        // Chat SDK options are set before init, and setAppInited comes only after init.
        EMChat.getInstance().setDebugMode(false);
        EMChat.getInstance().setAutoLogin(true);
        EMChat.getInstance().init(this);
        EMChat.getInstance().setAppInited();
        initImageLoader(getApplicationContext());
        queue = Volley.newRequestQueue(getApplicationContext());
    }

    public static void initImageLoader(Context context) {
        // Loader threads run at NORM_PRIORITY - 2, that is 5 - 2 = 3, with the newest requests
        // served first. The disc size is 50 * 1024 * 1024 = 52,428,800 bytes, names come from an
        // MD5 generator, and files go under FileUtils.picDir.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging()
                .discCacheFileCount(50).discCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCacheFileCount(100)
                .discCache(new UnlimitedDiscCache(new File(FileUtils.picDir(context))))
                .build();
        ImageLoader.getInstance().init(config);
    }
}
