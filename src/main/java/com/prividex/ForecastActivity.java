/*
 * Runs a set of swipeable weather pages, one per saved city, held in a ViewFlipper inside a host
 * Activity that is kept in static state. init reads the saved cities from the CSZLL table, or
 * inserts a default city when the table is empty. It builds a current-conditions URL and a
 * daily-forecast URL for each city and inflates one page per city. Some pages are filled from the
 * feeds at once and the rest on a background thread. onTouchEvent drags the shown page and, on
 * release, flips to the previous or next city while keeping location, the position label and the
 * page's buttons in step. All state is static, so setActivity or the constructor must run before
 * init, and the per-city lists stay index-aligned with the flipper's pages.
 */
package com.prividex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galrevex.common.windows.ForecastPage;
import com.galrevex.wofl.DataBaseHelper;
import com.galrevex.wofl.R;
import com.galrevex.wofl.ScreenManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Every method is static and works on the shared static fields, so only one set of forecast pages
 * exists at a time; creating an instance only stores the Activity.
 */
public class ForecastActivity {

    /**
     * Shared database handle. Each database method reassigns it to a newly opened database and
     * closes it before returning, so it must not be kept open across calls.
     */
    public static SQLiteDatabase mydb;
    public static CustomBaseAdapter adapter;

    final public String tag = "RSSReaderActivity";

    /**
     * Holds the most recent feed fetched by addNewFeed or an update method; every fetch overwrites
     * it.
     */
    public static RSSFeed feed;
    /**
     * Except cityposition, these point at the views of whichever page CurrentConditions drew last
     * and are rebound on every call; cityposition is the shared page counter label looked up once
     * in init.
     */
    public static TextView currenttemp, condition, city, zip, timedate, cityposition;
    public static TableLayout forecastTable;

    /**
     * DailyDisplay reallocates these to the daily feed's item count each time it runs.
     */
    public static String[] maxs, mins, days;

    /**
     * Loading dialog shown in init; the first CurrentConditions call dismisses it, whether or not
     * a feed arrived.
     */
    private static ProgressDialog dialog;

    /**
     * One entry per page, in page order. Pages prepared without a fetch get an empty RSSFeed here,
     * so later indexes still line up with their pages.
     */
    public static ArrayList<RSSFeed> daily_feed_list, currentcond_feed_list;

    public static ScreenManager mScreenManager;
    /**
     * One CityInfo per page, appended by addCity in page order; nextLocation, previousLocation and
     * the single-city check in onTouchEvent use its size.
     */
    public static ArrayList<CityInfo> cities;
    /**
     * Holds one inflated forecast page per city; its child order matches the URL lists and
     * ForecastPage.view_list.
     */
    public static ViewFlipper vf;
    public static View view;
    public static Display display;
    /**
     * Recorded on ACTION_DOWN: the page's left and right edges before the drag, used to snap it
     * back when no flip happens.
     */
    public static float oldLeft, oldRight, oldTouchValue;

    /**
     * Index of the displayed city, kept in step with the flipper by onTouchEvent and used to pick
     * the URLs for a refresh; it is -1 until init sets it to 0.
     */
    public static int location = -1;

    /**
     * Base URLs taken from ForecastPage; each per-city URL appends &lat=, &lon= and the offset
     * suffix to them.
     */
    public static String condURL = ForecastPage.conditions_link;
    public static String dailyURL = ForecastPage.daily_link;
    /**
     * timezone_offset holds the device's offset in whole hours followed by ':00', for example
     * '-5:00'; offset is the '&offset=' query suffix built from it.
     */
    public static String offset;
    public static String timezone_offset;
    /**
     * Cursor over the stored city rows; only init uses it.
     */
    private static Cursor c;

    /**
     * X of the previous touch sample; ACTION_MOVE moves the page by the difference from it and
     * then advances it to the new X.
     */
    public static float oldCurrent;

    /**
     * Per-city feed URLs indexed like the pages. location and the background loader index into
     * them, and the size of CURRENTCOND_URL_LIST is the page count shown in the label.
     */
    public static ArrayList<String> CURRENTCOND_URL_LIST, DAILY_URL_LIST;
    public static SeekBar FP;
    public static String cityVal;
    public static ListView itemlist;
    public static ImageButton info, refresh;

    String icon;
    View orig;

    /**
     * Built in init around theGestureListener; onTouchEvent sets theGestureListener.eventCaught
     * whenever it flips or pins a page.
     */
    public static GestureDetector mGestureDetector;
    public static Animation flipLeft, flipRight;
    /**
     * Host Activity used for view lookup, inflation, dialogs, string resources and posting work to
     * the UI thread; it must be set before init or getLayout runs.
     */
    public static Activity mActivity;

    /**
     * Only stores the Activity in the shared static field, so the most recent caller's Activity is
     * used by every static method.
     */
    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Stores the Activity in the same static field as setActivity; the instance itself carries
     * nothing that the static methods read.
     */
    public ForecastActivity(Activity activity) {
        mActivity = activity;
    }


    /**
     * Must run on the UI thread after mActivity and ScreenManager.mScreenManager are set, because
     * it shows a dialog, looks up views and draws pages directly. The feeds for up to three cities
     * are fetched on this thread. The remaining cities are fetched by a background thread that
     * posts the drawing back to the UI thread.
     */
    public static void init() {
        mScreenManager = ScreenManager.mScreenManager;

        long now = System.currentTimeMillis();
        TimeZone local_tz = TimeZone.getDefault();
        // getOffset returns milliseconds, including daylight saving. Integer division by 3600000
        // keeps whole hours and drops the remainder toward zero: -18000000 gives '-5:00', and
        // 19800000 gives '5:00', written without a plus sign.
        timezone_offset = "" + local_tz.getOffset(now) / 3600000 + ":00";
        offset = "&offset=" + timezone_offset;
        mGestureDetector = new GestureDetector(mActivity, new theGestureListener());
        // always launch to first forecast
        CURRENTCOND_URL_LIST = new ArrayList<String>();
        DAILY_URL_LIST = new ArrayList<String>();
        daily_feed_list = new ArrayList<RSSFeed>();
        currentcond_feed_list = new ArrayList<RSSFeed>();
        // The dialog stays up until CurrentConditions first runs, which happens during the
        // synchronous loads below on both branches.
        dialog = ProgressDialog.show(mActivity, "",
                "Please wait while loading ...", true);
        // The flipper shows its first child at start, so location starts at the first city.
        location = 0;

        cities = new ArrayList<CityInfo>();
        vf = (ViewFlipper) mActivity.findViewById(R.id.layoutswitchwx);
        mydb = getReadableDB();
        // Columns are read by index: 0 is city and state, 1 is zip, 2 is latitude and 3 is
        // longitude. ORDER BY Position makes the page order follow the Position values that sortDB
        // and removeFromDB write.
        c = mydb.rawQuery("SELECT * FROM 'CSZLL' ORDER BY Position;", null);
        if (c.getCount() != 0) {
            // Empties the ForecastPage lists so that their indexes restart at 0, in step with the
            // new pages appended below.
            ForecastPage.clearValues();
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                ForecastPage.citystate.add(c.getString(0));
                ForecastPage.zip.add(c.getString(1));

                // For example, latitude 40.7, longitude -74.0 and offset -5:00 give condURL
                // followed by '&lat=40.7&lon=-74.0&offset=-5:00'.
                CURRENTCOND_URL_LIST
                        .add(condURL + "&lat=" + c.getString(2) + "&lon="
                                + c.getString(3) + offset);

                DAILY_URL_LIST.add(dailyURL + "&lat=" + c.getString(2)
                        + "&lon=" + c.getString(3) + offset);

                // With five rows, indexes 0, 1 and 4 are fetched and drawn now, and 2 and 3 get
                // empty pages. This fills both neighbours of the first page, since stepping back
                // from the first page wraps to the last one.
                if (i < 2 || i == c.getCount() - 1)
                    addNewFeed(CURRENTCOND_URL_LIST.get(i),
                            DAILY_URL_LIST.get(i));
                else
                    // Load the first two and the last city, only prepare the rest
                    prepareCityWithoutReadingFeed(
                            CURRENTCOND_URL_LIST.get(i),
                            DAILY_URL_LIST.get(i));

                // Both branches above append one page, so the page index keeps matching i.
                c.moveToNext();
            }
            // Closed before the thread starts; the thread uses only the network and the in-memory
            // lists.
            c.close();
            mydb.close();
            // load the remaining cities in the background
            Thread mThread = new Thread() {
                public void run() {

                    // Covers exactly the indexes the loop above left empty, 2 through size-2. With
                    // three cities or fewer, the range is empty and nothing is fetched.
                    for (int k = 2; k < CURRENTCOND_URL_LIST.size() - 1; k++) {
                        // prepareCityWithoutReadingFeed appended page k as the k-th entry of
                        // view_list, so it matches URL index k.
                        final View page = ForecastPage.view_list.get(k);
                        final RSSFeed current = new RSSFeed()
                                .getCurrentConditionsFeed(CURRENTCOND_URL_LIST.get(k));
                        final RSSFeed daily = new RSSFeed()
                                .getDailyFeed(DAILY_URL_LIST.get(k));
                        // The feeds are read here; the page is drawn on the UI thread, which owns it.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                CurrentConditions(page, current);
                                DailyDisplay(page, daily);
                            }
                        });
                    }

                }
            };
            // Started only after every page exists, so the view_list lookups in the loop find
            // their pages.
            mThread.start();
            c.close();
            mydb.close();
        } else {
            // intialize a default city... the city stored in strings.xml
            String defaultZipcode = mActivity
                    .getString(R.string.Default_Zipcode);
            // The default latitude and longitude come from string resources and go into the URLs
            // unchanged, just like the stored coordinates.
            String defaultWxLat = mActivity
                    .getString(R.string.Default_WxLat);
            String defaultWxLong = mActivity
                    .getString(R.string.Default_WxLong);
            String defaultWxCity = mActivity.getString(R.string.Default_WxCity);
            // The read handle is closed before a writable one is opened below.
            c.close();
            mydb.close();

            // Resets the ForecastPage lists so the default city lands at index 0, matching the
            // single page that addNewFeed creates.
            ForecastPage.clearValues();
            CURRENTCOND_URL_LIST.add(condURL + "&lat=" + defaultWxLat
                    + "&lon=" + defaultWxLong + offset);
            DAILY_URL_LIST.add(dailyURL + "&lat=" + defaultWxLat + "&lon="
                    + defaultWxLong + offset);
            ForecastPage.zip.add(defaultZipcode);

            ForecastPage.citystate.add(defaultWxCity);

            // A writable handle is needed for the insert that re-seeds the table.
            mydb = getWriteableDB();

            // The row is stored with Position 0, so the default city sorts first on the next
            // start.
            try {
                // attempts to insert by default if cities in the db has
                // been erased...
                mydb.execSQL("INSERT INTO 'CSZLL' VALUES (?, ?, ?, ?, 0);",
                        new Object[] { defaultWxCity, defaultZipcode,
                                defaultWxLat, defaultWxLong });
            } catch (SQLiteConstraintException e) {
                // strings.xml 's city is already in the db
            }

            // Fetches and draws the only page synchronously, which also dismisses the loading
            // dialog.
            addNewFeed(CURRENTCOND_URL_LIST.get(0), DAILY_URL_LIST.get(0));
            mydb.close();
        }
        // The label reads '1 of N' because location is 0; N is the number of URL entries, one per
        // page.
        cityposition = (TextView) mActivity
                .findViewById(R.id.forecastProgress);
        cityposition.setText("1 of " + CURRENTCOND_URL_LIST.size());
        // The flipper shows its first child here, so these are the first page's buttons. Every
        // page has its own buttons, so onTouchEvent rewires them after each flip.
        info = (ImageButton) vf.getCurrentView().findViewById(
                R.id.info);
        setInfoButtonClickListener(info);
        refresh = (ImageButton) vf.getCurrentView().findViewById(
                R.id.refresh);
        setRefreshButtonClickListener(refresh);

        // Loaded once and kept in static fields for reuse.
        flipLeft = AnimationUtils
                .loadAnimation(mActivity, R.anim.flip_left);
        flipRight = AnimationUtils.loadAnimation(mActivity,
                R.anim.flip_right);
    }

    /**
     * Expects ForecastPage.NEWCITYSTATE and NEWZIP to be set. ForecastPage.zip and citystate must
     * already hold the new city at the index the new page will get, because addNewFeed reads them
     * by page index. The zip's index in ForecastPage.zip is stored as the Position. The row is
     * written first, then both URL lists grow, then the page is fetched and drawn on the calling
     * thread.
     */
    public static void addNewCity(String latitude, String longitude) {

        mydb = getWriteableDB();

        mydb.execSQL("INSERT INTO 'CSZLL' VALUES ( ? , ? , ? , ?, ? );",
                new Object[] { ForecastPage.NEWCITYSTATE,
                        ForecastPage.NEWZIP, latitude, longitude,
                        ForecastPage.zip.indexOf(ForecastPage.NEWZIP) });

        mydb.close();

        // Built the same way as in init, so the new URLs sit at the new page's index.
        CURRENTCOND_URL_LIST.add(condURL + "&lat=" + latitude + "&lon="
                + longitude + offset);
        DAILY_URL_LIST.add(dailyURL + "&lat=" + latitude + "&lon="
                + longitude + offset);

        // Rebuilds the same two strings instead of reading them from the lists; they equal the
        // entries just appended.
        addNewFeed(
                condURL + "&lat=" + latitude + "&lon=" + longitude + offset,
                dailyURL + "&lat=" + latitude + "&lon=" + longitude + offset);
    }

    /**
     * Draws a current-conditions feed into one page. The page must already be in
     * ForecastPage.view_list, because its index there selects the city name and zip shown. Feed
     * item 0 supplies the temperature, sky condition, numeric icon and time. A null feed shows the
     * network alert and backs out through ScreenManager instead of drawing. This touches views, so
     * it runs on the UI thread.
     */
    private static void CurrentConditions(final View view, RSSFeed feed) {

        // Dismissed on every call: the first call closes the loading dialog from init, and later
        // calls leave it closed.
        dialog.dismiss();

        // Rebinds the shared static fields to this page's own views before anything is set.
        currenttemp = (TextView) view.findViewById(R.id.currenttemp);
        condition = (TextView) view.findViewById(R.id.condition);
        forecastTable = (TableLayout) view
                .findViewById(R.id.tablemain);
        city = (TextView) view.findViewById(
                R.id.citystate);
        zip = (TextView) view.findViewById(R.id.zipcode);
        timedate = (TextView) view.findViewById(
                R.id.timedate);

        // A null feed means the fetch returned nothing; the page's views are left as they were.
        if (feed == null) {
            mScreenManager.showNetworkAlert();
            mScreenManager.handleBackEvent();
            mScreenManager.firstCallFA = true;
        } else {
            // Html.fromHtml turns the '&deg' entity into a degree sign, so 72 is shown as '72°'.
            currenttemp.setText(Html.fromHtml(""
                    + feed.getItem(0).getCurTemp() + "&deg"));

            String curcond = feed.getItem(0).getIcon();

            currenttemp.setText(Html.fromHtml(""
                    + feed.getItem(0).getCurTemp() + "&deg"));
            // Each view gets its entry animation as its text is set.
            currenttemp.setAnimation(AnimationHelper.moveToRight());

            condition.setText(feed.getItem(0).getSkyCondition());
            condition.setAnimation(AnimationHelper.moveDown());

            cityVal = feed.getItem(0).getCity() + ", "
                    + feed.getItem(0).getStateAbbr();

            // Name and zip come from the ForecastPage lists at the page's index, not from the
            // feed, so the page shows what the user stored.
            city.setText(ForecastPage.citystate.get(ForecastPage.view_list
                    .indexOf(view)));

            city.setAnimation(AnimationHelper.moveToLeft());

            zip.setText(ForecastPage.zip.get(ForecastPage.view_list
                    .indexOf(view)));
            zip.setAnimation(AnimationHelper.moveToLeft());

            // The icon value must be a decimal integer, because parseInt throws
            // NumberFormatException otherwise and nothing here catches it. getTrim maps the value
            // to the panel background.
            forecastTable.setBackgroundResource(getTrim(Integer
                    .parseInt(curcond)));


            // The raw date and time are shown first and replaced below once the time parses; if
            // parsing fails, only the date remains.
            timedate.setText(feed.getItem(0).getDateAbbr() + " "
                    + feed.getItem(0).getCurTime());
            Log.d("TIME", feed.getItem(0).getCurTime());

            // Feed times are parsed as 24-hour GMT, for example "14:30 GMT", and reformatted with AM
            // or PM in the device's offset.
            String TIME_FORMAT_GMT = "HH:mm z";
            final String TIME_FORMAT_LOCAL = "hh:mm a";
            // Neither format has date fields, so only the time of day is converted; the date shown
            // comes from getDateAbbr. Both formats use the device locale for the AM/PM marker.
            SimpleDateFormat sdfgmt = new SimpleDateFormat(TIME_FORMAT_GMT);
            SimpleDateFormat sdflocal = new SimpleDateFormat(TIME_FORMAT_LOCAL);
            sdfgmt.setTimeZone(TimeZone.getTimeZone("GMT"));

            try {
                Date date = sdfgmt.parse(feed.getItem(0).getCurTime());
                Log.d("DATE", date.toLocaleString());
                Log.d("GMT DATE", date.toGMTString());

                // The zone id is built as "GMT" + timezone_offset, for example "GMT-5:00" or
                // "GMT+1:00", so the displayed time follows the device's offset in whole hours.
                sdflocal.setTimeZone(TimeZone.getTimeZone("GMT"
                        + (timezone_offset.startsWith("-") ? "" : "+") + timezone_offset));

                String dateAbr = feed.getItem(0).getDateAbbr();

                // For example, '14:30 GMT' with an offset of -5:00 formats as '09:30 PM' before
                // the leading zero is removed.
                String timeString = sdflocal.format(date);
                Log.d("date string", "" + timeString);

                // Drops the leading zero of the 12-hour format, so '09:30 PM' becomes '9:30 PM'.
                if (timeString.charAt(0) == '0') {
                    Log.d("STARTS", "WITH 0");
                    timeString = timeString.substring(1,
                            timeString.length());
                }
                // Removes a zero right after a space or slash, so 'Mon 03/07' becomes 'Mon 3/7';
                // '10' is untouched because its zero does not follow a separator.
                dateAbr = dateAbr.replaceAll(" 0", " ").replaceAll("/0",
                        "/");

                timedate.setText(dateAbr + " " + timeString);

            } catch (ParseException e) {
                e.printStackTrace();
                // On a parse failure, the time part is dropped and only the date is shown.
                timedate.setText(feed.getItem(0).getDateAbbr() + "");
            }
        }
    }

    /**
     * Fills the page's seven day slots, each made of a day label, a 'high / low' text and an icon,
     * from the daily feed items in order. Items past the seventh have no slot and are skipped.
     * Slots beyond the feed's item count keep whatever they showed before. A null feed leaves the
     * page unchanged. This touches views, so it runs on the UI thread.
     */
    private static void DailyDisplay(View DrawnView, RSSFeed feed) {
        if (feed != null) {
            Log.d("FVEED ITEM COUNT", "" + feed.getItemCount());
            Log.d("THE VIEW", "" + DrawnView.toString());
            maxs = new String[feed.getItemCount()];
            mins = new String[feed.getItemCount()];
            days = new String[feed.getItemCount()];
            for (int i = 0; i < feed.getItemCount(); i++) {
                // Each case differs only in the view ids it fills; the item index picks the slot.
                switch (i) {
                    case 0:
                        Log.d("MAX TEMP - " + feed.getItem(i).getDay(),
                                feed.getItem(i).getMax());
                        TextView tv = (TextView) DrawnView
                                .findViewById(R.id.day1);
                        tv.setText(feed.getItem(i).getDay());
                        TextView tv1 = (TextView) DrawnView
                                .findViewById(R.id.hiloday1);
                        // The high and low are shown as 'max / min', for example '75 / 58'.
                        tv1.setText(feed.getItem(i).getMax() + " / "
                                + feed.getItem(i).getMin());
                        ImageView iv = (ImageView) DrawnView
                                .findViewById(R.id.iconday1);
                        // getIcon turns the item's condition text into an icon resource.
                        iv.setImageResource(getIcon(feed.getItem(i)
                                .getIcon()));
                        break;
                    case 1:
                        tv = (TextView) DrawnView.findViewById(R.id.day2);
                        tv.setText(feed.getItem(i).getDay());
                        tv1 = (TextView) DrawnView.findViewById(R.id.hiloday2);
                        tv1.setText(feed.getItem(i).getMax() + " / "
                                + feed.getItem(i).getMin());
                        iv = (ImageView) DrawnView.findViewById(R.id.iconday2);
                        iv.setImageResource(getIcon(feed.getItem(i)
                                .getIcon()));
                        break;
                    case 2:
                        tv = (TextView) DrawnView.findViewById(R.id.day3);
                        tv.setText(feed.getItem(i).getDay());
                        tv1 = (TextView) DrawnView.findViewById(R.id.hiloday3);
                        tv1.setText(feed.getItem(i).getMax() + " / "
                                + feed.getItem(i).getMin());
                        iv = (ImageView) DrawnView.findViewById(R.id.iconday3);
                        iv.setImageResource(getIcon(feed.getItem(i)
                                .getIcon()));
                        break;
                    case 3:
                        tv = (TextView) DrawnView.findViewById(R.id.day4);
                        tv.setText(feed.getItem(i).getDay());
                        tv1 = (TextView) DrawnView.findViewById(R.id.hiloday4);
                        tv1.setText(feed.getItem(i).getMax() + " / "
                                + feed.getItem(i).getMin());
                        iv = (ImageView) DrawnView.findViewById(R.id.iconday4);
                        iv.setImageResource(getIcon(feed.getItem(i)
                                .getIcon()));
                        break;
                    case 4:
                        tv = (TextView) DrawnView.findViewById(R.id.day5);
                        tv.setText(feed.getItem(i).getDay());
                        tv1 = (TextView) DrawnView.findViewById(R.id.hiloday5);
                        tv1.setText(feed.getItem(i).getMax() + " / "
                                + feed.getItem(i).getMin());
                        iv = (ImageView) DrawnView.findViewById(R.id.iconday5);
                        iv.setImageResource(getIcon(feed.getItem(i)
                                .getIcon()));
                        break;
                    case 5:
                        tv = (TextView) DrawnView.findViewById(R.id.day6);
                        tv.setText(feed.getItem(i).getDay());
                        tv1 = (TextView) DrawnView.findViewById(R.id.hiloday6);
                        tv1.setText(feed.getItem(i).getMax() + " / "
                                + feed.getItem(i).getMin());
                        iv = (ImageView) DrawnView.findViewById(R.id.iconday6);
                        iv.setImageResource(getIcon(feed.getItem(i)
                                .getIcon()));
                        break;
                    case 6:
                        tv = (TextView) DrawnView.findViewById(R.id.day7);
                        tv.setText(feed.getItem(i).getDay());
                        tv1 = (TextView) DrawnView.findViewById(R.id.hiloday7);
                        tv1.setText(feed.getItem(i).getMax() + " / "
                                + feed.getItem(i).getMin());
                        iv = (ImageView) DrawnView.findViewById(R.id.iconday7);
                        iv.setImageResource(getIcon(feed.getItem(i)
                                .getIcon()));
                        break;
                }
            }
        }
    }

    /**
     * Maps the numeric icon value from the current-conditions feed to a panel trim drawable.
     * Values 0 through 16 each pick the sunny, cloudy, rainy, snow, lightning or hail trim; for
     * example, 5 gives rainy and 14 gives hail. Any other value, including a negative one, keeps
     * the sunny default set before the switch.
     */
    private static int getTrim(int iconselect) {
        int trim = R.drawable.weatherpanel_trim_sunny_2x;
        switch (iconselect) {
            case (0):
                trim = R.drawable.weatherpanel_trim_sunny_2x;
                break;
            case (1):
                trim = R.drawable.weatherpanel_trim_sunny_2x;
                break;
            case (2):
                trim = R.drawable.weatherpanel_trim_sunny_2x;
                break;
            case (3):
                trim = R.drawable.weatherpanel_trim_cloudy_2x;
                break;
            case (4):
                trim = R.drawable.weatherpanel_trim_cloudy_2x;
                break;
            case (5):
                trim = R.drawable.weatherpanel_trim_rainy_2x;
                break;
            case (6):
                trim = R.drawable.weatherpanel_trim_cloudy_2x;
                break;
            case (7):
                trim = R.drawable.weatherpanel_trim_sunny_2x;
                break;
            case (8):
                trim = R.drawable.weatherpanel_trim_snow_2x;
                break;
            case (9):
                trim = R.drawable.weatherpanel_trim_rainy_2x;
                break;
            case (10):
                trim = R.drawable.weatherpanel_trim_rainy_2x;
                break;
            case (11):
                trim = R.drawable.weatherpanel_trim_lightning_2x;
                break;
            case (12):
                trim = R.drawable.weatherpanel_trim_lightning_2x;
                break;
            case (13):
                trim = R.drawable.weatherpanel_trim_snow_2x;
                break;
            case (14):
                trim = R.drawable.weatherpanel_trim_hail_2x;
                break;
            case (15):
                trim = R.drawable.weatherpanel_trim_snow_2x;
                break;
            case (16):
                trim = R.drawable.weatherpanel_trim_snow_2x;
                break;
        }
        return trim;
    }

    /**
     * Turns a daily condition word into an icon resource. Exact names are tried first, ignoring
     * case. Keyword tests follow; they use contains, which is case-sensitive, so they only match
     * lowercase text. The first matching branch wins, so combined keywords are tested before
     * single ones. Text that matches nothing keeps the clear icon set at the start.
     */
    private static int getIcon(String condition) {

        int icon;
        icon = R.drawable.wx_icon_clear_2x;

        if (condition.equalsIgnoreCase("clear")) {
            icon = R.drawable.wx_icon_clear_2x;
        } else if (condition.equalsIgnoreCase("cloudy")) {
            icon = R.drawable.wx_icon_cloudy_2x;
        } else if (condition.equalsIgnoreCase("lightrain")) {
            icon = R.drawable.wx_icon_lightrain_2x;
        } else if (condition.equalsIgnoreCase("mostlyclear")) {
            icon = R.drawable.wx_icon_mostlyclear_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudy")) {
            icon = R.drawable.wx_icon_mostlycloudy_2x;
        } else if (condition.equalsIgnoreCase("partlycloudy")) {
            icon = R.drawable.wx_icon_partlycloudy_2x;
        } else if (condition.equalsIgnoreCase("rain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.equalsIgnoreCase("snow")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("storm")) {
            icon = R.drawable.wx_icon_storm_2x;
        } else if (condition.equalsIgnoreCase("sleet")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.equalsIgnoreCase("cloudsnowrain")) {
            icon = R.drawable.wx_icon_cloudsnowrain_2x;
        } else if (condition.equalsIgnoreCase("suncloudsnowlightning")) {
            icon = R.drawable.wx_icon_suncloudslightning_2x;
        } else if (condition.equalsIgnoreCase("suncloudsrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("suncloudssnow")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("thunder")) {
            icon = R.drawable.wx_icon_storm_2x;
        } else if (condition.equalsIgnoreCase("rainy")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.equalsIgnoreCase("sunny")) {
            icon = R.drawable.wx_icon_clear_2x;
        } else if (condition.equalsIgnoreCase("cloudyheavyfreezingrain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition
                .equalsIgnoreCase("cloudyheavyfreezingrainlightning")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.equalsIgnoreCase("cloudyheavymix")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.equalsIgnoreCase("cloudyheavymixlightning")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.equalsIgnoreCase("cloudyheavyrain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.equalsIgnoreCase("cloudyheavyrainlightning")) {
            icon = R.drawable.wx_icon_storm_2x;
        } else if (condition.equalsIgnoreCase("cloudyheavysnow")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("cloudyheavysnowfreezingrain")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition
                .equalsIgnoreCase("cloudyheavysnowfreezingrainlightning")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("cloudyheavysnowlightning")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("cloudylightfreezingrain")) {
            icon = R.drawable.wx_icon_lightrain_2x;
        } else if (condition.equalsIgnoreCase("cloudylightmix")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.equalsIgnoreCase("cloudylightrain")) {
            icon = R.drawable.wx_icon_lightrain_2x;
        } else if (condition.equalsIgnoreCase("cloudylightsnow")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("cloudylightsnowfreezingrain")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("cloudymediumfreezingrain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.equalsIgnoreCase("cloudymediummix")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.equalsIgnoreCase("cloudymediumrain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.equalsIgnoreCase("cloudymediumsnow")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("cloudymediumsnowfreezingrain")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearheavyfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition
                .equalsIgnoreCase("mostlyclearheavyfreezingrainlightning")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearheavymix")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearheavymixlightning")) {
            icon = R.drawable.wx_icon_suncloudslightning_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearheavyrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition
                .equalsIgnoreCase("mostlyclearheavyrainlightning")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearheavysnow")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition
                .equalsIgnoreCase("mostlyclearheavysnowfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition
                .equalsIgnoreCase("mostlyclearheavysnowfreezingrainlightning")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition
                .equalsIgnoreCase("mostlyclearheavysnowlightning")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearlightfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearlightmix")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearlightrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearlightsnow")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition
                .equalsIgnoreCase("mostlyclearlightsnowfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearmediumfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearmediummix")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearmediumrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("mostlyclearmediumsnow")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition
                .equalsIgnoreCase("mostlyclearmediumsnowfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudy")) {
            icon = R.drawable.wx_icon_mostlycloudy_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudyheavyfreezingrain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition
                .equalsIgnoreCase("mostlycloudyheavyfreezingrainlightning")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudyheavymix")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudyheavymixlightning")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudyheavyrain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition
                .equalsIgnoreCase("mostlycloudyheavyrainlightning")) {
            icon = R.drawable.wx_icon_storm_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudyheavysnow")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition
                .equalsIgnoreCase("mostlycloudyheavysnowfreezingrain")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition
                .equalsIgnoreCase("mostlycloudyheavysnowfreezingrainlightning")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition
                .equalsIgnoreCase("mostlycloudyheavysnowlightning")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudylightfreezingrain")) {
            icon = R.drawable.wx_icon_lightrain_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudylightmix")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudylightrain")) {
            icon = R.drawable.wx_icon_lightrain_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudylightsnow")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition
                .equalsIgnoreCase("mostlycloudylightsnowfreezingrain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudymediumfreezingrain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudymediummix")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudymediumrain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.equalsIgnoreCase("mostlycloudymediumsnow")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition
                .equalsIgnoreCase("mostlycloudymediumsnowfreezingrain")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.equalsIgnoreCase("partlycloudy")) {
            icon = R.drawable.wx_icon_partlycloudy_2x;
        } else if (condition.equalsIgnoreCase("partlycloudyheavyfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition
                .equalsIgnoreCase("partlycloudyheavyfreezingrainlightning")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("partlycloudyheavymix")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("partlycloudyheavymixlightning")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("partlycloudyheavyrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition
                .equalsIgnoreCase("partlycloudyheavyrainlightning")) {
            icon = R.drawable.wx_icon_suncloudslightning_2x;
        } else if (condition.equalsIgnoreCase("partlycloudyheavysnow")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition
                .equalsIgnoreCase("partlycloudyheavysnowfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition
                .equalsIgnoreCase("partlycloudyheavysnowfreezingrainlightning")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition
                .equalsIgnoreCase("partlycloudyheavysnowlightning")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("partlycloudylightfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("partlycloudylightmix")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("partlycloudylightrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("partlycloudylightsnow")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition
                .equalsIgnoreCase("partlycloudylightsnowfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("partlycloudymediumfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("partlycloudymediummix")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.equalsIgnoreCase("partlycloudymediumrain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.equalsIgnoreCase("partlycloudymediumsnow")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition
                .equalsIgnoreCase("partlycloudymediumsnowfreezingrain")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.contains("freezing")
                && condition.contains("snow")) {
            icon = R.drawable.wx_icon_cloudsnowrain_2x;
        } else if (condition.contains("rain") && condition.contains("snow")) {
            icon = R.drawable.wx_icon_cloudsnowrain_2x;
        } else if (condition.contains("freezing")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.contains("wintry")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.contains("snow") && condition.contains("sun")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.contains("snow") && condition.contains("part")) {
            icon = R.drawable.wx_icon_suncloudssnow_2x;
        } else if (condition.contains("snow")) {
            icon = R.drawable.wx_icon_snow_2x;
        } else if (condition.contains("ice")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.contains("hail")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.contains("sleet")) {
            icon = R.drawable.wx_icon_sleet_2x;
        } else if (condition.contains("sun") && condition.contains("storm")) {
            icon = R.drawable.wx_icon_suncloudslightning_2x;
        } else if (condition.contains("sun")
                && condition.contains("lightning")) {
            icon = R.drawable.wx_icon_suncloudslightning_2x;
        } else if (condition.contains("part") && condition.contains("storm")) {
            icon = R.drawable.wx_icon_suncloudslightning_2x;
        } else if (condition.contains("part")
                && condition.contains("lightning")) {
            icon = R.drawable.wx_icon_suncloudslightning_2x;
        } else if (condition.contains("thunder")) {
            icon = R.drawable.wx_icon_storm_2x;
        } else if (condition.contains("tornado")) {
            icon = R.drawable.wx_icon_storm_2x;
        } else if (condition.contains("storm")) {
            icon = R.drawable.wx_icon_storm_2x;
        } else if (condition.contains("lightning")) {
            icon = R.drawable.wx_icon_storm_2x;
        } else if (condition.contains("sun") && condition.contains("rain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.contains("part") && condition.contains("rain")) {
            icon = R.drawable.wx_icon_suncloudsrain_2x;
        } else if (condition.contains("light") && condition.contains("rain")) {
            icon = R.drawable.wx_icon_lightrain_2x;
        } else if (condition.contains("rain")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.contains("shower")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.contains("drizzle")) {
            icon = R.drawable.wx_icon_lightrain_2x;
        } else if (condition.contains("squall")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.contains("part") && condition.contains("cloudy")) {
            icon = R.drawable.wx_icon_partlycloudy_2x;
        } else if (condition.contains("most") && condition.contains("cloudy")) {
            icon = R.drawable.wx_icon_mostlycloudy_2x;
        } else if (condition.contains("overcast")) {
            icon = R.drawable.wx_icon_cloudy_2x;
        } else if (condition.contains("hazy")) {
            icon = R.drawable.wx_icon_cloudy_2x;
        } else if (condition.contains("smoke")) {
            icon = R.drawable.wx_icon_cloudy_2x;
        } else if (condition.contains("fog")) {
            icon = R.drawable.wx_icon_mostlycloudy_2x;
        } else if (condition.contains("mist")) {
            icon = R.drawable.wx_icon_mostlycloudy_2x;
        } else if (condition.contains("cloud")) {
            icon = R.drawable.wx_icon_cloudy_2x;
        } else if (condition.contains("obscure") && condition.contains("sky")) {
            icon = R.drawable.wx_icon_partlycloudy_2x;
        } else if (condition.contains("fair")) {
            icon = R.drawable.wx_icon_clear_2x;
        } else if (condition.contains("most") && condition.contains("clear")) {
            icon = R.drawable.wx_icon_mostlyclear_2x;
        } else if (condition.contains("clear")) {
            icon = R.drawable.wx_icon_clear_2x;
        } else if (condition.contains("precip")) {
            icon = R.drawable.wx_icon_rain_2x;
        } else if (condition.contains("dust")) {
            icon = R.drawable.wx_icon_partlycloudy_2x;
        } else if (condition.contains("sand")) {
            icon = R.drawable.wx_icon_partlycloudy_2x;
        }

        return icon;
    }

    /**
     * Inflates a new forecast page with no parent, so the caller must add it to the flipper;
     * addNewFeed and prepareCityWithoutReadingFeed do this.
     */
    public static View getLayout() {
        View view = mActivity.getLayoutInflater().inflate(R.layout.forecast_view, null);
        return view;
    }

    /**
     * Moves the shown page with the finger and, on release, either snaps it back or flips to a
     * neighbour. It always returns false, so the event is never reported as consumed.
     */
    public static boolean onTouchEvent(MotionEvent touchevent) {
        final View cv = vf.getCurrentView();
        // The screen width is read on each event; half of it is the flip threshold.
        display = mActivity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        switch (touchevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The press X is stored twice: oldTouchValue keeps the press point, while
                // oldCurrent advances with each move.
                oldTouchValue = touchevent.getX();
                oldCurrent = touchevent.getX();
                oldLeft = cv.getLeft();
                oldRight = cv.getRight();

                break;
            case MotionEvent.ACTION_UP:
                // With one city there is nothing to flip to, so the page is pinned back where the
                // press began.
                if (cities.size() == 1) {
                    // force it back to the previous spot, nothing else is here
                    cv.layout((int) oldLeft, cv.getTop(), (int) oldRight,
                            cv.getBottom());
                    theGestureListener.eventCaught = true;
                }

                else if (cv.getLeft() > (width / 2)) { // dragged right
                    // force it to the previous city
                    ScreenManager.updateForecastAds();
                    vf.setInAnimation(AnimationHelper.inFromLeftAnimation());
                    vf.setOutAnimation(AnimationHelper.outToRightAnimation());
                    // Wraps from the first city to the last: location 0 with 4 URLs becomes 3.
                    // location changes together with showPrevious, so it keeps naming the page
                    // shown.
                    if (location > 0)
                        location--;
                    else
                        location = location - 1 + CURRENTCOND_URL_LIST.size();
                    theGestureListener.eventCaught = true;
                    vf.showPrevious();
                } else if (cv.getRight() < (width / 2)) { // dragged left
                    // force it to the next city
                    ScreenManager.updateForecastAds();
                    vf.setInAnimation(AnimationHelper.inFromRightAnimation());
                    vf.setOutAnimation(AnimationHelper.outToLeftAnimation());
                    // Wraps forward: location 3 with 4 URLs becomes 0, matching the flipper's wrap
                    // back to its first child.
                    location = (location + 1) % CURRENTCOND_URL_LIST.size();
                    theGestureListener.eventCaught = true;
                    vf.showNext();
                } else {
                    // force it back to the previous spot
                    cv.layout((int) oldLeft, cv.getTop(), (int) oldRight,
                            cv.getBottom());
                }
                // The label is updated even after a snap-back, in which case it shows the
                // unchanged position.
                cityposition.setText((location + 1) + " of "
                        + CURRENTCOND_URL_LIST.size());
                // Fetches the buttons again from the page now shown and reattaches their
                // listeners. The listeners act on these static fields, so the fields must point at
                // the current page's buttons.
                info = (ImageButton) vf.getCurrentView().findViewById(
                        R.id.info);
                setInfoButtonClickListener(info);
                info.setSelected(false);
                refresh = (ImageButton) vf.getCurrentView().findViewById(
                        R.id.refresh);
                setRefreshButtonClickListener(refresh);
                refresh.setSelected(false);

                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = touchevent.getX();

                // pulling rightward
                if (oldCurrent < currentX) {
                    // left, top, right bottom
                    cv.layout(
                            cv.getLeft() + (int) (currentX - oldCurrent),
                            cv.getTop(),
                            cv.getRight() + (int) (currentX - oldCurrent),
                            cv.getBottom());
                    oldCurrent = currentX;
                }
                // pulling leftward
                if (oldCurrent > currentX) {
                    // left, top, right bottom
                    cv.layout(
                            cv.getLeft() - (int) (oldCurrent - currentX),
                            cv.getTop(),
                            cv.getRight() - (int) (oldCurrent - currentX),
                            cv.getBottom());
                    oldCurrent = currentX;
                }
                break;
        }
        return false;

    }

    /**
     * Returns the index after location, wrapping over cities, without changing location; location
     * 2 with 3 cities gives 0.
     */
    public static int nextLocation() {
        return (location + 1) % cities.size();
    }

    /**
     * Returns the index before location, wrapping to the end; location 0 with 3 cities gives 2.
     */
    public static int previousLocation() {
        if (location > 0)
            return location - 1;
        return location - 1 + cities.size();
    }

    /**
     * Uses a touch listener instead of a click listener: a press highlights the button, and a
     * release opens the info screen when online or shows the network alert otherwise. The body
     * updates the static info field rather than the parameter, so callers point info at the same
     * button first, as init and onTouchEvent do. Returning false lets the button's own touch
     * handling continue.
     */
    public static void setInfoButtonClickListener(ImageButton inf) {
        inf.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        info.setSelected(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (ForecastActivity.mScreenManager.isOnline()) {
                            ScreenManager.mScreenManager
                                    .changeScreen(R.layout.info);
                        } else {
                            ForecastActivity.mScreenManager
                                    .showNetworkAlert();
                        }
                        info.setSelected(false);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * A release refetches both feeds for location on the UI thread and redraws the shown page. The
     * body uses the static refresh field, which callers set to the same button first, and
     * returning false leaves the event unconsumed.
     */
    public static void setRefreshButtonClickListener(ImageButton ref) {
        ref.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        refresh.setSelected(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (ForecastActivity.mScreenManager.isOnline()) {
                            updateCurrentConditions();
                            updateDailyDisplay();
                        } else {
                            ForecastActivity.mScreenManager
                                    .showNetworkAlert();
                        }
                        refresh.setSelected(false);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The city name comes from feed item 0, and the zip is set to fixed text instead of a real
     * code.
     */
    public static void addCity(RSSFeed feed) {
        CityInfo cityInfo = new CityInfo();
        cityInfo.setCityState(feed.getItem(0).getCity() + ", "
                + feed.getItem(0).getStateAbbr());
        cityInfo.setZip("ZIP CODE");

        cities.add(cityInfo);
    }

    /**
     * Appends in call order; it must be called once per page so that cities stays aligned with the
     * flipper's children.
     */
    public static void addCity(String Zip, String CityState) {
        CityInfo cityInfo = new CityInfo();
        cityInfo.setCityState(CityState);
        cityInfo.setZip(Zip);

        cities.add(cityInfo);
    }

    /**
     * Creates one page and fills it with network data on the calling thread. The page is appended
     * to the flipper and view_list first, because CurrentConditions and addCity look up the city
     * by its index there. ForecastPage.zip and citystate need an entry at that index beforehand.
     * Both fetched feeds are appended to their lists, so the page, city and feed indexes advance
     * together.
     */
    public static void addNewFeed(String currentconditions, String daily) {
        Log.d("CC", currentconditions);
        Log.d("DAILY", daily);

        view = getLayout();
        vf.addView(view);
        ForecastPage.view_list.add(view);

        // Current conditions are fetched and drawn before the daily feed, so the loading dialog
        // closes before the daily fetch starts.
        feed = new RSSFeed();
        feed = feed.getCurrentConditionsFeed(currentconditions);
        currentcond_feed_list.add(feed);

        CurrentConditions(view, feed);

        addCity(ForecastPage.zip.get(ForecastPage.view_list
                .indexOf(view)), 
                ForecastPage.citystate.get(ForecastPage.view_list
                .indexOf(view)));

        feed = new RSSFeed();
        feed = feed.getDailyFeed(daily);
        daily_feed_list.add(feed);

        DailyDisplay(view, feed);
    }

    /**
     * Does the same bookkeeping as addNewFeed without any network access. The page stays empty,
     * and the empty RSSFeed entries only keep the feed lists aligned; init's background thread
     * draws the page later.
     */
    public static void prepareCityWithoutReadingFeed(String currentconditions,
                                                     String daily) {
        view = getLayout();
        vf.addView(view);
        ForecastPage.view_list.add(view);

        feed = new RSSFeed();
        currentcond_feed_list.add(feed);

        addCity(ForecastPage.zip.get(ForecastPage.view_list
                .indexOf(view)),
                ForecastPage.citystate.get(ForecastPage.view_list
                        .indexOf(view)));

        feed = new RSSFeed();
        daily_feed_list.add(feed);

    }

    /**
     * Adds every page stored in ForecastPage.view_list back into the flipper, in list order.
     * addView rejects a view that already has a parent, so the stored pages must first be detached
     * from any earlier flipper.
     */
    public static void addFeeds() {
        for (int i = 0; i < ForecastPage.view_list.size(); i++) {
            view = getLayout();
            view = ForecastPage.view_list.get(i);
            vf.addView(view);
        }
    }

    /**
     * Returns the live list itself, so changes made by callers affect the checks in onTouchEvent
     * and the position loops in the database methods.
     */
    public static ArrayList<CityInfo> getCities() {
        return cities;
    }

    /**
     * Fetches current conditions for location and draws them into the shown page. location must
     * match the flipper's displayed child, which onTouchEvent keeps in step.
     */
    private static void updateCurrentConditions() {
        feed = new RSSFeed();
        feed = feed.getCurrentConditionsFeed(CURRENTCOND_URL_LIST.get(location));
        CurrentConditions(vf.getCurrentView(),feed);
    }

    /**
     * Fetches the daily feed for location and fills the shown page's day slots.
     */
    private static void updateDailyDisplay() {
        feed = new RSSFeed();
        feed = feed.getDailyFeed(DAILY_URL_LIST.get(location));
        DailyDisplay(vf.getCurrentView(), feed);
    }

    /**
     * Takes the URL at the given index but draws into whichever page is currently displayed.
     */
    private static void updateCurrentConditionsAt(int location) {
        feed = new RSSFeed();
        feed = feed.getCurrentConditionsFeed(CURRENTCOND_URL_LIST.get(location));
        CurrentConditions(vf.getCurrentView(),
                feed);
    }

    /**
     * Takes the URL and the flipper child at the same index, so the given index must be a valid
     * page position.
     */
    private static void updateDailyDisplayAt(int location) {
        feed = new RSSFeed();
        feed = feed.getDailyFeed(DAILY_URL_LIST.get(location));
        DailyDisplay(vf.getChildAt(location), feed);
    }

    // SQLiteDatabase methods

    public static SQLiteDatabase getWriteableDB() {
        // Every call creates a new helper, runs createDataBase and then openDataBase, and returns
        // a writable handle that the caller closes. An IOException during creation is rethrown as
        // an Error, and an SQLException is passed on unchanged.
        DataBaseHelper myDbHelper = new DataBaseHelper(
                ScreenManager.mActivity);
        try {
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        try {
            myDbHelper.openDataBase();
        } catch (SQLException sqle) {
            throw sqle;
        }
        return myDbHelper.getWritableDatabase();
    }

    public static SQLiteDatabase getReadableDB() {
        // Same setup as getWriteableDB, but returns the helper's getDB() handle; init reads the
        // city rows through it and closes it.
        DataBaseHelper myDbHelper = new DataBaseHelper(
                ScreenManager.mActivity);
        // The line below creates the database
        try {
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        try {
            myDbHelper.openDataBase();
        } catch (SQLException sqle) {
            throw sqle;
        }
        return myDbHelper.getDB();
    }

    /**
     * Deletes the row for the given zip, then gives Position i to the row whose zip is entry i of
     * ForecastPage.zip, for every i below cities.size(). ForecastPage.zip must therefore hold at
     * least that many entries. Rows whose zip matches no entry keep their old Position.
     */
    public static void removeFromDB(String zip) {
        mydb = getWriteableDB();
        mydb.execSQL("DELETE FROM 'CSZLL' WHERE Zip=?;", new Object[] { zip });
        for (int i = 0; i < cities.size(); i++) {
            mydb.execSQL("UPDATE 'CSZLL' SET Position = ? WHERE Zip=?;",
                    new Object[] { i, ForecastPage.zip.get(i) });

        }
        mydb.close();
    }

    /**
     * Stores each city's list index as its Position, so the ORDER BY Position in init rebuilds the
     * pages in the current order of cities. A zip missing from the table matches no row and
     * changes nothing.
     */
    public static void sortDB() {
        mydb = getWriteableDB();
        for (int i = 0; i < cities.size(); i++) {
            mydb.execSQL("UPDATE 'CSZLL' SET Position = ? WHERE Zip=?;",
                    new Object[] { i, cities.get(i).getZip() });
        }
        mydb.close();
    }
}
