package com.mukesh.image_processing;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Photo filters for the filter grid. Every method leaves src untouched and returns a new
 * ARGB_8888 bitmap of the same size; alpha is kept as it was.
 */
public class ImageProcessor {

    /** Maps one pixel's channels to a new colour. */
    private interface PixelOp {
        /**
         * Alpha is passed apart from the colour channels so every filter can hand it back
         * unchanged.
         */
        int apply(int a, int r, int g, int b);
    }

    public Bitmap doInvert(Bitmap src) {
        return map(src, (a, r, g, b) -> Color.argb(a, 255 - r, 255 - g, 255 - b));
    }

    public Bitmap doGreyScale(Bitmap src) {
        return map(src, (a, r, g, b) -> {
            // The weights add up to 1, so y stays within 0..255 and needs no clamp.
            int y = (int) (0.299 * r + 0.587 * g + 0.114 * b);
            return Color.argb(a, y, y, y);
        });
    }

    /** Gamma per channel: each value v becomes 255 * (v / 255) ^ (1 / gamma); above 1 brightens. */
    public Bitmap doGamma(Bitmap src, double red, double green, double blue) {
        // Each table holds 256 entries per channel, so pow runs 768 times in all instead of three
        // times per pixel. For example, with gamma 2 a value of 64 gives 255 * sqrt(64 / 255) +
        // 0.5 = 128.25, stored as 128.
        final int[] lr = new int[256], lg = new int[256], lb = new int[256];
        for (int i = 0; i < 256; i++) {
            // Adding 0.5 makes clamp's truncation round to the nearest value.
            lr[i] = clamp(255 * Math.pow(i / 255.0, 1 / red) + 0.5);
            lg[i] = clamp(255 * Math.pow(i / 255.0, 1 / green) + 0.5);
            lb[i] = clamp(255 * Math.pow(i / 255.0, 1 / blue) + 0.5);
        }
        return map(src, (a, r, g, b) -> Color.argb(a, lr[r], lg[g], lb[b]));
    }

    /** Multiplies each channel by its factor. */
    public Bitmap doColorFilter(Bitmap src, final double red, final double green, final double blue) {
        // A factor above 1 saturates at 255; for example, 200 * 1.5 = 300 becomes 255.
        return map(src, (a, r, g, b) -> Color.argb(a, clamp(r * red), clamp(g * green), clamp(b * blue)));
    }

    /** Grey value plus depth times each channel's weight, so the image is toned in that colour. */
    public Bitmap createSepiaToningEffect(Bitmap src, final int depth, final double red,
                                          final double green, final double blue) {
        return map(src, (a, r, g, b) -> {
            double y = 0.3 * r + 0.59 * g + 0.11 * b;
            return Color.argb(a, clamp(y + depth * red), clamp(y + depth * green), clamp(y + depth * blue));
        });
    }

    /** Turns the hue by degree degrees (colour-difference rotation), keeping the brightness. */
    public Bitmap tintImage(Bitmap src, int degree) {
        double angle = Math.toRadians(degree);
        final double s = Math.sin(angle), c = Math.cos(angle);
        return map(src, (a, r, g, b) -> {
            double y = 0.30 * r + 0.59 * g + 0.11 * b;
            double ry = r - y, by = b - y;
            double ry2 = c * ry + s * by;
            double by2 = c * by - s * ry;
            // The green difference is chosen so that 0.30 * ry2 + 0.59 * gy2 + 0.11 * by2 = 0,
            // which keeps the brightness y. At 0 degrees the pixel comes back as it was, apart
            // from truncation.
            double gy2 = -(0.30 * ry2 + 0.11 * by2) / 0.59;
            return Color.argb(a, clamp(y + ry2), clamp(y + gy2), clamp(y + by2));
        });
    }

    /** Raises one channel (type 1 red, 2 green, 3 blue) by percent: v * (1 + percent). */
    public Bitmap boost(Bitmap src, final int type, final double percent) {
        // percent is a fraction: 0.2 multiplies the channel by 1.2. Any type other than 1, 2 or 3
        // returns an unchanged copy.
        return map(src, (a, r, g, b) -> Color.argb(a,
                type == 1 ? clamp(r * (1 + percent)) : r,
                type == 2 ? clamp(g * (1 + percent)) : g,
                type == 3 ? clamp(b * (1 + percent)) : b));
    }

    /** Box blur whose centre counts value times; a large value smooths only lightly. */
    public Bitmap smooth(Bitmap src, double value) {
        // The divisor value + 8 is the kernel's sum, so flat areas keep their colour. A value of
        // -8 gives a divisor of 0, which convolve replaces with 1.
        return convolve(src, new double[]{1, 1, 1, 1, value, 1, 1, 1, 1}, value + 8, 0);
    }

    public Bitmap emboss(Bitmap src) {
        // The kernel sums to 0, so flat areas come out as the offset, 127 (mid grey).
        return convolve(src, new double[]{-1, 0, -1, 0, 4, 0, -1, 0, -1}, 1, 127);
    }

    /** Centre weight against its four neighbours; the kernel sums to weight - 8. */
    public Bitmap sharpen(Bitmap src, double weight) {
        // For example, weight 12 gives a divisor of 4, so a flat area keeps its value: (12 - 8) *
        // v / 4 = v. Weight 8 gives a divisor of 0, which convolve treats as 1.
        return convolve(src, new double[]{0, -2, 0, -2, weight, -2, 0, -2, 0}, weight - 8, 0);
    }

    public Bitmap applyGaussianBlur(Bitmap src) {
        // The weights add up to 16, so brightness is kept.
        return convolve(src, new double[]{1, 2, 1, 2, 4, 2, 1, 2, 1}, 16, 0);
    }

    private static Bitmap map(Bitmap src, PixelOp op) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            px[i] = op.apply(Color.alpha(p), Color.red(p), Color.green(p), Color.blue(p));
        }
        return toBitmap(px, w, h);
    }

    /**
     * Applies a 3x3 kernel (row by row) to the colour channels: sum / factor + offset. Edge
     * pixels reuse their nearest row and column, so the whole image is filtered.
     */
    private static Bitmap convolve(Bitmap src, double[] k, double factor, double offset) {
        int w = src.getWidth(), h = src.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        // A kernel that sums to 0 would otherwise divide by zero.
        if (factor == 0) factor = 1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double r = 0, g = 0, b = 0;
                for (int j = -1; j <= 1; j++) {
                    // Clamping the row and column indices repeats the border pixels outside the
                    // image.
                    int row = Math.min(h - 1, Math.max(0, y + j)) * w;
                    for (int i = -1; i <= 1; i++) {
                        int p = in[row + Math.min(w - 1, Math.max(0, x + i))];
                        double m = k[(j + 1) * 3 + i + 1];
                        r += Color.red(p) * m;
                        g += Color.green(p) * m;
                        b += Color.blue(p) * m;
                    }
                }
                // Alpha is taken from the centre pixel and is never filtered.
                out[y * w + x] = Color.argb(Color.alpha(in[y * w + x]),
                        clamp(r / factor + offset), clamp(g / factor + offset), clamp(b / factor + offset));
            }
        }
        return toBitmap(out, w, h);
    }

    private static Bitmap toBitmap(int[] px, int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(px, 0, w, 0, 0, w, h);
        return bmp;
    }

    private static int clamp(double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }
}
