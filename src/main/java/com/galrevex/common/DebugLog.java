/*
 * Routes every app log message through android.util.Log under the single tag WOFL, so filtering
 * logcat on that tag shows all of them.
 */
package com.galrevex.common;

import android.util.Log;

// DebugLog - app-wide logging over android.util.Log with one tag
public class DebugLog {

    private static final String TAG = "WOFL";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
