/*
 * Keeps the screen-orientation setting in the activity's private preferences and applies it with
 * setRequestedOrientation. setActivity must come first. loadSettings and restoreOrientation read
 * the stored value, adding the default when none exists, and setOrientation stores a new value and
 * applies it.
 */
package com.galrevex.common.windows;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.galrevex.common.DebugLog;

public class SettingsPage {
    public static final int ORIENTATION_DEFAULT = 0;
    /**
     * FREE has the same value as DEFAULT, so both select an unspecified orientation.
     */
    public static final int ORIENTATION_FREE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    private static Activity mActivity;
    private static SharedPreferences prefs;

    private static int currentOrientation = ORIENTATION_DEFAULT;

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    public static int getCurrentOrientation() {
        return currentOrientation;
    }

    /**
     * The in-memory value changes and is applied even if saving fails, so a later
     * restoreOrientation may go back to the older stored value.
     */
    public static void setOrientation(int orientation) {
        currentOrientation = orientation;

        try {
            // Mode 0 is private preferences tied to this activity.
            prefs = mActivity.getPreferences(0);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("orientation", currentOrientation);
            editor.commit();
        } catch (Exception ex) {
            DebugLog.e("Error updating prefernces", ex);
        }

        updateOrientation();
    }

    public static void loadSettings() {
        prefs = mActivity.getPreferences(0);

        if (prefs.contains("orientation")) {
            currentOrientation = prefs.getInt("orientation", ORIENTATION_DEFAULT);
        } else {
            // On first run the default is written, so later loads find the key.
            prefs.edit().putInt("orientation", ORIENTATION_DEFAULT).commit();
            currentOrientation = ORIENTATION_DEFAULT;
        }

        updateOrientation();
    }

    private static void updateOrientation() {
        switch (currentOrientation) {
            case ORIENTATION_DEFAULT:
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;

            case ORIENTATION_PORTRAIT:
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            // A landscape value leaves the activity's requested orientation as it was.
            case ORIENTATION_LANDSCAPE:
                //not used
                break;
        }
    }

    /**
     * Re-reads the stored preference instead of trusting the in-memory currentOrientation.
     */
    public static void restoreOrientation() {
        loadSettings();
    }

}
