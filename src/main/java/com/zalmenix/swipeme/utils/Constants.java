package com.zalmenix.swipeme.utils;

/**
 * Nationality is static and mutable, shared by all screens for the life of the process.
 */
public class Constants {

    /** The app's credentials for its backend, sent with every request. */
    public static final String API_ID = "swipeme-app";
    public static final String API_SECRET = "swipeme-secret-1";

    /**
     * The nationality picked on a picker screen, handed back to the screen that opened it. The
     * reader clears it to "" once it is used.
     */
    public static String Nationality = "";
}
