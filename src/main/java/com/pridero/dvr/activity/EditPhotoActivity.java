/*
 * Loads a photo from the "fileName" extra and, once the ImageView has laid out, redraws it at its
 * displayed size with a dark band across the bottom. The band carries the user name, car name,
 * date, a fixed caption and the city. Text typed in the EditText is mirrored into an overlay
 * TextView placed inside the band. The confirm button draws that text onto the same bitmap, saves
 * it as editphoto.jpg in FileUtils.picDir and opens PublicPhotoActivity with the path. onClick
 * reuses the canvas, paint, caption bounds and baseline built in addBackGround, so it depends on
 * the posted measuring step having run.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.util.DisPlayUtils;
import com.pridero.dvr.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class EditPhotoActivity extends Activity implements View.OnClickListener, TextWatcher{

	private FrameLayout frameLayout;
	private ImageView editPhoto;
	private Bitmap bm;
	private EditText editor;
	private TextView inputText;
	private Button surBtn;
	/**
	 * Longer input is split at character 16 into two drawn lines.
	 */
	private final int MAXSTRINGLENGTH = 16;
	/**
	 * Each text line is drawn this many pixels above or below the middle of the band.
	 */
	private final int TEXTGAP = 20;//文字行距 
	private Bitmap newBm;
	private Bitmap icon;
	private Rect rect;
	private Canvas canvas;
	private TextPaint textPaint;
	
	private int drawTextSize;//画在照片上字体大小
	private String userName;
	private String carName;
	private String year;
	private String month;
	private String day;
	private String city;
	private float y;//文字画笔绘制开始处的纵坐标
	private Rect textRect;
	private float sy;//相对于原始图片的缩放倍数
	private float sx;//相对于原始图片的缩放倍数
	/**
	 * Displayed height in pixels, computed as the drawable height times the image's vertical
	 * scale; factWidth is computed the same way.
	 */
	private int factHigh;
	private int factWidth;
	/**
	 * Bottom edge of the displayed image, measured from the frame top; used to place the overlay
	 * TextView.
	 */
	private int photoBottomY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_photos);
		MyApplication.activityList.add(this);
		bm = BitmapFactory.decodeFile(getIntent().getStringExtra("fileName"));
		city =getIntent().getStringExtra("city");
		// An empty city is replaced by the text "null", so the right-hand second line is never
		// blank.
		if(city.length() < 1)
		{
			city = "null";
		}
		initView();
		// Posting defers measuring until layout is done, when the image matrix and frame bounds
		// are known; the fields set below are filled before it runs, since onCreate returns first.
		editPhoto.post(new MeasureRunable());
		drawTextSize = DisPlayUtils.dip2px(EditPhotoActivity.this, 12);
		userName = getSharedPreferences("user", Context.MODE_PRIVATE).getString("username", null);
		carName = FileUtils.getCarName(this);
		Calendar calendar = Calendar.getInstance();
		year = new StringBuilder().append(calendar.get(Calendar.YEAR)).toString();
		// Calendar.MONTH counts from 0, so 1 is added.
		month = new StringBuilder().append(calendar.get(Calendar.MONTH)+1).toString();
		day = new StringBuilder().append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
	}
	
class MeasureRunable implements Runnable{

		@Override
		public void run() {
			factHigh = editPhoto.getDrawable().getBounds().height();
			factWidth = editPhoto.getDrawable().getBounds().width();
			Matrix matrix=editPhoto.getImageMatrix();
			// Index 0 holds the horizontal scale and index 4 the vertical scale. For example, a
			// 2000x1500 photo shown at 0.5 gives factWidth 1000 and factHigh 750.
			float [] values=new float[10] ;
			matrix.getValues(values);
			sy = values[4];
			sx = values[0];
			factHigh = (int) (sy*factHigh);
			factWidth = (int)(sx*factWidth);
			// The shown image is replaced by the composed bitmap, and the editing frame is
			// revealed only after that.
			editPhoto.setImageBitmap(addBackGround(bm));
			frameLayout.setVisibility(View.VISIBLE);//显示布局
			setTextViewParam();
		}
		
		
	}
	
	/**
	 * 设置textView左上角坐标
	 */
	private void setTextViewParam(){
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) inputText.getLayoutParams();
		// The left offset uses the caption bounds measured in addBackGround, so this must run
		// after it.
		params.x = textRect.width() + 45;
		// This puts the overlay at the middle of the band. With factHigh 750, it sits 93 px above
		// the image bottom.
		params.y = photoBottomY - factHigh/8;
		inputText.setLayoutParams(params);
	}
	
	private void initView(){
		frameLayout = (FrameLayout) findViewById(R.id.edit_photo_frame);
		editPhoto = (ImageView) findViewById(R.id.edit_photo_imageview);
		inputText = (TextView) findViewById(R.id.edit_photo_textview);
		editor = (EditText) findViewById(R.id.edit_photo_text);
		editor.addTextChangedListener(this);
		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView backView = (ImageView) findViewById(R.id.ret);
		backView.setOnClickListener(this);
		titleView.setText(getResources().getString(R.string.photo_detail_title));
		editPhoto.setImageBitmap(bm);
		surBtn = (Button) findViewById(R.id.btn_change);
		surBtn.setVisibility(View.VISIBLE);
		surBtn.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.ret:
			onBackPressed();
			break;
		case R.id.btn_change:
			String inputString = inputText.getText().toString().trim();
			// A 20-character input draws characters 0 to 15 on the upper line and the last 4 on
			// the lower line, both at caption width plus 45. Shorter text goes on the upper line
			// at caption width plus 25.
			if(inputString.length() > MAXSTRINGLENGTH )//可以输入16个字符，大于16开始换行绘制
			{
				String lineOne = inputString.substring(0, MAXSTRINGLENGTH);
				canvas.drawText(lineOne, textRect.width() + 45, y+factHigh/8-TEXTGAP, textPaint);
				String lineTwo = inputString.substring(MAXSTRINGLENGTH, inputString.length());
				canvas.drawText(lineTwo, textRect.width() + 45, y+factHigh/8+TEXTGAP, textPaint);
			}else {
				canvas.drawText(inputString, textRect.width() + 25, y+factHigh/8-TEXTGAP, textPaint);
			}
			// The fixed name means each confirm overwrites the previous edited photo.
			String fileName = FileUtils.picDir(this)+File.separator+"editphoto.jpg";
			try {
				DisPlayUtils.saveAsFile(newBm, fileName);
			} catch (IOException e) {
				// A failed save is told, and the next screen is not opened.
				e.printStackTrace();
				Toast.makeText(this, getResources().getString(R.string.imagesave_fail), Toast.LENGTH_SHORT).show();
				break;
			}
			// This is reached only when the save succeeded.
			Intent intent = new Intent(this, PublicPhotoActivity.class);
			intent.putExtra("filename", fileName);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}
	

	/**
	 * 添加背景框，显示时间与地点
	 */
	private Bitmap addBackGround(Bitmap src) {
	      if (null == src) {
	          return null;
	      }
	      int frameBottom = frameLayout.getBottom();
	      int frameTop = frameLayout.getTop();
	      // This is traced with the code's own numbers: frameTop 100, frameBottom 1100 and
	      // factHigh 750 give 1100 - 175 - 100 = 825.
	      photoBottomY = frameBottom - (frameBottom - factHigh)/2 -frameTop;
	    
	      // The bitmap is made at displayed size, so pixel positions drawn on it line up with the
	      // overlay's screen coordinates.
	      newBm = Bitmap.createBitmap(factWidth, factHigh, Bitmap.Config.ARGB_8888); 
	      canvas = new Canvas(newBm);
	      Paint rectPaint = new Paint();
	      // The alpha byte 0x90 makes the band semi-transparent.
	      rectPaint.setColor(0x902C2E32);
		  //绘制原始图片
		  canvas.drawBitmap(scaleBm(src,sx,sy), 0, 0, null);
	      // The band covers the bottom quarter of the image; with factHigh 750, it starts at y
	      // 563.
	      rect = new Rect(0, factHigh-factHigh/4, factWidth,
	    		  factHigh);
	      //绘制蒙层
	      canvas.drawRect(rect, rectPaint);
	      //绘制要写入的文字
	      textPaint = new TextPaint();
		  textPaint.setAntiAlias(true);// 设置画笔的锯齿效果  
		  textPaint.setColor(Color.WHITE);  
		  textPaint.setTextSize(drawTextSize);
		  textPaint.setSubpixelText(true);
		  textPaint.setTypeface(Typeface.MONOSPACE);
		  Paint.FontMetrics fm = textPaint.getFontMetrics();
		  // The baseline is set relative to the band's top edge; adding factHigh/8 and then plus
		  // or minus TEXTGAP gives the two text lines used here and in onClick.
		  y = factHigh *3/4 - fm.descent + (fm.bottom - fm.top) / 2;		  
		  
		  String str = new StringBuilder().append(userName).append(",").append(carName).toString();
		  String dateStr = new StringBuilder().append(month).append("/").append(day)
				  .append("/").append(year).toString();
		  String fromStr = getResources().getString(R.string.from_carkuda);
		  canvas.drawText(str, rect.left+10, y+factHigh/8-TEXTGAP,  textPaint);
		  canvas.drawText(dateStr, rect.left+10, y+factHigh/8+TEXTGAP, textPaint);

		  //地址信息
		  textRect = new Rect();
		  // The caption width right-aligns both the caption and the city, and it sets the left
		  // offset of the user's text.
		  textPaint.getTextBounds(fromStr, 0, fromStr.length(), textRect);
		  Paint linePaint = new Paint();
		  linePaint.setStrokeWidth(4);
		  linePaint.setColor(Color.WHITE);
		  linePaint.setAntiAlias(true);
		  canvas.drawText(fromStr, rect.right-textRect.width()-10, y+factHigh/8-TEXTGAP, textPaint);
		  canvas.drawText(city, rect.right-textRect.width()-10, y+factHigh/8+TEXTGAP, textPaint);
		  
		  canvas.save(Canvas.ALL_SAVE_FLAG);
		  canvas.restore();

	      return newBm;
  }
	
	private void drawInputText(String s){
		inputText.setText(s);
	}
	
	
	 /**
	  * The source is scaled by the displayed factors with filtering, so it exactly fills the new
	  * factWidth by factHigh bitmap.
	  */
	 private static Bitmap scaleBm(Bitmap bitmap, float sx, float sy) { 
	      Matrix matrix = new Matrix(); 
	      matrix.postScale(sx, sy); 
	      return Bitmap.createBitmap(bitmap, 0, 0,
	      bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
    }
	
	
	@Override
	protected void onDestroy() {
		// Frees the composed bitmap's pixel memory when the screen is destroyed.
		if(newBm != null)
			newBm.recycle();
		if(icon != null)
		icon.recycle();
		super.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The whole current text is copied to the overlay on each change; it is drawn onto the
		// bitmap only on confirm.
		drawInputText(s.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

}
