/*
 * Keeps a static reference to the activity passed to setActivity.
 */
package com.galrevex.common.windows;

import android.app.Activity;

public class SelectCityInfoPage {
    private static Activity mActivity;

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }
}
