package com.zalmenix.swipeme.adapter;

import android.content.Context;

import com.zalmenix.swipeme.model.MomentCardModel;

/**
 * Moment cards for the moments stack (view.MomentCardContainer). Positions line up with the
 * order the moments were listed in, since each add goes on top.
 */
public abstract class MomentAdapter extends StackAdapter<MomentCardModel> {

	/**
	 * Subclasses supply the view of each moment card in getCardView.
	 */
	public MomentAdapter(Context context) {
		super(context);
	}
}
