/*
 * Lets the user pick a rectangle of an image file and saves that rectangle over the same file.
 * onCreate decodes the file, possibly downsampled and rotated, and gives the bitmap to CropView.
 * CropView keeps the crop box in bitmap pixels and maps it to the screen with a fit-inside scale
 * and centring offsets from onSizeChanged. Touches are turned back into bitmap pixels before the
 * box moves or resizes. On save the box is cut out and compressed to the original path, and the
 * path is returned as the result.
 */
package com.zalmenix.swipeme.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalmenix.swipeme.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image file named by the extra "image-path" and writes the result back to that file.
 * Extras: "scale" (decode at most 2048 pixels on the long side), "orientation_in_degrees" (the
 * image is turned upright first), "aspectX"/"aspectY" (the crop box keeps that ratio; free when
 * absent). Save returns RESULT_OK with "image-path"; Cancel or back returns RESULT_CANCELED.
 */
public class CropImage extends Activity implements View.OnClickListener {

    public static final String IMAGE_PATH = "image-path";
    static final String TAG = "CropImage";
    static final int MAX_SIDE = 2048;

    FrameLayout cropFrame;
    Button btnCropSave, btnCropCancel;
    CropView cropView;
    String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        findViews();

        Intent intent = getIntent();
        imagePath = intent.getStringExtra(IMAGE_PATH);
        // A missing path skips decoding and takes the same cancel branch as an unreadable file.
        Bitmap bitmap = imagePath == null ? null
                : loadBitmap(imagePath, intent.getBooleanExtra("scale", false),
                intent.getIntExtra("orientation_in_degrees", 0));
        if (bitmap == null) {
            Log.e(TAG, "cannot read image " + imagePath);
            Toast.makeText(this, "Could not open the image", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Absent aspect extras default to 0, which CropView treats as a free box.
        cropView = new CropView(this, bitmap,
                intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0));
        cropFrame.addView(cropView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void findViews() {
        cropFrame = (FrameLayout) findViewById(R.id.cropFrame);
        btnCropSave = (Button) findViewById(R.id.btnCropSave);
        btnCropCancel = (Button) findViewById(R.id.btnCropCancel);
        btnCropSave.setOnClickListener(this);
        btnCropCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCropSave) {
            saveCrop();
        } else if (v.getId() == R.id.btnCropCancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Writes the crop over the source file (PNG for a .png name, JPEG otherwise). */
    void saveCrop() {
        Bitmap cropped = cropView.getCroppedBitmap();
        // Any name not ending in .png, case-insensitively, is written as JPEG; PNG ignores the
        // quality value 90.
        Bitmap.CompressFormat format = imagePath.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            // FileOutputStream truncates the file, so the source image is replaced rather than
            // kept beside the crop.
            OutputStream out = new FileOutputStream(imagePath);
            cropped.compress(format, 90, out);
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "cannot save crop to " + imagePath, e);
            Toast.makeText(this, "Could not save the image", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra(IMAGE_PATH, imagePath);
        setResult(RESULT_OK, result);
        finish();
    }

    static Bitmap loadBitmap(String path, boolean scale, int degrees) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (scale) {
            // This first pass only fills outWidth and outHeight and allocates no pixels.
            opts.inJustDecodeBounds = true;
            decode(path, opts);
            int sample = 1;
            // The sample doubles until the long side fits. For 5000x3000, 5000 > 2048 gives 2 and
            // 2500 > 2048 gives 4; 1250 fits, so the sample is 4. If the bounds could not be read,
            // the sizes are not positive and the sample stays 1.
            while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            // New options so inJustDecodeBounds is off for the real decode.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
        }
        Bitmap bitmap = decode(path, opts);
        // Any multiple of 360, including 0 and negative multiples, skips the rotation.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // Rotating by 90 or 270 degrees swaps width and height; filter true smooths the turned
        // pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * Returns null when the file cannot be opened or read; BitmapFactory also returns null for
     * data it cannot decode.
     */
    static Bitmap decode(String path, BitmapFactory.Options opts) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(in, null, opts);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + path + ": " + e);
            return null;
        }
    }

    /**
     * Shows the image fitted to the view with a crop box. Dragging inside the box moves it,
     * dragging a corner resizes it (keeping the ratio when one is given). The box is kept in
     * bitmap pixels and never leaves the image.
     */
    static class CropView extends View {
        final Bitmap bitmap;
        final int aspectX, aspectY;
        final RectF crop = new RectF();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float density;
        float scale = 1, offX, offY;
        // Touch: -1 none, 4 move, 0..3 the corner being dragged (0 top-left, clockwise).
        int handle = -1;
        float lastX, lastY, fixedX, fixedY;

        CropView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
            super(context);
            this.bitmap = bitmap;
            // The ratio is kept only when both parts are positive; otherwise both become 0 and the
            // box is free.
            this.aspectX = aspectX > 0 && aspectY > 0 ? aspectX : 0;
            this.aspectY = aspectX > 0 && aspectY > 0 ? aspectY : 0;
            density = getResources().getDisplayMetrics().density;
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            // Finds the largest box of the ratio that fits. For 1000x600 at 1:1, h = 1000 exceeds
            // 600, so the box is 600x600. At 80% that is 480x480, centred at left 260, top 60.
            if (this.aspectX > 0) {
                h = w * aspectY / aspectX;
                if (h > bitmap.getHeight()) {
                    h = bitmap.getHeight();
                    w = h * aspectX / aspectY;
                }
            }
            w *= 0.8f;
            h *= 0.8f;
            float left = (bitmap.getWidth() - w) / 2, top = (bitmap.getHeight() - h) / 2;
            crop.set(left, top, left + w, top + h);
        }

        Bitmap getCroppedBitmap() {
            // Rounds the float box to whole pixels and clamps it, so the rectangle stays inside
            // the bitmap and is at least 1x1.
            int left = Math.max(0, Math.round(crop.left));
            int top = Math.max(0, Math.round(crop.top));
            int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(crop.width())));
            int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(crop.height())));
            return Bitmap.createBitmap(bitmap, left, top, width, height);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fit-inside scale: a 2000x1000 bitmap in a 1000x1000 view gives min(0.5, 1.0) = 0.5.
            // It is drawn 1000x500 with offX 0 and offY 250.
            scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            offX = (w - bitmap.getWidth() * scale) / 2;
            offY = (h - bitmap.getHeight() * scale) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            m.postTranslate(offX, offY);
            canvas.drawBitmap(bitmap, m, paint);

            // The crop box in view pixels, using the same scale and offset as the drawn image.
            RectF box = new RectF(offX + crop.left * scale, offY + crop.top * scale,
                    offX + crop.right * scale, offY + crop.bottom * scale);
            float imgRight = offX + bitmap.getWidth() * scale, imgBottom = offY + bitmap.getHeight() * scale;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            // Four rectangles darken the image above, below, left and right of the box, leaving
            // the box itself clear.
            canvas.drawRect(offX, offY, imgRight, box.top, paint);
            canvas.drawRect(offX, box.bottom, imgRight, imgBottom, paint);
            canvas.drawRect(offX, box.top, box.left, box.bottom, paint);
            canvas.drawRect(box.right, box.top, imgRight, box.bottom, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.WHITE);
            canvas.drawRect(box, paint);
            paint.setStyle(Paint.Style.FILL);
            float r = 6 * density;
            canvas.drawCircle(box.left, box.top, r, paint);
            canvas.drawCircle(box.right, box.top, r, paint);
            canvas.drawCircle(box.right, box.bottom, r, paint);
            canvas.drawCircle(box.left, box.bottom, r, paint);
        }

        float[] corner(int i) {
            // Corners are numbered clockwise from top-left: 0 left/top, 1 right/top, 2
            // right/bottom, 3 left/bottom. So i and (i+2)%4 are diagonal opposites.
            return new float[]{i == 0 || i == 3 ? crop.left : crop.right, i < 2 ? crop.top : crop.bottom};
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The touch point in bitmap pixels, the inverse of the drawing transform.
            float bx = (event.getX() - offX) / scale, by = (event.getY() - offY) / scale;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    handle = -1;
                    // 24 dp of finger reach in bitmap pixels: at density 2 and scale 0.5 this is
                    // 96.
                    float reach = 24 * density / scale;
                    // The first corner in reach wins, so when corners overlap on a tiny box the
                    // lowest index is taken.
                    for (int i = 0; i < 4 && handle < 0; i++) {
                        float[] c = corner(i);
                        if (Math.hypot(bx - c[0], by - c[1]) <= reach) {
                            handle = i;
                            // The diagonal corner becomes the anchor that resizeTo keeps fixed.
                            float[] fixed = corner((i + 2) % 4);
                            fixedX = fixed[0];
                            fixedY = fixed[1];
                        }
                    }
                    if (handle < 0 && crop.contains(bx, by)) {
                        handle = 4;
                    }
                    lastX = bx;
                    lastY = by;
                    // Returning false for a touch outside the box and its corners means this view
                    // gets no further events of that gesture.
                    return handle >= 0;
                case MotionEvent.ACTION_MOVE:
                    if (handle == 4) {
                        // The step is clamped so the box stops at the image edges and keeps its
                        // size: with left at 10, a drag of -30 becomes -10.
                        float dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, bx - lastX));
                        float dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, by - lastY));
                        crop.offset(dx, dy);
                    } else if (handle >= 0) {
                        resizeTo(bx, by);
                    }
                    // Updated even when the step was clamped, so the blocked distance is dropped
                    // and the box does not jump when the finger comes back.
                    lastX = bx;
                    lastY = by;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handle = -1;
                    return true;
            }
            return false;
        }

        /** Moves the dragged corner to bx,by; the opposite corner stays where it is. */
        void resizeTo(float bx, float by) {
            float[] c = corner(handle);
            // Direction from the anchor to the dragged corner, +1 right or down and -1 left or up;
            // a collapsed axis, where signum is 0, counts as +1.
            float sx = Math.signum(c[0] - fixedX), sy = Math.signum(c[1] - fixedY);
            if (sx == 0) sx = 1;
            if (sy == 0) sy = 1;
            // Room between the anchor and the image edge on the dragged side.
            float availW = sx > 0 ? bitmap.getWidth() - fixedX : fixedX;
            float availH = sy > 0 ? bitmap.getHeight() - fixedY : fixedY;
            // The 48 dp minimum side in bitmap pixels, but no larger than the room on either axis.
            float min = Math.min(48 * density / scale, Math.min(availW, availH));
            // Finger distance from the anchor along the drag direction; dragging past the anchor
            // gives 0, so the box does not flip.
            float w = Math.max(0, (bx - fixedX) * sx), h = Math.max(0, (by - fixedY) * sy);
            if (aspectX > 0) {
                // Whichever finger distance is larger in width terms sets the size, which is then
                // clamped to the minimum and the room on both axes. The height follows from the
                // width. At 4:3 with w 100 and h 90, 90 * 4/3 = 120 wins, giving 120x90.
                w = Math.max(w, h * aspectX / aspectY);
                w = Math.max(w, min);
                w = Math.min(w, Math.min(availW, availH * aspectX / aspectY));
                h = w * aspectY / aspectX;
            } else {
                w = Math.min(Math.max(w, min), availW);
                h = Math.min(Math.max(h, min), availH);
            }
            // The box is rebuilt outward from the anchor, so the anchored corner stays where it
            // was.
            float left = sx > 0 ? fixedX : fixedX - w, top = sy > 0 ? fixedY : fixedY - h;
            crop.set(left, top, left + w, top + h);
        }
    }
}
