/*
 * Lays out shared-parking images three to a row, with rows alternating between two layouts that
 * place the large image on opposite sides. data is a flat list of maps, and row p shows items 3p,
 * 3p+1 and 3p+2. Each shown image gets a listener that opens ShareParkDetailActivity with that
 * entry's share_id, image_path, create_time, username and car_name.
 */
package com.pridero.dvr.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pridero.dvr.R;
import com.pridero.dvr.activity.ShareParkDetailActivity;
import com.pridero.dvr.app.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 车位共享图片列表Adapter
 *
 */
public class FengxiangAdapter extends BaseAdapter {

	private List<Map<String, String>> data;
	private Context context;
	
	public FengxiangAdapter(Context context,List<Map<String, String>> data) {
		this.context = context;
		this.data = data;
	}
	@Override
	public int getCount() {
		// Rounds up so a partly filled last row still appears: 7 items give ceil(2.33) = 3 rows,
		// the last holding only item 6.
		return (int) Math.ceil(data.size() / 3.0);
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions 0 and 1 map to themselves and later ones to position % 2, so rows alternate 0,
		// 1, 0, 1; row 4 gives 0 and row 5 gives 1.
		return position >= 2 ? position % 2 : position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view comes back for the same view type, so the holder's three image fields
		// always match the layout that was inflated for it.
		if(convertView == null){
			int viewType = getItemViewType(position);
			holder = new ViewHolder();
			switch (viewType) {
			case 0:
				//left
				convertView = LayoutInflater.from(context).inflate(R.layout.fengxiang_list_item_left, null);
				holder.leftImg = (ImageView) convertView.findViewById(R.id.left_top_img);
				holder.centerImg = (ImageView) convertView.findViewById(R.id.left_bottom_img);
				holder.rightImg = (ImageView) convertView.findViewById(R.id.right_img);
				break;
			case 1:
				//right
				convertView = LayoutInflater.from(context).inflate(R.layout.fengxiang_list_item_right, null);
				holder.leftImg = (ImageView) convertView.findViewById(R.id.left_img);
				holder.centerImg = (ImageView) convertView.findViewById(R.id.right_top_img);
				holder.rightImg = (ImageView) convertView.findViewById(R.id.right_bottom_img);
				break;

			default:
				break;
			}
			convertView.setTag(holder);
		}
		
		holder = (ViewHolder) convertView.getTag();
		/*左边照片和字段*/
		if(data.size()-1 >= position * 3){
			holder.leftImg.setVisibility(ImageView.VISIBLE);
			MyApplication.imageLoader.displayImage(data.get(position * 3).get("image_path"), holder.leftImg, MyApplication.options);
			// A new listener is set on every bind so a recycled view opens the entry it now shows,
			// not the one it showed before.
			holder.leftImg.setOnClickListener(new ClickListener(data.get(position * 3).get("share_id"),data.get(position * 3).get("image_path"),data.get(position * 3).get("create_time"),data.get(position * 3).get("username"),data.get(position * 3).get("car_name")));
		}
		
		if(data.size()-1 >= position * 3 + 1){
			/*中间照片和字段*/
			holder.centerImg.setVisibility(ImageView.VISIBLE);
			MyApplication.imageLoader.displayImage(data.get(position * 3 + 1).get("image_path"), holder.centerImg, MyApplication.options);
			holder.centerImg.setOnClickListener(new ClickListener(data.get(position * 3 + 1).get("share_id"),data.get(position * 3 + 1).get("image_path"),data.get(position * 3 + 1).get("create_time"),data.get(position * 3 + 1).get("username"),data.get(position * 3 + 1).get("car_name")));
		}else{
			// INVISIBLE rather than GONE keeps the empty slot's space, so the other images keep
			// their places; it also hides an image left over from a recycled row.
			holder.centerImg.setVisibility(ImageView.INVISIBLE);
		}
		
		if(data.size()-1 >= position * 3 + 2){
			/*右边照片和字段*/
			holder.rightImg.setVisibility(ImageView.VISIBLE);
			MyApplication.imageLoader.displayImage(data.get(position * 3 + 2).get("image_path"), holder.rightImg, MyApplication.options);
			holder.rightImg.setOnClickListener(new ClickListener(data.get(position * 3 + 2).get("share_id"),data.get(position * 3 + 2).get("image_path"),data.get(position * 3 + 2).get("create_time"),data.get(position * 3 + 2).get("username"),data.get(position * 3 + 2).get("car_name")));
		}else{
			holder.rightImg.setVisibility(ImageView.INVISIBLE);
		}
		return convertView;
	}

	private class ViewHolder{
		ImageView leftImg;
		ImageView centerImg;
		ImageView rightImg;
	}
	
	/**
	 * Holds one entry's five fields, captured at bind time, and passes them on as intent extras
	 * under the same key names.
	 */
	private class ClickListener implements View.OnClickListener{
		private String share_id;
		private String image_path;
		private String create_time;
		private String username;
		private String car_name;
		public ClickListener(String share_id,String image_path,String create_time,String username,String car_name){
			this.share_id = share_id;
			this.image_path = image_path;
			this.create_time = create_time;
			this.username = username;
			this.car_name = car_name;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context,ShareParkDetailActivity.class);
			intent.putExtra("share_id",share_id);
			intent.putExtra("image_path",image_path);
			intent.putExtra("create_time",create_time);
			intent.putExtra("username",username);
			intent.putExtra("car_name",car_name);
			context.startActivity(intent);
		}
	}
}
