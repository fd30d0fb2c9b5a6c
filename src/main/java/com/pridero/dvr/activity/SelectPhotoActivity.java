/*
 * Lets the user take a photo or pick one from the gallery, sends it to the system crop screen for
 * a 150x150 square, and saves the result as a JPEG named after the imagename extra in the pic
 * folder. Both sources lead to cropPhoto. The crop writes small.jpg at the root of external
 * storage, and its result, request code 3, decodes that file, compresses it and writes it to
 * FilePath. RESULT_OK is set only when that save runs, and the screen closes after any crop
 * result.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.util.DisPlayUtils;
import com.pridero.dvr.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 选择图片（拍照或相册）并裁剪保存
 *
 */
public class SelectPhotoActivity extends Activity implements View.OnClickListener {
	private TextView takePhotoView,selectPhotoView,cancelView;
	/**
	 * Request codes for gallery and camera; the crop uses the literal 3.
	 */
	private final int PHOTOREQUEST = 1,CAMERAREQUEST = 2;
	private Uri src;
	private Intent launchIntent;
	private String imageName,FilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_photo_popu);
		launchIntent = getIntent();
		imageName = launchIntent.getStringExtra("imagename");
		// FilePath is both where the camera writes its photo and where the final crop is saved, so
		// a camera shot is replaced by its own crop.
		FilePath = FileUtils.picDir(this) + File.separator + imageName + ".jpg";
		takePhotoView = (TextView) findViewById(R.id.take_photo_view);
		selectPhotoView = (TextView) findViewById(R.id.select_photo_view);
		cancelView = (TextView) findViewById(R.id.cancle_view);
		takePhotoView.setOnClickListener(this);
		selectPhotoView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		
	}

	private void photo(){
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full photo to FilePath instead of returning a thumbnail.
        src = Uri.fromFile(new File(FilePath));
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, src);
        startActivityForResult(openCameraIntent, CAMERAREQUEST);
    }
  private void album(){
	  Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, null);
	  openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
	  startActivityForResult(openAlbumIntent, PHOTOREQUEST);
  }
  private void cancle(){
	  
	  finish();
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      switch (requestCode)
          {
          case PHOTOREQUEST:
              if (resultCode == Activity.RESULT_OK)
                  {
            // The picked image's content URI goes straight to the crop screen.
            cropPhoto(data.getData());
                  }
              break;
          case CAMERAREQUEST:
              if (resultCode == Activity.RESULT_OK)
                  {
            	  // The camera result carries no image, so the photo is read back from FilePath.
            	  cropPhoto(Uri.fromFile(new File(FilePath)));
                  }
              break;
          case 3:
        	  // When data is null, small.jpg is not read and nothing is saved.
        	  if (data != null)
              {
              //获取图形
              Bitmap bitmap = BitmapFactory.decodeFile(Environment
                      .getExternalStorageDirectory().getPath() + File.separator + "small.jpg");
              //处理获取到的图片信息
              if(bitmap!=null)
              saveToFile(bitmap);
              }
              // Finishes after every crop result; the caller sees RESULT_OK only if saveToFile
              // could open the file, since an activity's default result is RESULT_CANCELED.
              finish();
        	  break;

          }
  }
  
  private void saveToFile(Bitmap bitmap){
		File file = new File(FilePath);
	    // The crop output goes through compressBitmap before being written as a JPEG at quality
	    // 100.
	    bitmap = DisPlayUtils.compressBitmap(bitmap);
		FileOutputStream fos = null;
	      try
	      {
	          fos = new FileOutputStream(file);
	          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	      } catch (FileNotFoundException e)
	      {
	          e.printStackTrace();
	          return;
	      }
	      finally
	      {
	          try
	              {
	        	  // fos stays null if the file could not be opened, so flush and close run only on
	        	  // an opened stream.
	        	  if (fos != null) {
	        		  fos.flush();
	        		  fos.close();
	        	  }
	              } catch (IOException e)
	              {
	              e.printStackTrace();
	              }
	      }
	      setResult(Activity.RESULT_OK);
  }
  public void cropPhoto(Uri uri)
  {
      Intent intent = new Intent("com.android.camera.action.CROP");
      intent.setDataAndType(uri, "image/*");
      intent.putExtra("crop", "true");
      //指定裁剪区域的宽度和高度
      intent.putExtra("aspectX", 1);
      intent.putExtra("aspectY", 1);
      //裁剪后显示图像的大小
      intent.putExtra("outputX", 150);
      intent.putExtra("outputY", 150);
      //设置输出
      Uri uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
      intent.putExtra("output", uritempFile);
      intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
      startActivityForResult(intent, 3);
  }

  @Override
  public void onClick(View v) {
	switch(v.getId()){
	case R.id.take_photo_view:
		photo();
		break;
	case R.id.select_photo_view:
		album();
		break;
	case R.id.cancle_view:
		cancle();
		break;
	}
}
}
