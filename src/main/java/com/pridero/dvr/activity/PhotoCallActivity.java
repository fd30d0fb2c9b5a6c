/*
 * Requests pictures from the car's chat account and pages through them as they arrive. onCreate
 * shows a progress dialog and sends the text from the "command" extra through the Easemob chat
 * manager. Each Message with what 2 that reaches the public handler carries a "url". That URL is
 * appended to imagePaths, which the PhotoPagerAdapter shares, and the pager jumps to it. Refresh
 * resends the same command, save copies the current page's image from the image loader's disc
 * cache into the photo folder, and onDestroy sends STOP_PICTURE_MODE to the same account.
 */
package com.pridero.dvr.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.PhotoPagerAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.util.FileUtils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.io.File;
import java.util.ArrayList;

public class PhotoCallActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,View.OnClickListener{
    /**查看点照片图片集合*/
    private ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Built over imagePaths itself, so adding a URL to that list and calling notifyDataSetChanged
     * is enough to show a new page.
     */
    private PhotoPagerAdapter adapter;
    private EMConversation conversation;//环信会话
    /**
     * Index of the page last selected; savePicToLocal reads it, and it stays 0 until
     * onPageSelected runs.
     */
    private int currentPosition;//当前页位置
    /**
     * Chat account of the car, read once in onCreate; it names both the conversation and the
     * receiver of every command sent.
     */
    private String huanxin;//环信账号
    private String command;//命令
    private ProgressDialog dialog;//进度条
    /**
     * Set in onCreate to the latest instance and cleared in onDestroy when it is still this one,
     * so no destroyed screen is kept through it.
     */
    public static PhotoCallActivity instance;//单例模式
    /**当前页标记和总张数*/
    private TextView countView;
    private ViewPager viewPager;//pager控件
    private TextView savePicView;//保存照片
    private TextView refreshView;//刷新照片
    private Button exitBtn;//退出
    /**
     * Created while the activity is built on the main thread, so it runs on that looper and the
     * view updates below happen on the UI thread.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(
                android.os.Message msg) {
            if(msg.what==2){
                if(dialog!=null){
                    dialog.dismiss();
                }
                Bundle bundle = msg.getData();
                // The new URL goes to the end of the list the adapter shares, so earlier pages
                // keep their positions.
                imagePaths.add(bundle.getString("url"));
                adapter.notifyDataSetChanged();
                countView.setText((viewPager.getCurrentItem()+1)+"/"+imagePaths.size());
                // Moves to the newest picture; when the page changes, onPageSelected rewrites the
                // counter, e.g. the third URL gives size 3, index 2 and "3/3".
                viewPager.setCurrentItem(imagePaths.size()-1);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photocall);
        instance=this;
        // Shown before the command is sent and dismissed when the first image message arrives,
        // when the command fails to send, or when the screen is destroyed.
        dialog = new ProgressDialog(this);
        dialog.show();
        countView = (TextView) findViewById(R.id.record_count);
        viewPager = (ViewPager) findViewById(R.id.photo_call_pager);
        savePicView = (TextView) findViewById(R.id.savepic);
        refreshView = (TextView) findViewById(R.id.refresh);
        exitBtn = (Button) findViewById(R.id.photo_exit);
        savePicView.setOnClickListener(this);
        refreshView.setOnClickListener(this);
        adapter = new PhotoPagerAdapter(imagePaths, this);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        huanxin=FileUtils.getCarHuanXing(this);
        command = getIntent().getStringExtra("command");
        startConversation(command);
    }
    /**
     * 开始拍照指令会话
     * @param content
     */
    private void startConversation(String content){
        // Looked up by the car's account on each call, so the command and the later
        // STOP_PICTURE_MODE land in the same conversation.
        conversation = EMChatManager.getInstance().getConversation(huanxin);
        final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        TextMessageBody txtBody = new TextMessageBody(content);
        // 设置消息body
        message.addBody(txtBody);
        // 设置接收人
        message.setReceipt(huanxin);
        // 把消息加入到此会话对象中
        conversation.addMessage(message);
        // 发送消息
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {



            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int arg0, String arg1) {
                // The command did not go out, so no picture comes: the dialog closes with a toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(PhotoCallActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }



            @Override
            public void onProgress(int arg0, String arg1) {
            }
               });
    }
    public void exit(View v){
        finish();
    }
    @Override
    protected void onResume() {
        // The buttons are shown only while the screen is in the foreground and are hidden again in
        // onPause.
        savePicView.setVisibility(View.VISIBLE);
        refreshView.setVisibility(View.VISIBLE);
        exitBtn.setVisibility(View.VISIBLE);
        super.onResume();
    }
    @Override
    protected void onPause() {
        savePicView.setVisibility(View.INVISIBLE);
        refreshView.setVisibility(View.INVISIBLE);
        exitBtn.setVisibility(View.INVISIBLE);
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        handler.removeMessages(1);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // Tells the car to leave picture mode with a plain text message to the same account,
        // through the same send path as the command.
        startConversation("STOP_PICTURE_MODE");
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
    private void savePicToLocal(){
        String path = imagePaths.get(currentPosition);
        File cachefile = MyApplication.imageLoader.getDiscCache().get(path);//缓存照片
        // The file name is the last eight characters of the URL plus .jpg, e.g. a path ending in
        // ab12cd34 gives ab12cd34.jpg; a path shorter than eight characters makes substring throw.
        String name = path.substring(path.length()-8, path.length());
        File file = new File(FileUtils.photoFile(PhotoCallActivity.this),name+".jpg");
        // A missing file has length 0, so a non-empty file of that name means the picture was
        // saved before and nothing is copied.
        if(file.length()>0){
            Toast.makeText(PhotoCallActivity.this, getResources().getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
        }else{
            boolean flag= FileUtils.copyFile(cachefile, file);//缓存文件转到指定目录
            if(flag){
                Toast.makeText(PhotoCallActivity.this, getResources().getString(R.string.imagesave_success), Toast.LENGTH_SHORT).show();
                // Asks the media scanner to index the new file so gallery apps can list it.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
                intent.setData(Uri.fromFile(file));  
                sendBroadcast(intent);
            }else{
                Toast.makeText(PhotoCallActivity.this, getResources().getString(R.string.imagesave_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onPageScrollStateChanged(int arg0) {        
    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {        
    }
    @Override
    public void onPageSelected(int position) {
        currentPosition=position;
        // The counter is one-based: page 0 of 4 reads 1/4.
        countView.setText((position+1)+"/"+imagePaths.size());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.savepic:
            //保存照片
            if(imagePaths.size()>0){
                savePicToLocal();
            }
            break;
        case R.id.refresh:
            // Sends the same command again and reopens the dialog; the next image message closes
            // it.
            startConversation(command);
            dialog.show();
            break;
        default:
            break;
        }
    }
}
