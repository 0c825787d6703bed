/*
 * Declares what a drawable with editable text must offer: text and hint, fill and stroke colours,
 * size, font metrics and bounds, with beginEdit and endEdit bracketing an editing session.
 */
package com.zalmenix.swipeme.graphics;

import android.graphics.Paint;

public interface EditableDrawable {

	boolean isTextHint();
	
	void beginEdit();
	
	void endEdit();

	void setTextHint(String text);

	void setTextHint(CharSequence text);

	void setText(String text);

    void setText(CharSequence text);

	boolean isEditing();
	
	CharSequence getText();
	
	void setTextColor(int color);
	
	int getTextColor();
	
	void setTextStrokeColor(int color);
	
	int getTextStrokeColor();

	float getTextSize();
	
	float getFontMetrics(Paint.FontMetrics metrics);
	
	void setBounds(float left, float top, float right, float bottom);
}
