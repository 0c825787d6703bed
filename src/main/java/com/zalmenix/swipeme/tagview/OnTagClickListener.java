/*
 * Callback giving the clicked Tag and its position.
 */
package com.zalmenix.swipeme.tagview;

public interface OnTagClickListener {

    void onTagClick(Tag tag, int position);
}
