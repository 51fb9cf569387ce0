/*
 * Static holder for a forecast screen: seven layers, each with an image URL and a matching legend
 * URL, plus ad, stats and item fields and a JSON source list.
 */
package com.galrevex.common.windows;

import org.json.JSONArray;

public class FutureCastPage {
    public static String clouds_and_radar_Url;
    public static String temperature_Url;
    public static String feels_like_Url;
    public static String wind_Url;
    public static String rain_acc_Url;
    public static String ice_acc_Url;
    public static String snow_acc_Url;

    public static String clouds_and_radar_legendUrl;
    public static String temperature_legendUrl;
    public static String feels_like_legendUrl;
    public static String wind_legendUrl;
    public static String rain_acc_legendUrl;
    public static String ice_acc_legendUrl;
    public static String snow_acc_legendUrl;

    public static String ad_url;
    public static String stats_url;

    public static String icon;
    public static String guid;
    public static String description;
    public static String itemtype;

    /**
     * Starts false and stays false until code elsewhere fills the fields; everything here is
     * static, so instances carry no state.
     */
    public static boolean hasContent = false;

    public static JSONArray sources = null;

    public FutureCastPage() {
        //Do nothing.
    }
}
