package com.zalmenix.swipeme.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shared base of the two card-stack adapters. It is a stack: the card added last lies on top, at
 * position 0. After changing an adapter that is already shown, call notifyDataSetChanged().
 */
public abstract class StackAdapter<M> extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<M> mItems = new ArrayList<M>();

	public StackAdapter(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void add(M item) {
		// Index 0 is the top of the stack: adding A and then B gives B at 0 and A at 1.
		mItems.add(0, item);
	}

	/**
	 * Removing a card moves every card below it up by one position.
	 */
	public void remove(int position) {
		mItems.remove(position);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public M getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so the same card's id changes when cards are added above it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCardView(position, getItem(position), convertView, parent);
	}

	public abstract View getCardView(int position, M model, View convertView, ViewGroup parent);
}
