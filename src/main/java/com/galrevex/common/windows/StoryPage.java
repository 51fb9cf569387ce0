/*
 * Holds the open story's item data and builds the HTML page that displays it. generatePageContent
 * reads title, byline, time, dateline, image and body from pageData, which the menu listeners fill
 * and read. The text-size choice moves between WebSettings.TextSize and ints 0 to 2, which the
 * font methods store in the shared activity's preferences. Globals.mActivity must be set before
 * those methods run. A nested JavaScript interface opens the media viewer from the page.
 */
package com.galrevex.common.windows;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;

import com.galrevex.common.Globals;

import java.util.Hashtable;

public class StoryPage {
    /**
     * Set by the menu item listener to the story's menu index, or -1 when the story was opened
     * without a menu page.
     */
    public static int currentStory = 0;
    public static boolean thumb = true;

    public static Hashtable<String, Object> pageData = new Hashtable<String, Object>();

    private static SharedPreferences prefs;
    private static final String FONT_SAVE_LOCATION = "StoryTextSize";
    /**
     * These ints are what is stored in preferences, so changing them changes how saved choices are
     * read.
     */
    private static final int NORMAL = 0, LARGER = 1, LARGEST = 2;
    public static WebSettings.TextSize webviewTextSize = WebSettings.TextSize.NORMAL;

    private static final String indicatorStyle = "<style type=\"text/css\">" +
            ".photo {position: absolute;" +
            "bottom: -5px;" +
            "right: -5px;}" +
            "</style>";

    /**
     * Converts the current size to its int, so NORMAL is stored as 0 and LARGEST as 2, then
     * commits it synchronously.
     */
    public static void saveFontPreference() {
        Log.d("Saving Font Prefs", "");
        prefs = Globals.mActivity.getPreferences(0);
        int size = getIntFromTextSize(webviewTextSize);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(FONT_SAVE_LOCATION, size);
        Log.d("Saving Font Prefs", "size " + size);
        editor.commit();
    }

    /**
     * When no size is stored, NORMAL is written and used, so the key exists on every later load.
     */
    public static void loadFontPreference() {
        prefs = Globals.mActivity.getPreferences(0);
        if (prefs.contains(FONT_SAVE_LOCATION)) {
            //font size is set
            int size = prefs.getInt(FONT_SAVE_LOCATION, NORMAL);
            webviewTextSize = getTextSizeFromInt(size);
            Log.d("Loading Font Prefs", "size " + size);
        } else {
            //font size has not been set yet
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(FONT_SAVE_LOCATION, NORMAL);
            webviewTextSize = WebSettings.TextSize.NORMAL;
            editor.commit();
        }
    }

    /**
     * Any unknown stored int, for example 7, falls back to NORMAL.
     */
    private static WebSettings.TextSize getTextSizeFromInt(int size) {
        switch (size) {
            case LARGEST:
                Log.d("FONT", "Largest");
                return WebSettings.TextSize.LARGEST;
            case LARGER:
                Log.d("FONT", "Larger");
                return WebSettings.TextSize.LARGER;
            case NORMAL:
            default:
                Log.d("FONT", "Normal");
                return WebSettings.TextSize.NORMAL;
        }
    }

    /**
     * Sizes other than LARGER and LARGEST, such as SMALLER, are saved as NORMAL.
     */
    private static int getIntFromTextSize(WebSettings.TextSize size) {
        if (size == WebSettings.TextSize.LARGER) {
            Log.d("FONT", "Larger");
            return LARGER;
        } else if (size == WebSettings.TextSize.LARGEST) {
            Log.d("FONT", "Largest");
            return LARGEST;
        } else {
            Log.d("FONT", "Normal");
            return NORMAL;
        }
    }

    /**
     * Builds the page as title, byline and time, then image, then the body paragraph with the
     * dateline in front. Title, body, byline and dateline turn each % into %25, so "50%" becomes
     * "50%25". Missing fields give empty parts, except the byline and time paragraph, which is
     * always added.
     */
    public static String generatePageContent(int sdkVer) {
        String byline = "", publishTime = "";

        //Fill in story page info
        if (pageData.containsKey("publish_dttime")) {
            publishTime = (String) pageData.get("publish_dttime");
        }
        String dateline = "";
        if (pageData.containsKey("dateline")) {
            // The dateline only shows as a prefix of the body, so it is left out when "body" is
            // missing.
            dateline = "<b>" + ((String) pageData.get("dateline")).replace("%", "%25") + " - </b>";
        }
        if (pageData.containsKey("byline")) {
            byline = (String) pageData.get("byline");
            byline = byline.replace("%", "%25");
        }

        //start content building
        String body = "";

        String title = "";
        if (pageData.get("title") != null) {
            title = "<p><big><big><b>" + ((String) pageData.get("title")).replaceAll("%", "%25") + "</b></big></big></p>";
        }
        body += title;

        body += "<p>" + byline + "<br>" + publishTime + "</p>";

        String imageHTML = "";
        // From Honeycomb on, the hi-res image is shown with no link; older SDKs show the enclosure
        // image instead.
        if (sdkVer >= Build.VERSION_CODES.HONEYCOMB) {
            if (pageData.get("media:hires") != null) {
                imageHTML = "<div style=\"float:right;position:relative;\"><img src=\"" + (String) pageData.get("media:hires") + "\" align=\"right\"/></div></a>";
            }
        } else {
            // The overlay and gallery link appear only when both images exist and differ, for
            // example hires "a.jpg" with enclosure "b.jpg"; equal images get a plain enclosure
            // image.
            if (pageData.get("media:hires") != null && pageData.get("enclosure") != null && !(pageData.get("media:hires").equals(pageData.get("enclosure")))) {
                // If enclosure exists and is different than the hi-res, attach a '+' symbol overlay and a link that launches the story media gallery view
                imageHTML = "<a href=\"storypage:onClickAndroid\"><div style=\"float:right;position:relative;\"><img src=\"" + (String) pageData.get("enclosure") + "\" align=\"right\"/><img class=\"photo\" src=\"http://m.cdn.example/imgdir/logo/iapp/plus-gray-20x20.png\"/></div></a>";
            } else if (pageData.get("enclosure") != null) {
                imageHTML = "<a><div style=\"float:right;position:relative;\"><img src=\"" + (String) pageData.get("enclosure") + "\" align=\"right\"/></div></a>";
            }
        }
        body += imageHTML;

        if (pageData.get("body") != null) {
            body += "<p class=\"story\">" + dateline + ((String) pageData.get("body")).replaceAll("%", "%25") + "</p>";
        }

        // wrap content in body tags
        body = "<body>" + body + "</body>";
        // The style that places the .photo overlay at the bottom right is added after the body
        // whenever a hi-res image exists, even when no overlay was built.
        if (pageData.get("media:hires") != null) {
            body += indicatorStyle;
        }

        Log.d("body", "" + body);
        // Build HTML file structure
        String webPage = "<html>" + body + "</html>";

        return webPage;
    }

    /**
     * Exposes onClickAndroid to page script, the method named by the overlay link's
     * storypage:onClickAndroid target.
     */
    public static final class StoryMediaJavaScriptInterface {
        Activity invokingActivity;

        public StoryMediaJavaScriptInterface(Activity activity) {
            Log.d("StoryMediaJavaScriptInterface", "instantiated!");
            this.invokingActivity = activity;
        }

        /**
         * The Handler is bound to the calling thread's looper, so the StoryMediaViewer activity
         * starts as a queued message on that thread, not inside this call.
         */
        public void onClickAndroid() {
            Handler tempHandler = new Handler();
            tempHandler.post(new Runnable() {
                public void run() {
                    Log.d("JavaScriptInterface", "onClickAndroid() present");
                    invokingActivity.startActivity(new Intent(invokingActivity, StoryMediaViewer.class));
                }
            });
        }
    }


}
