package com.zalmenix.swipeme.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a picture, leaving margin pixels clear around it. A radius of at least
 * half the shorter side (360 in the app) gives a circle cut from the centre of the picture.
 */
public class RoundedTransformation implements Transformation {

    private final int radius;
    private final int margin;

    public RoundedTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // For example, radius 360 on a 500x300 picture: 720 ≥ 300, so the result is a 300x300
        // circle.
        boolean circle = radius * 2 >= Math.min(width, height);
        if (circle) {
            width = height = Math.min(width, height);
        }

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (circle) {
            // Centres the picture in the square.
            Matrix matrix = new Matrix();
            // Shifts by half the size difference: 500 wide cut to 300 moves x by -100, so the
            // middle columns are drawn.
            matrix.setTranslate((width - source.getWidth()) / 2f, (height - source.getHeight()) / 2f);
            shader.setLocalMatrix(matrix);
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // margin pixels stay transparent on every side. The shape is inset, but the bitmap keeps
        // its size.
        RectF rect = new RectF(margin, margin, width - margin, height - margin);
        if (circle) {
            canvas.drawOval(rect, paint);
        } else {
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        if (source != output) {
            // Picasso requires the source to be recycled when a new bitmap is returned.
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // Picasso caches results by this key, so the key must differ whenever radius or margin
        // differ.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
