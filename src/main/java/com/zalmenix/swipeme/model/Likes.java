/*
 * Gives each like state a fixed integer code and converts a code back into its state.
 */
package com.zalmenix.swipeme.model;

public class Likes {

    public enum Like {
        None(0), Liked(1), Disliked(2);

        final public int value;

        Like(final int value) {
            this.value = value;
        }

        /**
         * Checks the three constants in turn. An unknown code such as 5 returns null rather than
         * throwing, so callers must check the result.
         */
        static public Like fromValue(final int value) {
            for (Like likeVal : values()) {
                if (likeVal.value == value) {
                    return likeVal;
                }
            }
            return null;
        }
    }
}
