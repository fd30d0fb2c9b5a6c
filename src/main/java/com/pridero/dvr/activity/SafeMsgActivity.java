/*
 * Shows security messages as three swipeable pages, each an AnFangFragment given its page index as
 * its "type" argument. Three tab labels jump to a page, a bar under them slides with the swipe,
 * and the label of the selected page is recoloured. The screen adds itself to the shared activity
 * list on create and removes itself on destroy.
 */
package com.pridero.dvr.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.AnfangAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.fragments.AnFangFragment;

import java.util.ArrayList;
import java.util.List;

public class SafeMsgActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private TextView titleView;
	private ViewPager viewPager;
	private TextView allView, brakeView, stopView;
	private View moveView;
	private int width;
	private LinearLayout.LayoutParams layoutParams;
	private ImageView backView;
	private LinearLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_anfang);
		MyApplication.activityList.add(this);
		initView();
		setData();
		setListener();
	}

	private void setData() {
		titleView.setText(getResources().getString(R.string.security_msg));
		List<Fragment> fragments = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			AnFangFragment fragment = new AnFangFragment();
			// 传一个type进去
			Bundle bundle = new Bundle();
			// Page index and type are the same number: 0, 1 or 2.
			bundle.putInt("type", i);
			fragment.setArguments(bundle);
			fragments.add(fragment);
		}

		viewPager.setAdapter(new AnfangAdapter(getSupportFragmentManager(),
				fragments));

	}

	private void setListener() {
		viewPager.setOnPageChangeListener(this);
		// 设置点击事件
		backView.setOnClickListener(this);
		allView.setOnClickListener(this);
		brakeView.setOnClickListener(this);
		stopView.setOnClickListener(this);
	}

	private void initView() {
		titleView = (TextView) findViewById(R.id.title);
		backView = (ImageView) findViewById(R.id.ret);
		allView = (TextView) findViewById(R.id.anfang_all);
		brakeView = (TextView) findViewById(R.id.anfang_brake);
		stopView = (TextView) findViewById(R.id.anfang_stop);
		moveView = findViewById(R.id.anfang_move_view);
		viewPager = (ViewPager) findViewById(R.id.anfang_view_pager);
		container = (LinearLayout) findViewById(R.id.anfang_text_container);
		layoutParams = (LinearLayout.LayoutParams) moveView.getLayoutParams();
		// One third of the screen width in pixels, used both as the indicator's width and as the
		// step between its positions.
		width = getWindowManager().getDefaultDisplay().getWidth() / 3;
		viewPager.setCurrentItem(0);
		// A limit above the three pages keeps all of the fragments alive rather than recreating
		// them when they leave the screen.
		viewPager.setOffscreenPageLimit(5);
		// The first label is coloured by hand, since onPageSelected is not called for the starting
		// page.
		allView.setTextColor(getResources().getColor(
				R.color.anfang_text_select_color));

	}

	@Override
	protected void onDestroy() {
		MyApplication.activityList.remove(this);
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixes) {
		layoutParams.width = width;
		// The bar tracks the swipe: on a 1080-pixel screen the width is 360, so halfway from page
		// 1 to page 2 (position 1, offset 0.5) puts its left edge at 540.
		layoutParams.leftMargin = (int) ((position + offset) * layoutParams.width);
		moveView.setLayoutParams(layoutParams);

	}

	@Override
	public void onPageSelected(int position) {
		// 选中不同页面后将选中view的颜色改变
		for (int i = 0; i < container.getChildCount(); i++) {
			TextView text = (TextView) container.getChildAt(i);
			if (position == i) {
				text.setTextColor(getResources().getColor(
						R.color.anfang_text_select_color));
			} else {
				text.setTextColor(getResources().getColor(
						R.color.anfang_text_unselect_color));
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Stop opens page 1 and brake opens page 2, so the labels must sit in the container in
		// that order for the highlight to land on the tapped label.
		switch (v.getId()) {
		case R.id.anfang_all:
			viewPager.setCurrentItem(0);
			break;
		case R.id.anfang_stop:
			viewPager.setCurrentItem(1);
			break;
		case R.id.anfang_brake:
			viewPager.setCurrentItem(2);
			break;
		case R.id.ret:
			onBackPressed();
			break;
		default:
			break;
		}

	}

}
