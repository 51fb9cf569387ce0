/*
 * Static state for the home screen: the menu URLs, weather and affiliate info, images, and a guid
 * lookup table built from menu items.
 */
package com.galrevex.common.windows;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Vector;

public class HomePage {
    public static String iconETag = "";

    public static Hashtable<String, Object> initialHash = null;
    public static Hashtable<String, Object> asset = new Hashtable<String, Object>();
    public static Vector<Hashtable<String, Object>> items = new Vector<Hashtable<String, Object>>();

    public static String menu_story_url;
    public static String menu_home_url;
    public static String menu_weather_url;
    public static String menu_news_url;
    public static String menu_video_url;
    public static String menu_image_url;
    public static String menu_audio_url;
    public static String menu_animation_url;
    public static String menu_more_url;
    public static String sms_share_url;

    public static String link;

    public static String temp_f;
    public static String initialAssetType = null;

    public static Hashtable<String, Object> sub_status = new Hashtable<String, Object>();

    public static Hashtable<String, Object> wx_info = new Hashtable<String, Object>();
    public static Hashtable<String, Object> affl_info = new Hashtable<String, Object>();

    public static Bitmap content;

    public static Bitmap video, folder, icon, banner;

    /**
     * Maps each item's "guid" to its hash; entries add up across calls and nothing here removes
     * them.
     */
    private static Hashtable<String, Hashtable<String, Object>> guid_table = new Hashtable<String, Hashtable<String, Object>>();

    /**
     * Stores every item under its guid. An item with the same guid as an earlier one replaces it,
     * and an item with no "guid" makes Hashtable.put throw a NullPointerException partway through,
     * so the items before it stay stored.
     */
    public static void guidTableAdd(Vector<Hashtable<String, Object>> items) {
        for (int i = 0; i < items.size(); i++) {
            Hashtable<String, Object> item = items.elementAt(i);
            String guid = (String) item.get("guid");
            guid_table.put(guid, item);
        }
    }

    /**
     * Returns the stored item or null when the guid is unknown; a null guid throws, because
     * Hashtable.containsKey rejects null keys.
     */
    public static Hashtable<String, Object> guidTableGet(String guid) {
        Hashtable<String, Object> item = null;

        if (guid_table.containsKey(guid)) {
            item = guid_table.get(guid);
        }

        return item;
    }
}
