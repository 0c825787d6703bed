/*
 * Arranges its children in rows like text. Each visible child is placed after the previous one
 * with a gap and starts a new row when it would pass the inner width. onMeasure and onLayout run
 * the same wrapping walk, so children are placed where the measured size expects them. The gone
 * font holder is skipped by both walks.
 */
package com.zalmenix.swipeme.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Lays tags out as rounded labels, left to right, wrapping onto new lines. A hidden text view
 * keeps the typeface given to this group (Utils.setFont) and passes it on to tags added later. A
 * deletable tag shows a cross and goes away when tapped.
 */
public class TagView extends ViewGroup {

	final TextView fontHolder;
	final int gap;

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The space between tags in a row and between rows.
		gap = dp(6);
		fontHolder = new TextView(context);
		fontHolder.setVisibility(GONE);
		addView(fontHolder);
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void addTags(List<Tag> tags) {
		for (Tag tag : tags) {
			TextView label = new TextView(getContext());
			label.setText(tag.isDeletable ? tag.text + "  \u00D7" : tag.text);
			label.setTextColor(tag.tagTextColor);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
			// The typeface is read when a tag is added, so labels already added keep the one they
			// got.
			label.setTypeface(fontHolder.getTypeface());
			label.setPadding(dp(10), dp(5), dp(10), dp(5));
			GradientDrawable background = new GradientDrawable();
			background.setColor(tag.layoutColor);
			background.setCornerRadius(dp(tag.radius));
			label.setBackground(background);
			if (tag.isDeletable) {
				label.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing the label triggers a new layout, so the remaining tags reflow.
						removeView(v);
					}
				});
			}
			addView(label);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an UNSPECIFIED width nothing wraps, and all tags sit on one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		int inner = maxWidth - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, lineHeight = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, inner), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The x > 0 test lets a tag wider than the row take a row of its own instead of
			// wrapping forever. With inner width 200 and tags of 120 and 100, x is 126 after the
			// first, and 226 > 200 moves the second down.
			if (x > 0 && x + child.getMeasuredWidth() > inner) {
				x = 0;
				y += lineHeight + gap;
				lineHeight = 0;
			}
			x += child.getMeasuredWidth() + gap;
			// Subtracting gap drops the trailing gap after the last tag in the row.
			widest = Math.max(widest, x - gap);
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		int width = widest + getPaddingLeft() + getPaddingRight();
		int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int inner = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			if (x > 0 && x + child.getMeasuredWidth() > inner) {
				x = 0;
				y += lineHeight + gap;
				lineHeight = 0;
			}
			int left = getPaddingLeft() + x, top = getPaddingTop() + y;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + gap;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
	}
}
