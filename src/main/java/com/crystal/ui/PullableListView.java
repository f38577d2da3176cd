/*
 * Tells PullToRefreshLayout whether the list is at an edge. canPullDown checks the top and
 * canPullUp the bottom, both using the adapter count and the laid-out child views.
 */
package com.crystal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that tells PullToRefreshLayout when it sits at its top or bottom edge.
 */
public class PullableListView extends ListView implements Pullable {

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** True when the list is empty or its first item is fully shown at the top. */
	@Override
	public boolean canPullDown() {
		if (getCount() == 0) {
			return true;
		}
		// getChildAt counts visible views starting from the first visible position, so index 0 is
		// item 0 here. A top of at least 0 means that item is not scrolled partly out of view.
		return getFirstVisiblePosition() == 0 && getChildCount() > 0
				&& getChildAt(0).getTop() >= 0;
	}

	/** True when the list is empty or its last item is fully shown at the bottom. */
	@Override
	public boolean canPullUp() {
		if (getCount() == 0) {
			return true;
		}
		if (getLastVisiblePosition() != getCount() - 1) {
			return false;
		}
		// Converts the adapter position into a child index. For example, with items 10 to 14
		// visible, item 14 is child index 4.
		View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		return last != null && last.getBottom() <= getHeight();
	}
}
