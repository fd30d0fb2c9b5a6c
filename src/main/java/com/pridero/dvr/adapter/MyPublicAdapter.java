/*
 * Shows one row per day: a day label taken from days and a container filled with one inflated
 * child for each entry of lists at the same index. With type "mypublic" each child shows an image
 * and text and opens ShareParkDetailActivity when tapped; any other type shows message text with
 * its time and has no click action. lists and days are parallel lists, and the row count comes
 * from days, so lists needs at least as many elements.
 */
package com.pridero.dvr.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.activity.MyPublicActivity;
import com.pridero.dvr.activity.ShareParkDetailActivity;
import com.pridero.dvr.app.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 
 * 我的发布列表适配器
 *
 */
public class MyPublicAdapter extends BaseAdapter {

	List<List<Map<String, String>>> lists;
	String type;
	List<String> days;
	LinearLayout.LayoutParams params;
	private Context context;

	public MyPublicAdapter(List<List<Map<String, String>>> lists,List<String> days, String type,Context context) {
		this.lists = lists;
		this.type = type;
		this.days = days;
		this.context = context;
		// One LayoutParams instance is shared by every child view, with margins of 5, 10, 5 and 5
		// pixels (left, top, right, bottom).
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 10, 5, 5);
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The new holder is only used when a view is inflated; for a recycled view it is replaced
		// by the tag read back below.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anfang_item, null);
			holder.timeText = (TextView) convertView.findViewById(R.id.my_public_time_text);
			holder.container = (LinearLayout) convertView.findViewById(R.id.anfang_item_container);
			convertView.setTag(holder);
		}
		holder = (ViewHolder) convertView.getTag();
		if("mypublic".equals(type)){
			holder.timeText.setText(days.get(position));
			// A recycled row still holds the previous day's children, so the container is emptied
			// and rebuilt from this day's entries on every bind.
			holder.container.removeAllViews();;
			if (holder.container.getChildCount() == 0) {
				for (int i=0;i<lists.get(position).size();i++){//一天多个位置
					// Inflating against parent without attaching lets the layout's own parameters
					// resolve; they are then replaced by the shared params.
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_public_timeline, parent, false);
					TextView contentText = (TextView) view.findViewById(R.id.my_public_content_text);
					contentText.setText(lists.get(position).get(i).get("content"));
					ImageView publicImage = (ImageView) view.findViewById(R.id.my_public_time_image);
					MyApplication.imageLoader.displayImage(lists.get(position).get(i).get("image_path"), publicImage, MyApplication.options);
					
					String share_id = lists.get(position).get(i).get("share_id");
					String image_path = lists.get(position).get(i).get("image_path");
					String create_time = lists.get(position).get(i).get("create_time");
					String username = lists.get(position).get(i).get("username");
					String car_name = lists.get(position).get(i).get("car_name");
					holder.container.addView(view);
					// Each child gets its own listener carrying that entry's fields, so tapping
					// opens the detail page for that entry.
					view.setOnClickListener(new onPublicItemClick(share_id, image_path, create_time, username, car_name));
					view.setLayoutParams(params);
				}
			}
		}else{
			// Message rows show the entry's content and create_time as plain text and get no click
			// listener.
			holder.timeText.setText(days.get(position));
			holder.container.removeAllViews();
			if (holder.container.getChildCount() == 0) {
				for (int i=0;i<lists.get(position).size();i++){
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.anfnag_message, parent, false);
					TextView contentView = (TextView) view.findViewById(R.id.anfang_message);
					TextView timeView = (TextView) view.findViewById(R.id.anfang_message_time);
					contentView.setText(lists.get(position).get(i).get("content"));
					timeView.setText(lists.get(position).get(i).get("create_time"));
					holder.container.addView(view);
					view.setLayoutParams(params);
				}
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView timeText;// 时间
		View view;
		LinearLayout container;// 内容容器
		ImageView publicImage;// 发布项的图片
		TextView conentText;// 发布项的内容
		TextView msgView;// 发布项消息
	}
	
	private class onPublicItemClick implements View.OnClickListener{
		private String share_id;
		private String image_path;
		private String create_time;
		private String username;
		private String car_name;
		public onPublicItemClick(String share_id,String image_path,String create_time,String username,String car_name){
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
			// The cast requires the adapter to have been built with a MyPublicActivity; any other
			// context throws ClassCastException here.
			MyPublicActivity activity = (MyPublicActivity) context;
			activity.startActivity(intent);
		}
	}

}
