/*
 * Static state for the forecast screen: links taken from the forecast item, the city being added,
 * and three lists that describe the saved cities.
 */
package com.galrevex.common.windows;

import android.view.View;

import java.util.ArrayList;

public class ForecastPage {
    // from the wxc_forecast item
    public static String conditions_link;
    public static String daily_link;
    public static String ad_url;
    public static String stats_url;

    // city being added, and its lookup result
    public static String NEWZIP;
    public static String NEWCITYSTATE;
    public static String LAT;
    public static String LON;

    // one entry per saved city, in display order
    public static ArrayList<View> view_list = new ArrayList<View>();
    /**
     * zip and citystate line up index for index with view_list, so entries must be added and
     * removed in all three together.
     */
    public static ArrayList<String> zip = new ArrayList<String>();
    public static ArrayList<String> citystate = new ArrayList<String>();

    public static void clearValues() {
        // Clears all three lists together so they stay aligned; the link fields and the new-city
        // values are kept.
        view_list.clear();
        zip.clear();
        citystate.clear();
    }
}
