/*
 * Snaps a horizontal scroll view to whole pages held in one horizontal LinearLayout.
 * dispatchTouchEvent records the page under the finger at touch-down and clears the fling flag. A
 * fling then moves one page from that recorded page, or settles on the nearest page if slow, and
 * sets the flag. onTouchEvent snaps to the nearest page on release only when no fling happened.
 */
package com.zalmenix.swipeme.pagingscroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal scroller of full-width pages that settles on one page at a time: a fling (400
 * dp/s or faster) turns one page, a slower drag settles on the nearest page.
 */
public class Pager extends HorizontalScrollView {

	final LinearLayout pages;
	final int minFling;
	int downPage;
	boolean flung;

	public Pager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		minFling = (int) (400 * getResources().getDisplayMetrics().density);
		pages = new LinearLayout(context);
		pages.setOrientation(LinearLayout.HORIZONTAL);
		addView(pages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void addPage(View page) {
		// Before the first layout this width is 1, but onMeasure resets every page to the pager's
		// width.
		pages.addView(page, new LinearLayout.LayoutParams(pageWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private int pageWidth() {
		// Clamped to 1 so currentPage never divides by zero while getWidth() is still 0.
		return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
	}

	private int currentPage() {
		// Rounds to the nearest page: with 1000-px pages, scrollX 1499 gives page 1 and 1500 gives
		// page 2.
		return Math.round(getScrollX() / (float) pageWidth());
	}

	private void scrollToPage(int page) {
		// With no pages, count minus one is -1 and the clamp yields page 0.
		page = Math.max(0, Math.min(page, pages.getChildCount() - 1));
		smoothScrollTo(page * pageWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every page is as wide as the pager.
		int width = Math.max(1, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
		for (int i = 0; i < pages.getChildCount(); i++) {
			pages.getChildAt(i).getLayoutParams().width = width;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Taken before the scroll moves, so a fast fling counts from the page the touch began
			// on.
			downPage = currentPage();
			flung = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void fling(int velocityX) {
		flung = true;
		if (Math.abs(velocityX) < minFling) scrollToPage(currentPage());
		else scrollToPage(downPage + (velocityX > 0 ? 1 : -1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung) {
			scrollToPage(currentPage());
		}
		return handled;
	}
}
