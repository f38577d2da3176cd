/*
 * Watches vertical drags over its content and turns at most one drag per gesture into a refresh or
 * load-more callback. Both touch hooks go through checkPull: ACTION_DOWN records the start y, and
 * ACTION_MOVE compares the travel with the touch slop. It then asks the first Pullable child
 * whether its edge allows the pull. state blocks further callbacks until the listener calls the
 * matching finish method.
 */
package com.crystal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Holds one Pullable child. A drag down while the child canPullDown() calls onRefresh, a drag up
 * while it canPullUp() calls onLoadMore. No new call is made until refreshFinish/loadmoreFinish
 * ends the running one.
 */
public class PullToRefreshLayout extends RelativeLayout {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	private static final int INIT = 0;
	private static final int REFRESHING = 1;
	private static final int LOADING = 2;

	private OnRefreshListener mListener;
	private int state = INIT;
	private float downY;
	// Set once a call was made in the current gesture, so one drag makes at most one call.
	private boolean pulled;
	private int touchSlop;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Travel below the system touch slop counts as a tap or jitter, not a pull.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/** result: 0 ok, 1 failed, 2 no data; each ends the refresh. */
	public void refreshFinish(int result) {
		// Putting state back to INIT is what lets the next drag fire a callback again.
		state = INIT;
	}

	/** result: 0 ok, 1 failed, 2 no data; each ends the load. */
	public void loadmoreFinish(int result) {
		state = INIT;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true once a pull fires takes the rest of the gesture away from the child, so
		// the list stops scrolling with that drag.
		return checkPull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		checkPull(ev);
		// Consuming every event keeps ACTION_MOVE events arriving here after the layout has taken
		// over the gesture.
		return true;
	}

	private boolean checkPull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			Pullable pullable = getPullable();
			// Any one of these ends the move: a call already made in this gesture, a refresh or
			// load still running, no listener, or no Pullable child.
			if (pulled || state != INIT || mListener == null || pullable == null) {
				break;
			}
			// A positive dy is a drag downward from where the finger landed. For example, with a
			// slop of 16, moving from y 100 to y 120 gives dy 20, which pulls down if the child is
			// at its top.
			float dy = ev.getY() - downY;
			if (dy > touchSlop && pullable.canPullDown()) {
				pulled = true;
				state = REFRESHING;
				mListener.onRefresh(this);
				return true;
			}
			if (dy < -touchSlop && pullable.canPullUp()) {
				pulled = true;
				state = LOADING;
				mListener.onLoadMore(this);
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Returns the first child in child order that implements Pullable; any other children are
	 * skipped.
	 */
	private Pullable getPullable() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Pullable) {
				return (Pullable) child;
			}
		}
		return null;
	}
}
