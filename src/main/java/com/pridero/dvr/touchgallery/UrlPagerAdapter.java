package com.pridero.dvr.touchgallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridero.dvr.app.MyApplication;

import java.util.List;

/**
 * One page per image URL, each an ImageView loaded through MyApplication.imageLoader. The list is
 * read on each call, so after the caller removes an entry notifyDataSetChanged rebuilds the pages.
 */
public class UrlPagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> imageUrls;

    public UrlPagerAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        MyApplication.imageLoader.displayImage(imageUrls.get(position), imageView, MyApplication.options);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page counts as changed, so notifyDataSetChanged rebuilds them all from the list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
