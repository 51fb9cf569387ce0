/*
 * Holds process-wide static values that other classes read directly; each stays null or false
 * until start-up code assigns it.
 */
package com.galrevex.common;

import android.app.Activity;

// Globals - app-wide values set at start-up
public class Globals {

    /**
     * Used by the share handlers to start activities, so setActivity must have run before any of
     * them is called.
     */
    public static Activity mActivity;

    public static String AppName;
    public static String news_provider_bootstrap_url;
    public static String X_BUNDLE_ID;
    public static String X_BUNDLE_VERSION;
    public static String CLIENTID;
    public static String startupLatitude;
    public static String startupLongitude;

    public static boolean multipleProviders = false;
    public static boolean atSplash = false;

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }
}
