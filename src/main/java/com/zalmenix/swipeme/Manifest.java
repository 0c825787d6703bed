/*
 * Exposes the app's single custom permission name as a compile-time string constant.
 */
package com.zalmenix.swipeme;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalmenix.swipeme.permission.C2D_MESSAGE";
    }
}
