/*
 * Holds the application name as a mutable static string.
 */
package com.dravora.cwt.network;

public class AppConstants {

    // Application name
    public static String appName = "rmcapplication";
}
