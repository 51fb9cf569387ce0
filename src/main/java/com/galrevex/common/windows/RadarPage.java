/*
 * Static holder for radar and satellite image URLs with their legends, plus ad, stats and item
 * fields; hasContent starts false.
 */
package com.galrevex.common.windows;

import org.json.JSONArray;

public class RadarPage {
    public static String radarUrl;
    public static String satelliteUrl;
    public static String radarlegendUrl;
    public static String satellitelegendUrl;
    public static String ad_url;
    public static String stats_url;
    public static String icon;
    public static String guid;
    public static String description;
    public static String itemtype;

    public static boolean hasContent = false;

    public static JSONArray sources = null;


    public RadarPage() {
        //Do nothing.
    }
}
