package com.pridero.dvr.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView content for PullToRefreshLayout: a pull down may start when the list is empty or its
 * first item is at the top, a pull up when it is empty or its last item ends at the bottom.
 */
public class PullableListView extends ListView implements Pullable {

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		return canPullDown(this);
	}

	@Override
	public boolean canPullUp() {
		return canPullUp(this);
	}

	static boolean canPullDown(AbsListView list) {
		if (list.getCount() == 0) {
			return true;
		}
		View first = list.getChildAt(0);
		return list.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
	}

	static boolean canPullUp(AbsListView list) {
		if (list.getCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getLastVisiblePosition() - list.getFirstVisiblePosition());
		return list.getLastVisiblePosition() == list.getCount() - 1 && last != null
				&& last.getBottom() <= list.getMeasuredHeight();
	}

}
