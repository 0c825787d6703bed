package com.zalmenix.swipeme.utils;

public class TimeUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Takes a moment in epoch milliseconds and says how long ago it was, for example "just now",
     * "5 minutes ago" or "2 days ago". A moment in the future (clock skew) counts as "just now".
     */
    public static String millisToLongDHMS(long duration) {
        // A future moment gives a negative ago, which is below MINUTE, hence "just now".
        long ago = System.currentTimeMillis() - duration;
        if (ago < MINUTE) {
            return "just now";
        }
        if (ago < HOUR) {
            // Integer division floors: 119 s is "1 minute ago", and 25 h later gives "1 day ago".
            return plural(ago / MINUTE, "minute");
        }
        if (ago < DAY) {
            return plural(ago / HOUR, "hour");
        }
        // There is no larger unit; 400 days stays "400 days ago".
        return plural(ago / DAY, "day");
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }
}
