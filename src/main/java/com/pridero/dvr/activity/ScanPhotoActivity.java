/*
 * Shows the images of one album in a swipeable pager and lets the user save, delete, or crop and
 * then edit the image on screen. onCreate sends the album request and initView binds the views.
 * The response fills albums, and initViewPager then copies each image_path into imagePaths, which
 * backs the adapter, and wires the buttons. albums and imagePaths are parallel lists indexed by
 * currentPosition, which onPageSelected keeps in step with the pager. Saving and cropping read the
 * image from the image loader's disc cache, and the crop result returns through onActivityResult,
 * which hands a saved copy to EditPhotoActivity.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.bean.Album;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.pridero.dvr.touchgallery.GalleryViewPager;
import com.pridero.dvr.touchgallery.UrlPagerAdapter;
import com.pridero.dvr.util.DisPlayUtils;
import com.pridero.dvr.util.FileUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片的本地／服务端预览（自带编辑功能）
 *
 */
public class ScanPhotoActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private GalleryViewPager viewPager;
    private UrlPagerAdapter photoAdapter;
    private List<Album> albums;  //图片列表
    private Intent editIntent;  //跳转编辑界面
    private List<String> imagePaths = new ArrayList<>(); //加载的图片
    private TextView titleView, indexView;
    private ImageView saveButton, deleteButton, backView;
    private ImageButton editButton;
    /**
     * Album to show, read from the launching intent in onCreate and sent with both the detail
     * request and the delete request.
     */
    private String album_id;

    /**
     * Index of the page on screen, used for both albums and imagePaths; it starts at 0 and is
     * changed only by onPageSelected.
     */
    private int currentPosition;
    private ProgressDialog dialog;
    //裁剪后的uri
    private Uri outUri;
    /**
     * Path of the cropped copy written in onActivityResult and passed to EditPhotoActivity as the
     * fileName extra.
     */
    private String fileName;
    //待裁剪图片uri
    private Uri cropuri;
    //data requst 代码
    public static final int PHOTO_PICKED_WITH_DATA = 0x1111;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.activityList.add(this);
        // albums must exist before getData, because the response callback appends to it.
        albums = new ArrayList<>();
        setContentView(R.layout.scan_photos);
        album_id = getIntent().getStringExtra("album_id");
        // The request goes out before initView, but initViewPager, reached from the response, uses
        // the views that initView looks up, so those lookups must stay in onCreate.
        getData();
        initView();
    }

    private void initView() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.photo_detail_title);
        editButton = (ImageButton) findViewById(R.id.ibtn_change);
        editButton.setImageResource(R.drawable.edit_photo_icon);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);

        backView = (ImageView) findViewById(R.id.ret);
        viewPager = (GalleryViewPager) findViewById(R.id.photo_scan_viewpager);
        saveButton = (ImageView) findViewById(R.id.saveimage_btn);
        deleteButton = (ImageView) findViewById(R.id.deleteimage_btn);
        indexView = (TextView) findViewById(R.id.index_view);

    }

    /**
     * Runs from the album response: fills imagePaths, attaches the adapter and page listener, and
     * only then wires back, save and delete, so those buttons do nothing until the response has
     * been handled.
     */
    private void initViewPager() {
        addImagePaths();
        photoAdapter = new UrlPagerAdapter(this, imagePaths);
        viewPager.setAdapter(photoAdapter);
        viewPager.setOnPageChangeListener(this);
        backView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // The counter starts on the first page, so with 5 albums it reads 1/5.
        indexView.setText("1/" + albums.size());

    }

    /**
     * Appends in album order, so index i in imagePaths and in albums refers to the same image.
     */
    private void addImagePaths() {
        for (int i = 0; i < albums.size(); i++) {
            imagePaths.add(albums.get(i).image_path);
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
        // position is zero-based and the counter is one-based, so page index 2 of 5 images reads 3/5.
        currentPosition = position;
        indexView.setText(currentPosition + 1 + "/" + albums.size());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ret:
                onBackPressed();
                break;

            case R.id.ibtn_change:
                startCrop();
                break;

            case R.id.saveimage_btn:
                savePicToLocal();
                break;

            case R.id.deleteimage_btn:
                deletePic();
                break;

            default:
                break;
        }
    }

    /**
     * 保存当前图片
     */
    private void savePicToLocal() {
        // An empty list means nothing was loaded or every image was deleted, so there is nothing
        // to save.
        if (imagePaths.size() > 0) {
            String path = imagePaths.get(currentPosition);
            // The file is copied from the image loader's disc cache entry for this URL instead of
            // being downloaded again.
            File cachefile = MyApplication.imageLoader.getDiscCache().get(path);
            // The target name is the last 8 characters of the path plus .jpg, so a path ending in
            // ab12cd34 is saved as ab12cd34.jpg in the photo folder.
            String uuid = path.substring(path.length() - 8, path.length());
            File file = new File(FileUtils.photoFile(ScanPhotoActivity.this), uuid + ".jpg");
            // A non-empty file with that name counts as already saved and the copy is skipped;
            // length() is 0 when the file does not exist.
            if (file.length() > 0) {
                Toast.makeText(this, getResources().getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
            } else {
                // copyFile's boolean result chooses between the success and the failure message.
                boolean flag = FileUtils.copyFile(cachefile, file);
                if (flag) {
                    Toast.makeText(this, getResources().getString(R.string.imagesave_success), Toast.LENGTH_SHORT).show();
                    // The media scanner broadcast makes the new file appear in the device gallery.
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    sendBroadcast(intent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.imagesave_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 删除当前图片
     */
    private void deletePic() {
        // Only sends the request; the local lists change in the delete response, and only when it
        // reports success.
        if (albums.size() > 0) {
            deleteImageFromServer(album_id, albums.get(currentPosition).getImage_id());
        }
    }

    /**
     * 裁剪当前图片，裁剪完成后进入编辑界面
     */
    private void startCrop() {
        if (albums.size() > 0) {
            String path = albums.get(currentPosition).image_path;
            // Crops the disc-cached file for the current image's URL, not a fresh download.
            File cachefile = MyApplication.imageLoader.getDiscCache().get(path);
            String filepath = cachefile.getPath();
            // The bitmap is decoded only to learn its size; if decoding fails, nothing happens.
            Bitmap picBm = BitmapFactory.decodeFile(filepath);
            if (picBm != null) {
                //裁剪图片
                cropuri = Uri.fromFile(new File(filepath));
                // The crop writes to a fixed file named outpic in the pic folder, and
                // onActivityResult reads it back through outUri.
                outUri = Uri.fromFile(new File(FileUtils.picDir(this), "outpic"));
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(cropuri, "image/*");
                intent.putExtra("crop", "true");
                // Using the image's own width and height as both aspect and output size keeps its
                // proportions: a 1920x1080 image gets a 1920:1080 frame and a 1920x1080 output.
                intent.putExtra("aspectX", picBm.getWidth());
                intent.putExtra("aspectY", picBm.getHeight());
                intent.putExtra("outputX", picBm.getWidth());
                intent.putExtra("outputY", picBm.getHeight());
                intent.putExtra("output", outUri);
                intent.putExtra("noFaceDetection", true); // no face detection
                // With return-data false, the cropped image comes back only in the output file,
                // not in the result intent.
                intent.putExtra("return-data", false);
                startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
            }
        }
    }

    private void getData() {
        Map<String, String> map = new HashMap<>();
        // The album id is posted to the album detail URL, and one Album is built from each element
        // of body.
        map.put("ablum_id", album_id);
        HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.ALBUMDETAIL, map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String code = obj.optString("errcode");
                    // errcode is compared as a string here; any value other than "0" leaves albums
                    // empty.
                    if ("0".equals(code)) {
                        // If body is missing, array is null and the loop throws, so the catch
                        // below skips initViewPager.
                        JSONArray array = obj.optJSONArray("body");
                        for (int i = 0; i < array.length(); i++) {
                            Album album = new Album();
                            JSONObject array_obj = array.optJSONObject(i);
                            album.image_path = array_obj.optString("image_path");
                            album.image_id = array_obj.optString("image_id");
                            album.lat = array_obj.optString("lat");
                            album.lan = array_obj.optString("lan");
                            albums.add(album);
                        }
                    }
                    // Runs for any errcode, so the pager is built even when no albums were added.
                    initViewPager();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void deleteImageFromServer(String album_id, String image_id) {
        Map<String, String> map = new HashMap<>();
        map.put("album_id", album_id);
        map.put("image_id", image_id);
        HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.DELETEALBUM, map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // errcode is read as an int here, unlike the string comparison in getData.
                    int code = obj.optInt("errcode");
                    if (code == 0) {
                        // Both lists drop the same index so they stay aligned; currentPosition is
                        // unchanged, so the counter then refers to the image that moved into that
                        // slot, e.g. deleting page 3 of 5 shows 3/4.
                        imagePaths.remove(currentPosition);
                        albums.remove(currentPosition);

                        if (albums.size() > 0) {
                            indexView.setText(currentPosition + 1 + "/" + albums.size());
                        } else {
                            // With no images left, the counter reads 0/0.
                            indexView.setText(0 + "/" + albums.size());
                        }
                        photoAdapter.notifyDataSetChanged();
                        Toast.makeText(ScanPhotoActivity.this, getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crop started by startCrop is handled; any other result leaves this
        // screen as it was.
        if (requestCode == PHOTO_PICKED_WITH_DATA && resultCode == RESULT_OK) {
            if (outUri != null) {
                // outUri is the file the crop wrote; if it cannot be read, the editor is not
                // opened.
                Bitmap bitmap = getBitmapFromUri(outUri);
                if (bitmap != null) {
                    dialog = new ProgressDialog(this);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    editIntent = new Intent(ScanPhotoActivity.this, EditPhotoActivity.class);
                    // The bitmap is saved again under the fixed name cropphoto, so each edit
                    // overwrites the previous one.
                    fileName = FileUtils.picDir(ScanPhotoActivity.this) + File.separator + "cropphoto";
                    try {
                        DisPlayUtils.saveAsFile(bitmap, fileName);
                    } catch (IOException e) {
                        // A failed save is told, and the editor is not opened.
                        e.printStackTrace();
                        dialog.dismiss();
                        Toast.makeText(this, getResources().getString(R.string.imagesave_fail), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    editIntent.putExtra("city", " ");
                    // The editor receives a file path, not the bitmap itself.
                    editIntent.putExtra("fileName", fileName);
                    dialog.dismiss();
                    startActivity(editIntent);
                }
            }
        }
    }

    /**
     * 从Uri读取图片，失败时返回null
     */
    public Bitmap getBitmapFromUri(Uri uri) {
        // Returns null on any exception, such as a missing or undecodable file, so callers must
        // check the result.
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return bitmap;
    }
}
