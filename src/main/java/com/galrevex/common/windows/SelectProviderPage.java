/*
 * Manages the provider choice and location values kept in the activity's preferences. The
 * bootstrap URL is loaded into and saved from Globals, and the last latitude and longitude are
 * stored as strings. Current coordinates come from the last known network or GPS fix, not a fresh
 * one. setActivity must run first, since every method reaches preferences or location through that
 * activity.
 */
package com.galrevex.common.windows;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.galrevex.common.Globals;

import java.util.ArrayList;
import java.util.Hashtable;

public class SelectProviderPage {
    /**
     * Preference keys; changing them loses the values saved under the old names.
     */
    private static final String BOOTSTRAP_URL = "bootstrapUrl";
    private static final String LAST_LATITUDE = "lastLatitude";
    private static final String LAST_LONGITUDE = "lastLongitude";

    // WOFL reads "1.0" as "never saved"
    private static final String NO_LAST_LOCATION = "1.0";
    // ScreenManager reads "0" as "no current fix"
    private static final String NO_CURRENT_LOCATION = "0";

    private static Activity mActivity;
    private static SharedPreferences prefs;

    public static String searchCityString = "";
    public static String[] provider_cities = new String[0];
    public static ArrayList<Hashtable<String, Object>> provider_stations = new ArrayList<Hashtable<String, Object>>();

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    public static void loadBootstrapUrl() {
        prefs = mActivity.getPreferences(0);
        // An empty string means no URL was ever saved.
        Globals.news_provider_bootstrap_url = prefs.getString(BOOTSTRAP_URL, "");
    }

    public static void setBootstrapUrl(String url) {
        // Updates the in-memory copy and the stored one together so they stay in step.
        Globals.news_provider_bootstrap_url = url;
        saveString(BOOTSTRAP_URL, url);
    }

    public static String getLastLatitude() {
        prefs = mActivity.getPreferences(0);
        return prefs.getString(LAST_LATITUDE, NO_LAST_LOCATION);
    }

    public static String getLastLongitude() {
        prefs = mActivity.getPreferences(0);
        return prefs.getString(LAST_LONGITUDE, NO_LAST_LOCATION);
    }

    public static void saveLatitude(String latitude) {
        saveString(LAST_LATITUDE, latitude);
    }

    public static void saveLongitude(String longitude) {
        saveString(LAST_LONGITUDE, longitude);
    }

    public static String getCurrentLatitude() {
        Location location = getLastKnownLocation();
        // Returns the text form of the double, for example 40.5, or "0" when there is no fix.
        return (location != null) ? String.valueOf(location.getLatitude()) : NO_CURRENT_LOCATION;
    }

    public static String getCurrentLongitude() {
        Location location = getLastKnownLocation();
        return (location != null) ? String.valueOf(location.getLongitude()) : NO_CURRENT_LOCATION;
    }

    // network fix first, then gps; null when there is none
    private static Location getLastKnownLocation() {
        Location location = null;

        try {
            // Any exception in these lookups leaves location null, so callers report no fix.
            LocationManager lmgr = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
            location = lmgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A network fix is preferred; GPS is asked only when there is no network fix, even if
            // the GPS one would be newer.
            if (location == null) {
                location = lmgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            // the provider may be missing on this device
        }

        return location;
    }

    private static void saveString(String key, String value) {
        prefs = mActivity.getPreferences(0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }
}
