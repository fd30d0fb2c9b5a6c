package com.pridero.dvr.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.wheelview.WheelViewAdapter;

import java.util.ArrayList;

/**
 * Wheel items over a list of strings, one item_birth_year row each. The item at currentItem is
 * shown in maxTextSize and every other item in minTextSize (both sp). The list is read on each
 * call, so a caller may refill it in place.
 */
public class CalendarTextAdapter implements WheelViewAdapter {

	private Context context;
	private ArrayList<String> list;
	private int currentItem;
	private int maxTextSize;
	private int minTextSize;
	private DataSetObservable dataSetObservable = new DataSetObservable();

	public CalendarTextAdapter(Context context, ArrayList<String> list, int currentItem, int maxTextSize,
			int minTextSize) {
		this.context = context;
		this.list = list;
		this.currentItem = currentItem;
		this.maxTextSize = maxTextSize;
		this.minTextSize = minTextSize;
	}

	@Override
	public int getItemsCount() {
		return list.size();
	}

	public CharSequence getItemText(int index) {
		return list.get(index);
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = getEmptyItem(convertView, parent);
		TextView textView = (TextView) view.findViewById(R.id.tempValue);
		textView.setText(getItemText(index));
		textView.setTextSize(index == currentItem ? maxTextSize : minTextSize);
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_birth_year, parent, false);
		}
		return convertView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}
}
