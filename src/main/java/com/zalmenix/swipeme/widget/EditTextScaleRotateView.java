/*
 * Keeps a single TextState and draws it as a turned, scaled, multi-line text box. On touch down,
 * the point is turned back into the box's own frame to decide between turning with the anchor,
 * moving the box, or ignoring the touch. Move then edits the state, and a tap without movement
 * opens a text dialog. Selection and the anchor flag only change what onDraw shows, so clearing
 * both before capturing leaves just the text. State goes in and out by copy through initBy and
 * getTextState.
 */
package com.zalmenix.swipeme.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

/**
 * The photo editor's text layer: one text box drawn from a TextState. Drag the box to move it,
 * drag the round anchor at its lower right corner to turn and scale it, tap the box to type.
 * While selected the box shows its outline; setSelected(false) and showAncor(false) leave only
 * the text, ready to be flattened into the photo.
 */
public class EditTextScaleRotateView extends View {

    /**
     * Shown, half transparent, only while the box is selected and its text is empty.
     */
    static final String HINT = "Tap to type";
    /**
     * Limits for the size reached by dragging the anchor. Sizes set through initBy are not
     * clamped.
     */
    static final float MIN_TEXT_SIZE = 12f;
    static final float MAX_TEXT_SIZE = 400f;

    /** Everything needed to draw the text box. Centre and size are in view pixels. */
    public static class TextState {
        public String mText = "";
        public int mTextColor = Color.WHITE;
        public float mTextSize = 50;
        public int mOutlineStrokeColor = Color.BLUE;
        public float mStrokeWidth = 5;
        /**
         * Corner radius of the outline's rounded rectangle.
         */
        public int mOutlineEllipse = 25;
        /**
         * Space between the text and the outline on every side, which also widens the touch area.
         */
        public int mPadding = 15;
        /**
         * The position is in view pixels, so the default may lie outside a small view.
         */
        public float mRectCenterX = 400;
        public float mRectCenterY = 400;
        public float mDegree = 0;

        public TextState() {
        }

        /**
         * A field-by-field copy, so the caller's state and the view's state never share later
         * changes.
         */
        TextState(TextState s) {
            mText = s.mText;
            mTextColor = s.mTextColor;
            mTextSize = s.mTextSize;
            mOutlineStrokeColor = s.mOutlineStrokeColor;
            mStrokeWidth = s.mStrokeWidth;
            mOutlineEllipse = s.mOutlineEllipse;
            mPadding = s.mPadding;
            mRectCenterX = s.mRectCenterX;
            mRectCenterY = s.mRectCenterY;
            mDegree = s.mDegree;
        }
    }

    /**
     * What the current touch gesture does: nothing, drag the box, or turn and scale it with the
     * anchor.
     */
    static final int TOUCH_NONE = 0, TOUCH_MOVE = 1, TOUCH_TURN = 2;

    TextState mState = new TextState();
    boolean mShowAnchor = true;
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF box = new RectF();
    /**
     * Drawn radius of the anchor, 14 dp. Touches count as hits within twice this.
     */
    float anchorRadius;
    /**
     * A move below this distance still counts as a tap.
     */
    int touchSlop;

    int touchMode = TOUCH_NONE;
    float downX, downY, lastX, lastY;
    /**
     * Values captured on touch down, so turning and scaling are measured from the gesture's start
     * instead of piling up small steps.
     */
    float startAngle, startDistance, startDegree, startSize;
    /**
     * True once the finger has passed the touch slop. A drag that never passes it ends as a tap.
     */
    boolean moved;

    public EditTextScaleRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        anchorRadius = 14 * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // Starting selected means an empty box shows the hint and outline right away.
        setSelected(true);
    }

    /** Takes a copy of the state, selects the box and shows the anchor again. */
    public void initBy(TextState state) {
        mState = new TextState(state);
        // Keeps the empty-text checks in lines and onDraw from hitting a null.
        if (mState.mText == null) {
            mState.mText = "";
        }
        mShowAnchor = true;
        setSelected(true);
        invalidate();
    }

    /** A copy of the current state, with the position, turn and size the user gave it. */
    public TextState getTextState() {
        return new TextState(mState);
    }

    public void showAncor(boolean show) {
        mShowAnchor = show;
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    String[] lines() {
        // The -1 limit keeps trailing empty lines, so text ending in a newline gains a blank last
        // line and a taller box.
        String text = mState.mText.length() == 0 && isSelected() ? HINT : mState.mText;
        return text.split("\n", -1);
    }

    /** Box around the text, centred on 0,0 (before the turn and the move). */
    void measureBox() {
        textPaint.setTextSize(mState.mTextSize);
        float width = 0;
        String[] lines = lines();
        for (String line : lines) {
            width = Math.max(width, textPaint.measureText(line));
        }
        // Every line takes one font spacing, so the height grows with the line count.
        float height = textPaint.getFontSpacing() * lines.length;
        float halfW = width / 2 + mState.mPadding;
        float halfH = height / 2 + mState.mPadding;
        // The box is centred on 0,0, so the anchor sits at box.right, box.bottom in the box's own
        // frame.
        box.set(-halfW, -halfH, halfW, halfH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean editing = isSelected();
        // An empty box that is not selected draws nothing at all.
        if (mState.mText.length() == 0 && !editing) {
            return;
        }
        measureBox();
        canvas.save();
        // Translating before rotating makes the turn happen about the box's centre.
        canvas.translate(mState.mRectCenterX, mState.mRectCenterY);
        canvas.rotate(mState.mDegree);

        if (editing) {
            outlinePaint.setColor(mState.mOutlineStrokeColor);
            outlinePaint.setStrokeWidth(mState.mStrokeWidth);
            canvas.drawRoundRect(box, mState.mOutlineEllipse, mState.mOutlineEllipse, outlinePaint);
        }

        boolean hint = mState.mText.length() == 0;
        // The hint keeps the text colour's RGB but uses alpha 0x88.
        textPaint.setColor(hint ? (mState.mTextColor & 0x00ffffff) | 0x88000000 : mState.mTextColor);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        String[] lines = lines();
        float spacing = textPaint.getFontSpacing();
        // The first baseline is placed so the block is centred. Example: 2 lines, spacing 60,
        // ascent -45 give y = -60 + 45 = -15.
        float y = -spacing * lines.length / 2 - fm.ascent;
        for (String line : lines) {
            canvas.drawText(line, 0, y, textPaint);
            y += spacing;
        }

        if (editing && mShowAnchor) {
            anchorPaint.setStyle(Paint.Style.FILL);
            anchorPaint.setColor(mState.mOutlineStrokeColor);
            canvas.drawCircle(box.right, box.bottom, anchorRadius, anchorPaint);
            anchorPaint.setColor(Color.WHITE);
            canvas.drawCircle(box.right, box.bottom, anchorRadius / 2, anchorPaint);
        }
        canvas.restore();
    }

    /** The touch point turned back into the box's own frame (centre 0,0, no turn). */
    float[] toBox(float x, float y) {
        // Rotating by the negative angle undoes the box's turn, so box.contains and the anchor
        // test work on an unturned rectangle.
        double rad = Math.toRadians(-mState.mDegree);
        float dx = x - mState.mRectCenterX, dy = y - mState.mRectCenterY;
        return new float[]{(float) (dx * Math.cos(rad) - dy * Math.sin(rad)),
                (float) (dx * Math.sin(rad) + dy * Math.cos(rad))};
    }

    float angleTo(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - mState.mRectCenterY, x - mState.mRectCenterX));
    }

    float distanceTo(float x, float y) {
        return (float) Math.hypot(x - mState.mRectCenterX, y - mState.mRectCenterY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                measureBox();
                float[] p = toBox(x, y);
                if (isSelected() && mShowAnchor
                        && Math.hypot(p[0] - box.right, p[1] - box.bottom) <= anchorRadius * 2) {
                    touchMode = TOUCH_TURN;
                    startAngle = angleTo(x, y);
                    // A floor of 1 px keeps the later scale division from blowing up when the
                    // touch starts at the centre.
                    startDistance = Math.max(1f, distanceTo(x, y));
                    startDegree = mState.mDegree;
                    startSize = mState.mTextSize;
                } else if (box.contains(p[0], p[1])) {
                    touchMode = TOUCH_MOVE;
                } else {
                    touchMode = TOUCH_NONE;
                    // Touches outside the box are declined, so they fall through to the views
                    // underneath.
                    return false;
                }
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - downX, y - downY) > touchSlop) {
                    moved = true;
                }
                // Moving waits for the slop. Because lastX tracks every event, the distance
                // covered before the slop is never applied.
                if (touchMode == TOUCH_MOVE && moved) {
                    mState.mRectCenterX += x - lastX;
                    mState.mRectCenterY += y - lastY;
                } else if (touchMode == TOUCH_TURN) {
                    // Example: start 10°, finger from 45° to 90° around the centre gives 55°. The
                    // modulo keeps the result between -360 and 360.
                    mState.mDegree = (startDegree + angleTo(x, y) - startAngle) % 360;
                    // The size scales with the finger's distance from the centre. Example: 50 at a
                    // doubled distance becomes 100, kept within 12..400.
                    float size = startSize * distanceTo(x, y) / startDistance;
                    mState.mTextSize = Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, size));
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                // A tap inside the box reselects it, shows the anchor and opens the text dialog.
                if (touchMode == TOUCH_MOVE && !moved) {
                    setSelected(true);
                    showAncor(true);
                    performClick();
                    showTextInput();
                }
                touchMode = TOUCH_NONE;
                return true;

            case MotionEvent.ACTION_CANCEL:
                touchMode = TOUCH_NONE;
                return true;
        }
        // Other actions are kept only while a gesture is active.
        return touchMode != TOUCH_NONE;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Asks for the text in a dialog; OK puts it in the box. */
    void showTextInput() {
        final EditText input = new EditText(getContext());
        // The field starts with the current text and the cursor at its end.
        input.setText(mState.mText);
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(getContext())
                .setTitle("Text")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK writes the text. Cancel leaves the state unchanged.
                        mState.mText = input.getText().toString();
                        invalidate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
