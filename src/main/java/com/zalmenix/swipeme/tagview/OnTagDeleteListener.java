/*
 * Callback giving the deleted Tag and its position.
 */
package com.zalmenix.swipeme.tagview;

public interface OnTagDeleteListener {

    void onTagDeleted(Tag tag, int position);
}
