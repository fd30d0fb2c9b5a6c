/*
 * Rows inflate activity_lan_item and are reused through a ViewHolder kept in the view's tag. The
 * row text comes from text(position), which package subclasses override for other item types. The
 * check icon's visibility is set on every bind, so a reused row does not keep an old mark.
 */
package com.pridero.dvr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.dvr.R;

import java.util.List;
import java.util.Map;

/**
 * Car colour list. Each map shows its "color" value; the row at the selected position shows its
 * check mark. SexChangeAdapter shows plain strings the same way.
 */
public class PlusCarColorAdapter extends BaseAdapter {

	private List<?> list;

	private Context context;

	/**
	 * -1 until setSelectedPosition, so no row is marked at first.
	 */
	private int selectedPosition = -1;

	public PlusCarColorAdapter(List<Map<String, String>> list, Context context) {
		// This delegates to the package constructor that takes a list of any type; the map cast
		// happens only when text runs.
		this(context, list);
	}

	PlusCarColorAdapter(Context context, List<?> list) {
		this.list = list;
		this.context = context;
	}

	@SuppressWarnings("unchecked")
	String text(int position) {
		// Every entry must be a Map; an entry without a "color" key gives null text.
		return ((Map<String, String>) list.get(position)).get("color");
	}

	public void setSelectedPosition(int position) {
		// Nothing redraws here: the new mark appears only when the rows are bound again, for
		// example after notifyDataSetChanged.
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_lan_item, parent, false);
			holder.textView = (TextView) convertView.findViewById(R.id.tv_lan_item);
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_lan_item);
			convertView.setTag(holder);
		}
		holder = (ViewHolder) convertView.getTag();
		holder.textView.setText(text(position));
		// INVISIBLE keeps the icon's space, so marked and unmarked rows lay out alike.
		holder.imageView.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	class ViewHolder {
		TextView textView;
		ImageView imageView;
	}
}
