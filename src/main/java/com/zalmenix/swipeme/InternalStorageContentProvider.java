package com.zalmenix.swipeme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.zalmenix.swipeme.activities.ImageEditorActivity;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera write the editor's temporary photo into the app's own files when no external
 * storage is mounted: ImageEditorActivity passes CONTENT_URI as the capture output, and openFile
 * hands out that activity's temporary file (ImageEditorActivity.mFileTemp, in getFilesDir()
 * then). The manifest registers it under the authority of CONTENT_URI.
 */
public class InternalStorageContentProvider extends ContentProvider {

    private static final String TAG = "InternalStorageProvider";
    /**
     * The path of the URI is never read; every URI opens the same file.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zalmenix.swipeme.provider");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // This is a static field of the editor activity. When it is null, the fixed temp_photo.png
        // in the app's files is used.
        File file = ImageEditorActivity.mFileTemp;
        if (file == null) {
            file = new File(getContext().getFilesDir(), "temp_photo.png");
        }
        try {
            if (!file.exists()) {
                // The file is created empty so that opening it read-only does not fail with
                // FileNotFoundException.
                file.createNewFile();
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot create " + file, e);
            throw new FileNotFoundException(file.getPath());
        }
        // The camera opens it for writing ("w", "wt", "rw", "rwt"); a reader gets it read-only.
        if (mode == null || !mode.contains("w")) {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        int flags = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        // Plain "w" and any mode with "t" truncate the file; "rw" keeps its contents.
        if (mode.equals("w") || mode.contains("t")) {
            flags |= ParcelFileDescriptor.MODE_TRUNCATE;
        }
        return ParcelFileDescriptor.open(file, flags);
    }

    @Override
    public String getType(Uri uri) {
        // The type is always PNG, whatever the URI.
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only openFile serves data; query, insert, delete and update return nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
