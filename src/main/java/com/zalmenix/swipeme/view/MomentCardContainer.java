/*
 * Adapts the shared swipe stack to moment cards. The base class removes and animates the top card,
 * then onDismissed sends the like or dislike to the dismissed moment's model listener.
 */
package com.zalmenix.swipeme.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zalmenix.swipeme.adapter.MomentAdapter;
import com.zalmenix.swipeme.model.MomentCardModel;

/**
 * The moments card stack: swipe the top card, or Like()/disLike() it.
 */
public class MomentCardContainer extends SwipeCardStack<MomentCardModel> {

	public MomentCardContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(MomentAdapter adapter) {
		attach(adapter);
	}

	public void Like() {
		swipeTop(true);
	}

	public void disLike() {
		swipeTop(false);
	}

	@Override
	void onDismissed(MomentCardModel model, boolean like) {
		MomentCardModel.OnCardDismissedListener listener = model.getOnCardDismissedListener();
		if (listener == null) return;
		if (like) listener.onLike();
		else listener.onDislike();
	}
}
