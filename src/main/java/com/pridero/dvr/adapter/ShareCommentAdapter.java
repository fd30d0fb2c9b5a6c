/*
 * Binds comment maps to rows showing the commenter's avatar, user name, comment text and the
 * comment date, reusing row views through a ViewHolder kept in the view tag.
 */
package com.pridero.dvr.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.view.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 车位共享详情页评论区列表Adapter
 *
 */
public class ShareCommentAdapter extends BaseAdapter {

	private List<Map<String, String>> data;
	
	public ShareCommentAdapter(List<Map<String, String>> data) {
		this.data = data;
	}
	@Override
	public int getCount() {
		return data.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = data.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_comment, null);
			holder.headView = (CircleImageView) convertView.findViewById(R.id.share_header);
			holder.userView = (TextView) convertView.findViewById(R.id.share_username);
			holder.commentView = (TextView) convertView.findViewById(R.id.share_comment);
			holder.timeView = (TextView) convertView.findViewById(R.id.share_comment_time);
			convertView.setTag(holder);
		}
		holder = (ViewHolder) convertView.getTag();
		// The avatar URL under "u_avator" is loaded through the shared image loader with the
		// app-wide display options.
		MyApplication.imageLoader.displayImage(map.get("u_avator"), holder.headView, MyApplication.options);
		holder.userView.setText(map.get("user_name"));
		holder.commentView.setText(map.get("comment"));
		// create_time holds Unix seconds as text, multiplied by 1000 to get milliseconds; a
		// missing or non-numeric value makes Long.parseLong throw NumberFormatException.
		Long time = Long.parseLong(map.get("create_time")) * 1000;
		// Only the day part is shown, formatted with the device's default locale and time zone, so
		// the same timestamp can show a different day in another zone.
		holder.timeView.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)));
		return convertView;
	}
	
	class ViewHolder{
		CircleImageView headView;
		TextView userView;
		TextView commentView;
		TextView timeView;
	}
}
