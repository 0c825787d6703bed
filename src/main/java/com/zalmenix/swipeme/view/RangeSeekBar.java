/*
 * Maps two thumb positions, kept as 0..1 fractions, onto the range between absoluteMinValue and
 * absoluteMaxValue. Touch moves whichever thumb is nearer and clamps it so it never crosses the
 * other. toValue and toNormalized convert between fractions and values, and toX converts fractions
 * to pixels inside a margin of one thumb radius. Drawing reads only those fractions, so changing
 * the range rescales the selected values without moving the thumbs.
 */
package com.zalmenix.swipeme.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalmenix.swipeme.R;

/**
 * A bar with two thumbs that select a min and a max value between the range's ends. Values keep
 * the number type of the range (Integer for the XML range or int arguments), rounded to it. The
 * listener hears of a drag when it ends, or on every step with setNotifyWhileDragging(true).
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * Which thumb the current gesture is dragging.
	 */
	private static final int NONE = 0, MIN_THUMB = 1, MAX_THUMB = 2;

	T absoluteMinValue, absoluteMaxValue;
	/** Thumb positions, 0..1 along the bar. */
	double normalizedMin = 0d, normalizedMax = 1d;
	boolean notifyWhileDragging;
	OnRangeSeekBarChangeListener<T> listener;
	int pressedThumb = NONE;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The thumb radius, 12 dp, is also the margin at each end of the track, so a thumb at 0 or 1
	 * is still fully drawn.
	 */
	final float density, thumbRadius;

	@SuppressWarnings("unchecked")
	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
		// Values from XML are always boxed as Integer, so with the XML range toValue rounds to
		// whole numbers.
		absoluteMinValue = (T) Integer.valueOf(a.getInt(R.styleable.RangeSeekBar_absoluteMinValue, 0));
		absoluteMaxValue = (T) Integer.valueOf(a.getInt(R.styleable.RangeSeekBar_absoluteMaxValue, 100));
		a.recycle();
		density = getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
	}

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	public void setRangeValues(T minValue, T maxValue) {
		absoluteMinValue = minValue;
		absoluteMaxValue = maxValue;
		// Only the range changes. The thumbs keep their fractions, so the selected values scale
		// with the new range.
		invalidate();
	}

	public T getSelectedMinValue() {
		return toValue(normalizedMin);
	}

	public T getSelectedMaxValue() {
		return toValue(normalizedMax);
	}

	public void setSelectedMinValue(T value) {
		// The minimum is clamped into 0 up to the current max, so it can never pass the max thumb.
		normalizedMin = Math.max(0d, Math.min(toNormalized(value), normalizedMax));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		// The maximum is clamped into the current min up to 1.
		normalizedMax = Math.min(1d, Math.max(toNormalized(value), normalizedMin));
		invalidate();
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		double min = absoluteMinValue.doubleValue();
		// Example: range 0..100 at 0.255 gives 25.5, which Math.round turns into Integer 26.
		double v = min + normalized * (absoluteMaxValue.doubleValue() - min);
		if (absoluteMinValue instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
		if (absoluteMinValue instanceof Long) return (T) Long.valueOf(Math.round(v));
		// Float and Double keep the fraction unrounded.
		if (absoluteMinValue instanceof Float) return (T) Float.valueOf((float) v);
		return (T) Double.valueOf(v);
	}

	private double toNormalized(T value) {
		double min = absoluteMinValue.doubleValue(), range = absoluteMaxValue.doubleValue() - min;
		// A range of zero width maps every value to 0 instead of dividing by zero.
		return range == 0 ? 0d : (value.doubleValue() - min) / range;
	}

	private float toX(double normalized) {
		// Example: width 200 px and radius 24 px give toX(0.5) = 24 + 0.5 × 152 = 100.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private void moveThumb(float x) {
		// The divisor is at least 1, so a view narrower than two thumbs cannot divide by zero or
		// flip the sign.
		double n = (x - thumbRadius) / Math.max(1f, getWidth() - 2 * thumbRadius);
		n = Math.max(0d, Math.min(1d, n));
		// A drag past the other thumb stops at it, so min ≤ max always holds.
		if (pressedThumb == MIN_THUMB) normalizedMin = Math.min(n, normalizedMax);
		else normalizedMax = Math.max(n, normalizedMin);
		invalidate();
		if (notifyWhileDragging) notifyListener();
	}

	private void notifyListener() {
		if (listener != null) listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// On ties and at equal distance, the max thumb wins, except when both thumbs coincide
			// and the touch lands left of them.
			float minX = toX(normalizedMin), maxX = toX(normalizedMax);
			// The nearer thumb; when they sit together, the one on the side touched.
			if (Math.abs(x - minX) < Math.abs(x - maxX) || (minX == maxX && x < minX)) pressedThumb = MIN_THUMB;
			else pressedThumb = MAX_THUMB;
			setPressed(true);
			// Stops a scrolling parent from taking over the drag.
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			// The thumb jumps to the touch point straight away on down.
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != NONE) moveThumb(x);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != NONE) {
				// A cancel leaves the thumb where the last move put it. Only a real lift applies
				// the final position.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) moveThumb(x);
				pressedThumb = NONE;
				setPressed(false);
				// Without live updates, the listener hears exactly once, when the gesture ends.
				if (!notifyWhileDragging) notifyListener();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit from the parent, the bar asks for 200 dp.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (200 * density) : MeasureSpec.getSize(widthMeasureSpec);
		// The natural height is one thumb diameter plus 8 dp. EXACTLY replaces it, and AT_MOST can
		// only shrink it.
		int height = (int) (2 * thumbRadius + 8 * density);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) height = MeasureSpec.getSize(heightMeasureSpec);
		else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f, minX = toX(normalizedMin), maxX = toX(normalizedMax);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(3 * density);
		paint.setColor(Color.LTGRAY);
		// The grey full track comes first, then the green selected stretch between the thumbs is
		// drawn over it.
		canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
		paint.setColor(Color.parseColor("#7EB234"));
		canvas.drawLine(minX, y, maxX, y, paint);
		for (float x : new float[] { minX, maxX }) {
			paint.setColor(Color.WHITE);
			canvas.drawCircle(x, y, thumbRadius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.parseColor("#7EB234"));
			// The ring is inset by 1 dp so its stroke stays inside the white disc.
			canvas.drawCircle(x, y, thumbRadius - density, paint);
			paint.setStyle(Paint.Style.FILL);
		}
	}
}
