/*
 * Static state shared by the animation screen: its item data, the frame interval, and whether the
 * movie is running or when it was paused.
 */
package com.galrevex.common.windows;

import java.util.Hashtable;

public class AnimationPage {
    public static Hashtable<String, Object> pageData;

    // time per frame in ms
    public static int frameRate;

    public static boolean movieIsAnimating = false;
    public static long moviePauseTime = 0;

    public static void setFrameRate(int rate) {
        frameRate = rate;
    }
}
