/*
 * Stretches the header pager when a touch drag tries to scroll past the top. overScrollBy grows or
 * shrinks the header's layout height while the content's own scroll is held still, and
 * onTouchEvent animates the height back when the finger lifts or the gesture is cancelled. The
 * resting height is captured lazily on the first top overscroll and kept in headerHeight.
 */
package com.zalmenix.swipeme.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A vertical scroll view with a header (the photo pager) that stretches, up to zoomRatio times
 * its height, while the content is pulled down past the top, and springs back on release.
 */
public class ParallaxScrollViewPager extends ScrollView {

	ViewPager header;
	/**
	 * With the default of 1, the largest height equals the resting height, so the header never
	 * stretches.
	 */
	double zoomRatio = 1d;
	/**
	 * Stays 0 until the first overscroll at the top records the resting height. A header still
	 * unmeasured at that moment reads 0 and blocks stretching until a later overscroll.
	 */
	int headerHeight;

	public ParallaxScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setZoomRatio(double zoomRatio) {
		this.zoomRatio = zoomRatio;
	}

	public void setParallaxImageView(ViewPager viewPager) {
		header = viewPager;
	}

	private int currentHeaderHeight() {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		// A MATCH_PARENT or WRAP_CONTENT height is negative in the params, so the laid-out height
		// is used instead.
		return lp.height > 0 ? lp.height : header.getHeight();
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		// Skips requestLayout when nothing changed, because this runs on every move and animation
		// frame.
		if (lp.height != height) {
			lp.height = height;
			header.requestLayout();
		}
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (header != null && isTouchEvent && scrollY <= 0) {
			int current = currentHeaderHeight();
			if (headerHeight == 0) headerHeight = current;
			// Acts on a downward pull, or on an upward push while the header is still stretched,
			// so shrinking takes priority over scrolling.
			if (headerHeight > 0 && (deltaY < 0 || current > headerHeight)) {
				// Pulling down stretches the header (at half the finger's speed); pushing up
				// shrinks it back before the content scrolls.
				int max = (int) (headerHeight * zoomRatio);
				// Example: rest 400, ratio 1.5 gives max 600. With current 400 and deltaY -40, the
				// height becomes 420. With current 500 and deltaY 30, 30/2 is 15, so the height
				// becomes 485.
				setHeaderHeight(Math.max(headerHeight, Math.min(max, current - deltaY / 2)));
				// Passing deltaY 0 keeps the content from scrolling while the header absorbs the
				// drag.
				return super.overScrollBy(deltaX, 0, scrollX, scrollY, scrollRangeX, scrollRangeY,
						maxOverScrollX, 0, isTouchEvent);
			}
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Lets the scroll view finish its own handling first, so the spring-back starts from the
		// final height.
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (header != null && headerHeight > 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& currentHeaderHeight() > headerHeight) {
			// Animates back from the stretched height to the recorded resting height over 300 ms.
			ValueAnimator back = ValueAnimator.ofInt(currentHeaderHeight(), headerHeight);
			back.setDuration(300);
			back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					setHeaderHeight((Integer) animation.getAnimatedValue());
				}
			});
			back.start();
		}
		return handled;
	}
}
