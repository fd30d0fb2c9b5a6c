package com.pridero.dvr.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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
		if (getCount() == 0) {
			return true;
		}
		View first = getChildAt(0);
		return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
	}

	@Override
	public boolean canPullUp() {
		if (getCount() == 0) {
			return true;
		}
		View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		return getLastVisiblePosition() == getCount() - 1 && last != null && last.getBottom() <= getMeasuredHeight();
	}

}
