package com.zalmenix.swipeme.videotrimmer.interfaces;

import android.net.Uri;

/**
 * Told by the trimmer when the cut is done (on the main thread) or when the user cancels.
 */
public interface OnTrimVideoListener {

    /** The trimmed mp4, as a file Uri. */
    void getResult(Uri uri);

    /**
     * Called instead of getResult when the user leaves without a trimmed file.
     */
    void cancelAction();
}
