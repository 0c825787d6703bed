/*
 * Adapts the shared swipe stack to discover cards. setAdapter, Like and disLike hand off to the
 * base class, which takes the top card out of the adapter and animates it away. onDismissed then
 * passes the like or dislike on to that card's own model listener.
 */
package com.zalmenix.swipeme.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zalmenix.swipeme.adapter.CardStackAdapter;
import com.zalmenix.swipeme.model.CardModel;

/**
 * The discover card stack: swipe or Like()/disLike() the top card.
 */
public class CardContainer extends SwipeCardStack<CardModel> {

	public CardContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(CardStackAdapter adapter) {
		attach(adapter);
	}

	/** Cards left in the stack. */
	public int getCount() {
		return cardsLeft();
	}

	public void Like() {
		swipeTop(true);
	}

	public void disLike() {
		swipeTop(false);
	}

	@Override
	void onDismissed(CardModel model, boolean like) {
		CardModel.OnCardDismissedListener listener = model.getOnCardDismissedListener();
		if (listener == null) return;
		if (like) listener.onLike();
		else listener.onDislike();
	}
}
