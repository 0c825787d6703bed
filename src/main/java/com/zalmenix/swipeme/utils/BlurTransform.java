package com.zalmenix.swipeme.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Blurs a picture (the profile background). Computed in plain Java: the picture is scaled down,
 * box-blurred three times (close to a Gaussian blur) and scaled back to its size.
 */
public class BlurTransform implements Transformation {

    private static final int SCALE = 4;
    private static final int RADIUS = 6;
    private static final int PASSES = 3;

    public BlurTransform(Context context) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Works at a quarter of each side, never below 1 px, so the blur is cheaper and spans four
        // times as far in the full picture.
        int width = Math.max(1, source.getWidth() / SCALE);
        int height = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < PASSES; i++) {
            // Each pass blurs the rows and writes them transposed, so two passes cover both
            // directions and leave the pixels the right way round.
            blurRows(pixels, temp, width, height, RADIUS);
            // temp is transposed (height wide, width high), so width and height swap for the
            // second call.
            blurRows(temp, pixels, height, width, RADIUS);
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // createScaledBitmap can hand back the source itself when the size does not change; that
        // one is kept for the last scale.
        if (small != source) {
            small.recycle();
        }

        Bitmap output = Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
        if (output != blurred) {
            blurred.recycle();
        }
        // Picasso expects the source recycled when a different bitmap is returned.
        if (output != source) {
            source.recycle();
        }
        return output;
    }

    /**
     * Averages every pixel of each row (width w, h rows) with its r neighbours on each side and
     * writes the result transposed into out (width h, w rows).
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int r) {
        // With RADIUS 6 every output averages 13 pixels.
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                // Beyond the row ends the edge pixel repeats, so the borders do not darken.
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                // The unsigned shift keeps alpha 0..255; a signed shift would turn opaque pixels
                // negative.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Sliding window: write the average, then add the pixel entering at x + r + 1 and
                // drop the one leaving at x - r.
                out[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);
                int pIn = in[row + Math.min(x + r + 1, w - 1)];
                int pOut = in[row + Math.max(x - r, 0)];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                green += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                blue += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    @Override
    public String key() {
        // Picasso caches the result under this key, so it has to change whenever the output would.
        return "blur(radius=" + RADIUS + ", scale=" + SCALE + ")";
    }
}
