package com.zalmenix.swipeme.utils;

/**
 * Addresses of the app's backend. The server comes from the system property "swipeme.server"
 * (default: this machine) and is read once, when the class loads.
 */
public class API {

    private static final String SERVER = System.getProperty("swipeme.server", "http://127.0.0.1:8765")
            .replaceAll("/+$", "");

    /** Every api_request is POSTed here. */
    public static final String BASE_URL = SERVER + "/api";

    /** Uploaded files are served back under this prefix. */
    public static final String BASE_IMAGE_URL = SERVER + "/uploads/";
}
