/*
 * Replacement for me.panavtec.drawableview.DrawableViewConfig (the served 0.6.0 is not used, as
 * its DrawableView lacks Mode/setMode): the drawing settings ImageEditorActivity sets. The view
 * keeps the config it is given, so a later stroke colour or width change applies to the next
 * stroke.
 */
package me.panavtec.drawableview;

import android.graphics.Color;

public class DrawableViewConfig {
    int strokeColor = Color.BLACK;
    float strokeWidth = 10f;
    boolean showCanvasBounds;
    float minZoom = 1f;
    float maxZoom = 1f;
    int canvasWidth = -1;
    int canvasHeight = -1;

    public DrawableViewConfig() {
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setShowCanvasBounds(boolean showCanvasBounds) {
        this.showCanvasBounds = showCanvasBounds;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public void setCanvasHeight(int canvasHeight) {
        this.canvasHeight = canvasHeight;
    }
}
