/*
 * Holds an app-wide server base URL that a system property can override, plus shared fields for
 * the current user.
 */
package com.renveno.applifier;

public class Global {
    public static final String BASE_URL = System.getProperty("applifier.baseUrl", "https://app-server.example/applifier");

    public static String CURRENT_USERID = "";
    public static String CURRENT_USERNAME = "";
}
