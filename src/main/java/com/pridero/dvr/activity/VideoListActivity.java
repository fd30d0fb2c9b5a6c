/*
 * Shows, in a grid, the video names reported through WifiConnect, and plays videos from a local
 * folder under external storage. On start it asks WifiConnect for the list. The reply arrives on
 * mHandler as message 22, which parses the names and triggers message 23. Message 23 requests a
 * preview frame for each video without a local jpg and schedules message 25 to refresh the grid.
 * Tapping an item plays the local copy through message 24 if it exists, or asks WifiConnect to
 * download it and shows a progress dialog, which a failed download (message 21) closes with a toast.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.VideoAdapter;
import com.pridero.dvr.bean.Videos;
import com.pridero.dvr.util.WifiConnect;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class VideoListActivity extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
View.OnClickListener {
    private final String TAG = "VideoListActivity";

    private GridView videoGrid;

    private List<Videos> videos;

    private TextView titleView;

    private ImageView backView;

    private VideoAdapter adapter;

    private int currentPosition;

    /**
     * Local folder where videos and their preview jpgs are looked up; every name from the device
     * is resolved against it.
     */
    private String rootPath = Environment.getExternalStorageDirectory().getAbsoluteFile()
            + File.separator + "Carkuda";

    private int clickPosition;

    private ProgressDialog downVideoDialog;

    private final int showCount = 30;
    private int count;
    private int divideCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videos = new ArrayList<Videos>();

        setContentView(R.layout.activity_videolist);

        videoGrid = (GridView) findViewById(R.id.video_grid);
        titleView = (TextView) findViewById(R.id.title);
        backView = (ImageView) findViewById(R.id.ret);
        titleView.setText(getResources().getString(R.string.video_list));
        titleView.setVisibility(View.VISIBLE);

        adapter = new VideoAdapter(videos, this);

        videoGrid.setAdapter(adapter);

        videoGrid.setOnItemClickListener(this);
        backView.setOnClickListener(this);
        videoGrid.setOnScrollListener(this);

        WifiConnect wifiConnect = new WifiConnect(VideoListActivity.this);
        // The list arrives later on mHandler as message 22; until then the grid is empty.
        wifiConnect.connectToHost(mHandler, "video");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Saved here because playVideo reads this index later, possibly after an asynchronous
        // download.
        clickPosition = position;
        File videoFile = new File(rootPath, videos.get(position).getName());
        if (videoFile.exists()) {
            mHandler.sendEmptyMessage(WifiConnect.VIDEODOWN);
        }else {
            WifiConnect mWifiConnect = new WifiConnect(VideoListActivity.this);
            // The request string is "download*" followed by the file name, the same "*"-separated
            // form used for frame requests.
            mWifiConnect.saveVideo(mHandler, "download"+"*"+videos.get(position).getName());
            downVideoDialog = new ProgressDialog(this);
            downVideoDialog.setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01b5,\ufffd\ufffd\ufffd\u053a\ufffd...");
            downVideoDialog.show();
        }
    }

    private List<Videos> getVideos(String str){
        videos.clear();
        JSONArray array;
        // A null reply leaves the list empty. Otherwise the part between the first and second "*"
        // must be a JSON array of names. For example, "list*[\"a.mp4\",\"../b.mp4\"]" yields only
        // a.mp4, because ../b.mp4 resolves outside rootPath.
        if (str!=null) {
            try {
                array = new  JSONArray(str.split("\\*")[1]);
                for (int i = 0; i < array.length(); i++) {
                    String name = array.getString(i);
                    if (!isInsideRoot(name)) {
                        continue;
                    }
                    videos.add(new Videos(name,null));
                }
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.video_no_data), Toast.LENGTH_SHORT).show();
            }
        }

        return videos;

    }

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved before the prefix
     * check. The trailing separator stops a sibling folder whose name only starts with the root's
     * name from matching. A null name or an I/O error counts as outside.
     */
    private boolean isInsideRoot(String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = new File(rootPath).getCanonicalPath() + File.separator;
            return new File(rootPath, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Created on the main thread when the activity is constructed, so every case runs on the UI
     * thread and may update views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // video list received
            case WifiConnect.VIDEOLIST:
                getVideos(msg.getData().getString("data"));

                adapter.notifyDataSetChanged();

                this.sendEmptyMessage(WifiConnect.VIDEOFRAME);
                break;

            // request missing preview frames
            case WifiConnect.VIDEOFRAME:
                count = adapter.getCount();
                divideCount = showCount >count?count:showCount;
                for (int i = 0; i < count; i++) {
                    // The preview name replaces every "mp4" in the video name with "jpg", e.g.
                    // a.mp4 becomes a.jpg; only missing previews are requested.
                    File image = new File(rootPath,videos.get(i).getName().replace("mp4", "jpg"));
                    if (!image.exists()) {
                        WifiConnect wifiConnect = new WifiConnect(VideoListActivity.this);
                        wifiConnect.saveVideoFrame(mHandler, "frame"+"*"+videos.get(i).getName());
                    }
                    currentPosition++;
                }

                // The grid refresh is scheduled once, after a fixed 1.5 s delay that is not tied
                // to the frame requests finishing.
                this.sendEmptyMessageDelayed(WifiConnect.REFRESH, 1500);
                break;

            // video available locally, play it
            case WifiConnect.VIDEODOWN:
                // The dialog exists only when a download was started; nulling the field keeps a
                // later local play from dismissing it again.
                if (downVideoDialog != null) {
                    downVideoDialog.dismiss();
                    downVideoDialog = null;
                }
                playVideo();

                break;
            // download failed (WifiConnect.ERROR)
            case WifiConnect.ERROR:
                if (downVideoDialog != null) {
                    downVideoDialog.dismiss();
                    downVideoDialog = null;
                }
                Toast.makeText(VideoListActivity.this, getResources().getString(R.string.load_fail), Toast.LENGTH_SHORT).show();
                break;
            // refresh preview images
            case WifiConnect.REFRESH:
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
            }
        };
    };


    private void playVideo() {
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        String type = "video/mp4";
        // Plays the item at clickPosition from rootPath as video/mp4, as a file Uri.
        Uri uri = Uri.fromFile(new File(rootPath, videos.get(clickPosition).getName()));
        intent.setDataAndType(uri, type);  
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
        case R.id.ret:
            onBackPressed();
            break;
        }
    }

}
