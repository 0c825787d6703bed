package com.zalmenix.swipeme.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.zalmenix.swipeme.adapter.StackAdapter;

import java.util.ArrayList;

/**
 * Shared base of the two card stacks. The adapter's position 0 is the top card; a few cards below
 * it are built too, so one is ready when the top card goes. The top card follows a horizontal
 * drag and is dismissed when flung or dragged far enough: right is a like, left a dislike. The
 * dismissed card leaves the adapter at once and animates off. A tap is not taken, so it reaches
 * the card's own click listeners.
 */
public abstract class SwipeCardStack<M> extends FrameLayout {

	/**
	 * At most this many cards are built; the rest wait in the adapter until the stack shrinks.
	 */
	static final int VISIBLE_CARDS = 3;

	StackAdapter<M> mAdapter;
	/** Cards shown, top card first; cards flying off are no longer in it. */
	final ArrayList<View> mCards = new ArrayList<View>();
	final GestureDetector mDetector;
	final int mMinFling;
	boolean mDragging;
	float mFlingX;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public SwipeCardStack(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Ten times the platform minimum, so only a clear flick dismisses a card dragged less than
		// a third of the width.
		mMinFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 10;
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mFlingX = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent down, MotionEvent e, float distanceX, float distanceY) {
				if (down == null || mCards.isEmpty()) return false;
				View top = mCards.get(0);
				float dx = e.getX() - down.getX(), dy = e.getY() - down.getY();
				if (!mDragging) {
					// A mostly vertical start is left to the card or a scrolling parent; once
					// dragging starts, the card follows both axes.
					if (Math.abs(dx) < Math.abs(dy)) return false;
					mDragging = true;
					// Stops a running spring-back so it does not fight the finger.
					top.animate().cancel();
					if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				}
				top.setTranslationX(dx);
				top.setTranslationY(dy);
				// Example: on a stack 1080px wide, a 540px drag turns the card 7.5 degrees.
				top.setRotation(15f * dx / Math.max(getWidth(), 1));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent down, MotionEvent e, float velocityX, float velocityY) {
				mFlingX = velocityX;
				return true;
			}
		});
		// After a long press the detector sends no more scrolls, which would freeze a slow drag.
		mDetector.setIsLongpressEnabled(false);
	}

	/** Tells the card's model how it was dismissed. */
	abstract void onDismissed(M model, boolean like);

	void attach(StackAdapter<M> adapter) {
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(mObserver);
		rebuild();
	}

	int cardsLeft() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	/** Takes the top card off (right for a like) and calls its model's listener. */
	void swipeTop(boolean like) {
		if (mCards.isEmpty() || cardsLeft() == 0) return;
		// View and item leave together so card i stays adapter position i; fill then builds the
		// new bottom card.
		final View card = mCards.remove(0);
		M model = mAdapter.getItem(0);
		mAdapter.remove(0);
		fill();
		// 1.5 times the wider of the view and the screen takes the card fully out of sight.
		float off = 1.5f * Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels);
		card.animate().translationX(like ? off : -off).rotation(like ? 30f : -30f).setDuration(250)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						// The card stays a child until the animation ends, though it has already
						// left mCards.
						removeView(card);
					}
				});
		// Called after the adapter has dropped the item, so a listener already sees the next card
		// on top.
		onDismissed(model, like);
	}

	private void rebuild() {
		// Any card still flying off is dropped at once.
		removeAllViews();
		mCards.clear();
		mDragging = false;
		fill();
	}

	private void fill() {
		if (mAdapter == null) return;
		while (mCards.size() < Math.min(VISIBLE_CARDS, mAdapter.getCount())) {
			View card = mAdapter.getView(mCards.size(), null, this);
			mCards.add(card);
			// Index 0 puts each newly built card under the ones already shown.
			addView(card, 0);
		}
	}

	private void release() {
		if (mCards.isEmpty()) return;
		View top = mCards.get(0);
		float dx = top.getTranslationX();
		// A fling only counts when it goes the way the card has been dragged.
		boolean flung = Math.abs(mFlingX) > mMinFling && mFlingX * dx > 0;
		if (flung || Math.abs(dx) > getWidth() / 3f) {
			swipeTop(dx > 0);
		} else {
			top.animate().translationX(0).translationY(0).rotation(0).setDuration(200);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Reset before the detector sees DOWN so each gesture starts undecided.
		if (action == MotionEvent.ACTION_DOWN) mDragging = false;
		mDetector.onTouchEvent(ev);
		// Children get every event; a drag is taken from them only after onScroll has set
		// mDragging.
		boolean handled = super.dispatchTouchEvent(ev);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragging) {
			mDragging = false;
			release();
		}
		return handled;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// Lets a surrounding pager leave horizontal drags to the cards.
		return !mCards.isEmpty();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Keeps a gesture that started outside any clickable part of the card.
		return !mCards.isEmpty();
	}
}
