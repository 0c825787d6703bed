// Stand-in for the QuickBlox SDK's StringifyArrayList: a list of ids that the SDK sends as one
// comma-separated string.
package com.quickblox.core.helper;

import java.util.ArrayList;

public class StringifyArrayList<E> extends ArrayList<E> {

    public StringifyArrayList() {
        super();
    }

    /** The items joined with commas, e.g. "1,2,3". */
    public String getItemsAsString() {
        StringBuilder sb = new StringBuilder();
        for (E item : this) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
