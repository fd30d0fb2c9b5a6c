package com.pridero.dvr.adapter;

import android.content.Context;

import java.util.List;

/**
 * Sex choice list: one label a row, drawn as the car colour rows are.
 */
public class SexChangeAdapter extends PlusCarColorAdapter {

	public SexChangeAdapter(List<String> list, Context context) {
		super(context, list);
	}

	@Override
	String text(int position) {
		return (String) getItem(position);
	}
}
