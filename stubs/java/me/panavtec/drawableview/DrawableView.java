/*
 * Replacement for me.panavtec.drawableview.DrawableView (the served 0.6.0 has no Mode enum and no
 * setMode, which ImageEditorActivity calls): a view that, in Mode.DRAW, turns touch strokes into
 * paths drawn with the config's stroke colour and width, clipped to the config's canvas size;
 * in Mode.NONE it ignores touches. undo() removes the last stroke, clear() all of them.
 * Zoom limits are kept in the config but the view does not zoom.
 */
package me.panavtec.drawableview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawableView extends View {

    public enum Mode {
        DRAW,
        NONE
    }

    private static class Stroke {
        final Path path = new Path();
        final int color;
        final float width;
        float lastX;
        float lastY;
        boolean moved;

        Stroke(int color, float width) {
            this.color = color;
            this.width = width;
        }
    }

    private final List<Stroke> strokes = new ArrayList<Stroke>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boundsPaint = new Paint();
    private DrawableViewConfig config = new DrawableViewConfig();
    private Mode mode = Mode.NONE;
    private Stroke current;

    public DrawableView(Context context) {
        super(context);
        init();
    }

    public DrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        boundsPaint.setStyle(Paint.Style.STROKE);
        boundsPaint.setColor(Color.GRAY);
        boundsPaint.setStrokeWidth(2f);
    }

    public void setConfig(DrawableViewConfig config) {
        if (config == null)
            throw new IllegalArgumentException("Paint configuration cannot be null");
        this.config = config;
        invalidate();
    }

    public void setMode(Mode mode) {
        this.mode = mode == null ? Mode.NONE : mode;
        if (this.mode != Mode.DRAW)
            current = null;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            Stroke last = strokes.remove(strokes.size() - 1);
            if (last == current)
                current = null;
            invalidate();
        }
    }

    public void clear() {
        strokes.clear();
        current = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode != Mode.DRAW)
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(config.strokeColor, config.strokeWidth);
                current.path.moveTo(x, y);
                current.lastX = x;
                current.lastY = y;
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current == null)
                    return false;
                for (int h = 0; h < event.getHistorySize(); h++)
                    lineTo(event.getHistoricalX(h), event.getHistoricalY(h));
                lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (current == null)
                    return false;
                lineTo(x, y);
                if (!current.moved)
                    current.path.lineTo(x + 0.1f, y + 0.1f); // a tap leaves a dot
                current = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
            default:
                return current != null;
        }
        invalidate();
        return true;
    }

    private void lineTo(float x, float y) {
        if (x == current.lastX && y == current.lastY)
            return;
        current.path.lineTo(x, y);
        current.lastX = x;
        current.lastY = y;
        current.moved = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = config.canvasWidth > 0 ? config.canvasWidth : getWidth();
        int height = config.canvasHeight > 0 ? config.canvasHeight : getHeight();
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        for (Stroke s : strokes) {
            paint.setColor(s.color);
            paint.setStrokeWidth(s.width);
            canvas.drawPath(s.path, paint);
        }
        canvas.restore();
        if (config.showCanvasBounds)
            canvas.drawRect(0, 0, width, height, boundsPaint);
    }
}
