package com.zalmenix.swipeme.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so the page's own views get the horizontal
 * drags. setCurrentItem turns pages either way.
 */
public class SkippableViewPager extends ViewPager {

	boolean pagingEnabled = true;

	public SkippableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With paging off the pager never takes a drag from its children.
		return pagingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches that reach the pager itself are ignored too; setCurrentItem still works.
		return pagingEnabled && super.onTouchEvent(ev);
	}
}
