package com.zalmenix.swipeme.adapter;

import android.content.Context;

import com.zalmenix.swipeme.model.CardModel;

/**
 * Cards of people and ads for the discover stack (view.CardContainer).
 */
public abstract class CardStackAdapter extends StackAdapter<CardModel> {

	/**
	 * Subclasses draw each card in getCardView.
	 */
	public CardStackAdapter(Context context) {
		super(context);
	}
}
