package com.pridero.dvr.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * ExpandableListView content for PullToRefreshLayout: a pull down may start when the list is
 * empty or its first row is at the top, a pull up when it is empty or its last row ends at the
 * bottom.
 */
public class PullableExpandableListView extends ExpandableListView implements Pullable {

	public PullableExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		return PullableListView.canPullDown(this);
	}

	@Override
	public boolean canPullUp() {
		return PullableListView.canPullUp(this);
	}

}
