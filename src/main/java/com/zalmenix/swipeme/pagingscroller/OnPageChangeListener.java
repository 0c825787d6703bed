/*
 * Lets a listener learn when a Pager's current page or page count changes.
 */
package com.zalmenix.swipeme.pagingscroller;

public interface OnPageChangeListener {
    void onPageChange(Pager pager);
    void onPageCountChange(Pager pager);
}
