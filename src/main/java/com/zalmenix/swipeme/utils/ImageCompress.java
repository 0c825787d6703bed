package com.zalmenix.swipeme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Makes a scaled-down JPEG copy of an image file for upload or the gallery. The original is left
 * alone; callers delete what they no longer need.
 */
public class ImageCompress {

    private static final String TAG = "ImageCompress";
    /**
     * Longest side of the output in pixels. The JPEG is written at quality 80 of 100.
     */
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;

    Context context;

    public ImageCompress(Context context) {
        this.context = context;
    }

    /**
     * Writes the copy, turned upright by the source's EXIF orientation, and returns its path. A
     * file that cannot be decoded gives a path where nothing was written; this never throws.
     */
    public String compressImage(String imageUri) {
        String filename = getFilename();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, so a large photo is not decoded in full just to
            // measure it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageUri, options);
            // For a missing or undecodable file the returned path names a file that does not
            // exist.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                Log.e(TAG, "compressImage: not an image: " + imageUri);
                return filename;
            }

            options.inSampleSize = 1;
            // Doubles the sample size while the next step still leaves the long side at least
            // 1280. For example, with 4000 px: 4000/2 = 2000 ≥ 1280 gives sample 2, and 4000/4 =
            // 1000 stops, so the decode is 2000 px.
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(imageUri, options);
            if (bitmap == null) {
                Log.e(TAG, "compressImage: could not decode " + imageUri);
                return filename;
            }

            Matrix matrix = new Matrix();
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // The sampled bitmap's long side can be under 2560. This scales it to exactly 1280,
            // e.g. 2000 px by 0.64.
            if (longest > MAX_SIDE) {
                float scale = MAX_SIDE / (float) longest;
                matrix.postScale(scale, scale);
            }
            int degrees = getRotation(imageUri);
            if (degrees != 0) {
                // Rotation follows the scale in the same matrix, so one createBitmap does both.
                // Width and height swap for 90 and 270.
                matrix.postRotate(degrees);
            }
            Bitmap scaled = bitmap;
            // With no scale and no rotation the decoded bitmap is written as is, without a copy.
            if (!matrix.isIdentity()) {
                scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            FileOutputStream out = new FileOutputStream(filename);
            scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            out.flush();
            out.close();
            // scaled may be the same object as bitmap, so it is recycled only when it is distinct.
            if (scaled != bitmap) {
                scaled.recycle();
            }
            bitmap.recycle();
        } catch (Exception e) {
            // Failures are only logged. The path is returned whether or not the file was written.
            Log.e(TAG, "compressImage " + imageUri + ": " + e);
        }
        return filename;
    }

    /** Degrees to turn the picture by, from its EXIF orientation (0 when there is none). */
    private int getRotation(String imageUri) {
        try {
            int orientation = new ExifInterface(imageUri).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Flipped or transposed orientations give 0; only plain rotations are undone.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "getRotation " + imageUri + ": " + e);
            return 0;
        }
    }

    /** A new file name in SwipeME/Images on external storage, or in the cache when that fails. */
    private String getFilename() {
        File dir = new File(Environment.getExternalStorageDirectory(), "SwipeME/Images");
        // Falls back to the app cache when the folder on external storage cannot be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = context.getCacheDir();
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        // Two calls in the same millisecond get _1, _2 … suffixes instead of overwriting each
        // other.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, System.currentTimeMillis() + "_" + i + ".jpg");
        }
        return file.getAbsolutePath();
    }
}
