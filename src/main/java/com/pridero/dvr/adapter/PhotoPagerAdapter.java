/*
 * For each page, the adapter inflates image_view_only, hands its URL to the shared image loader
 * with the app's display options, and returns the inflated view itself as the page key.
 */
package com.pridero.dvr.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;

import java.util.ArrayList;

/**
 * Pager of the remote photos, one image per URL. The list is the caller's own, so appending a URL and calling
 * notifyDataSetChanged adds a page.
 */
public class PhotoPagerAdapter extends PagerAdapter {

	private ArrayList<String> imagePaths;

	private Context context;

	public PhotoPagerAdapter(ArrayList<String> imagePaths, Context context) {
		this.imagePaths = imagePaths;
		this.context = context;
	}

	@Override
	public int getCount() {
		return imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key is the view, so identity is the whole test.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(context).inflate(R.layout.image_view_only, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
		MyApplication.imageLoader.displayImage(imagePaths.get(position), imageView, MyApplication.options);
		// The pager expects instantiateItem to attach the page it returns, and destroyItem
		// detaches the same view.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
