/*
 * Tests the forecast pages and the saved-city list against the station server and, where a case
 * needs a failing or special feed, against answers from serve. Cities live in the CSZLL table.
 * save writes rows before launch and saved reads the zips back in page order, so tests can check
 * that the database, ForecastPage.zip and the per-city URL lists agree. Gestures are built from
 * raw MotionEvents whose timestamps set their speed. Waits key on static views of
 * ForecastActivity, so forecastShown and cityList must confirm those views belong to the current
 * activity.
 */
package com.galrevex.wofl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.windows.ForecastPage;
import com.galrevex.common.windows.PageManager;
import com.prividex.ForecastActivity;

import java.lang.reflect.Field;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The forecast pages of the saved cities, and the city list that adds, moves and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest extends AppHarness {
    static final String SPRINGFIELD = "Springfield, IL|62701|39.7990|-89.6440", PEORIA = "Peoria, IL|61602|40.6936|-89.5890";

    @Test
    public void forecastStoresAndShowsTheDefaultCityRefreshesAndOpensTheList() throws Exception {
        WOFL activity = openForecast(launchToMenu());
        View page = ForecastActivity.vf.getCurrentView();
        // launchToMenu puts the device in Springfield, so 62701 is expected as the only stored
        // zip.
        assertEquals("62701", saved());
        assertEquals("1 of 1: Springfield, IL 62701", shown(activity) + " " + text(page, R.id.zipcode));
        // Pattern example: 50°|Sunny|Thu 3/7 2:30 PM. The temperature may be negative, and month,
        // day and hour drop their leading zeros.
        assertTrue((text(page, R.id.currenttemp) + "|" + text(page, R.id.condition) + "|" + text(page, R.id.timedate))
                .matches("-?\\d+\u00b0\\|\\w.*\\|\\w{3} \\d\\d?/\\d\\d? \\d\\d?:\\d\\d [AP]M"));
        assertTrue((text(page, R.id.day7) + " " + text(page, R.id.hiloday7)).matches("\\w{3} -?\\d+ / -?\\d+"));
        // The panel trim and the day-7 icon must be set from the feeds, not left empty.
        assertTrue(page.findViewById(R.id.tablemain).getBackground() != null && ((ImageView) page.findViewById(R.id.iconday7)).getDrawable() != null);

        int current = station.hits("/wx/current"), daily = station.hits("/wx/daily");
        tap(page.findViewById(R.id.refresh));
        assertEquals(current + 1, station.hits("/wx/current"));
        assertEquals(daily + 1, station.hits("/wx/daily"));

        tap(page.findViewById(R.id.info));
        View row = cityList(activity, 1).getChildAt(0);
        assertEquals("Springfield, IL|62701", text(row, R.id.infoListItemCity) + "|" + text(row, R.id.infoListItemZip));
    }

    @Test
    public void cityListAddsBySearchRefusesAStoredZipMovesByDragAndKeepsItOverARestart() throws Exception {
        WOFL activity = openForecast(launchToMenu());
        tap(ForecastActivity.vf.getCurrentView().findViewById(R.id.info));
        cityList(activity, 1);

        pickCity(activity, "Peoria", "61602");
        assertEquals("Peoria, IL", text(cityList(activity, 2).getChildAt(1), R.id.infoListItemCity));
        assertEquals("62701,61602", saved());

        pickCity(activity, "Springfield", "62701");
        // A zip that is already stored is refused with a toast, and the list keeps two rows.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("62701 is already stored"));
        ListView list = cityList(activity, 2);

        // Row 0 is dropped at the list's last pixel row, inside the second row, so the two cities
        // swap.
        drag(list, 0, 10, list.getHeight() - 1);
        assertEquals("Springfield, IL", text(list.getChildAt(1), R.id.infoListItemCity));
        assertEquals("[61602, 62701]", ForecastPage.zip.toString());
        // The per-city URL lists follow the new order: the first current conditions URL now
        // carries Peoria's latitude.
        assertTrue(ForecastActivity.CURRENTCOND_URL_LIST.get(0).contains("lat=40.6936"));
        assertEquals("61602,62701", saved());

        // After a restart the first page comes from the saved order, so Peoria shows as 1 of 2.
        controller.pause().stop().destroy();
        WOFL.freshLaunch = true;
        PageManager.clearPageStack();
        activity = openForecast(launchToMenu());
        assertEquals("1 of 2: Peoria, IL", shown(activity));
    }

    @Test
    public void feedDownShowsTheAlertThenTrimIconsAndTimeFollowCodeNameAndTheDeviceOffset() throws Exception {
        WOFL activity = launchToMenu();
        TimeZone zone = TimeZone.getDefault();
        String cc = ForecastActivity.condURL, daily = ForecastActivity.dailyURL;
        // The default zone is shifted and then restored in finally, with the two feed URLs,
        // because all three are global and would leak into later tests.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            String[] names = {"RAIN", "freezing drizzle", "light rain", "tornado", "windy"};
            StringBuilder days = new StringBuilder("<forecast>");
            // Five days whose icon names differ in case and wording; the asserted icons show which
            // drawable each name maps to.
            for (String n : names) days.append("<day><name>Thu</name><high>50</high><low>40</low><icon>" + n + "</icon></day>");
            ForecastActivity.dailyURL = serve("/dd8", 200, days + "</forecast>") + "?f=daily";
            // Current conditions answer 500, so opening Forecast must stay on the menu and raise
            // the connection alert.
            ForecastActivity.condURL = serve("/cc8", 500, "down") + "?f=cc";
            clickForecast(activity);
            idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.menupage && ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(lost).getMessage().toString().contains("Network connection lost"));

            // Re-serving the same path swaps in a good answer for the next try.
            serve("/cc8", 200, current(14));
            View page = openForecast(activity).findViewById(R.id.layoutswitchwx);
            // Worked example: 12:30 GMT in a GMT+02:00 zone is 14:30, shown as 2:30 PM, and 03/07
            // loses its zeros to become 3/7.
            assertEquals("Thu 3/7 2:30 PM", text(page, R.id.timedate));
            // Icon code 14 must give the hail trim; code 17, after the refresh, must give the
            // sunny one.
            assertEquals(R.drawable.weatherpanel_trim_hail_2x, resId(page.findViewById(R.id.tablemain).getBackground()));
            int[] icons = {R.drawable.wx_icon_rain_2x, R.drawable.wx_icon_sleet_2x, R.drawable.wx_icon_lightrain_2x,
                    R.drawable.wx_icon_storm_2x, R.drawable.wx_icon_clear_2x};
            int[] views = {R.id.iconday1, R.id.iconday2, R.id.iconday3, R.id.iconday4, R.id.iconday5};
            for (int i = 0; i < 5; i++) assertEquals(names[i], icons[i], resId(((ImageView) page.findViewById(views[i])).getDrawable()));

            serve("/cc8", 200, current(17));
            tap(ForecastActivity.vf.getCurrentView().findViewById(R.id.refresh));
            assertEquals(R.drawable.weatherpanel_trim_sunny_2x, resId(page.findViewById(R.id.tablemain).getBackground()));

            // Dismissing first makes isShowing prove that the broken link raised the alert again.
            lost.dismiss(); // a feed link that is no URL is a failed feed too
            // A URL with no scheme or host must fail like a network error and show the same alert.
            ForecastActivity.CURRENTCOND_URL_LIST.set(0, "?f=cc&lat=39.7990&lon=-89.6440");
            tap(ForecastActivity.vf.getCurrentView().findViewById(R.id.refresh));
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Network connection lost"));
        } finally {
            TimeZone.setDefault(zone);
            ForecastActivity.condURL = cc;
            ForecastActivity.dailyURL = daily;
        }
    }

    @Test
    public void pagesBetweenFillLaterAndFlingBackAndSwipeOnWrapAround() throws Exception {
        save(SPRINGFIELD, PEORIA, "Decatur, IL|62522|39.8403|-88.9548", "Champaign, IL|61820|40.1164|-88.2434");
        WOFL activity = openForecast(launchToMenu());
        View third = ForecastActivity.vf.getChildAt(2);
        // Pages other than the current one fill later, so the third page is waited for by its
        // day-7 text.
        idleUntil(() -> text(third, R.id.day7).length() > 0);
        assertEquals("Decatur, IL", text(third, R.id.citystate));
        int w = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals("1 of 4: Springfield, IL", shown(activity));

        // Worked example for a 480-pixel-wide screen: 144 to 360 px in 60 ms is a rightward fling
        // that wraps from page 1 back to page 4.
        touch(null, activity, 0.3f * w, 300, 0.75f * w, 300, 60); // a short quick fling
        assertEquals("4 of 4: Champaign, IL", shown(activity));

        // Covering 90% of the width in one second, a slow leftward drag must still turn the page,
        // wrapping from 4 to 1.
        touch(null, activity, 0.95f * w, 300, 0.05f * w, 300, 1000); // a slow drag across
        assertEquals("1 of 4: Springfield, IL", shown(activity));
    }

    @Test
    public void deleteAsksThenRemovesTheCityEverywhereButNeverTheLastOne() throws Exception {
        save(SPRINGFIELD, PEORIA, "Decatur, IL|62522|39.8403|-88.9548");
        WOFL activity = openForecast(launchToMenu());
        tap(ForecastActivity.vf.getCurrentView().findViewById(R.id.info));

        // Dropping row 2 past the left edge removes Decatur from the zip list, the URL lists and
        // the database.
        drag(cityList(activity, 3), 2, -10, 10); // a row dropped beyond the list's edge
        assertEquals("[62701, 61602]", ForecastPage.zip.toString());
        assertEquals(2, ForecastActivity.DAILY_URL_LIST.size());
        assertEquals("62701,61602", saved());

        tap(cityList(activity, 2).getChildAt(0).findViewById(R.id.delete));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete Springfield, IL?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Peoria, IL", text(cityList(activity, 1).getChildAt(0), R.id.infoListItemCity));
        assertEquals("61602", saved());

        tap(cityList(activity, 1).getChildAt(0).findViewById(R.id.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the last city is refused after confirmation, with a toast, and the row and the
        // saved zip stay.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("one city must be stored"));
        cityList(activity, 1);
        assertEquals("61602", saved());

        // Back from the city list returns to the forecast, now paging over the one remaining city.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        forecastShown(activity);
        assertEquals("1 of 1: Peoria, IL", shown(activity));
    }

    /** The Forecast menu item, after the home menu's icons (request 2): each one done refreshes the screen showing. */
    static void clickForecast(WOFL activity) throws Exception {
        Field pending = NetworkHandler.class.getDeclaredField("mRequestID");
        pending.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds while the worker's pending request is GET_ICONS, idling so its
        // broadcasts land; on timeout it clicks anyway.
        for (; pending.getInt(NetworkHandler.getInstance()) == NetworkHandler.GET_ICONS && System.currentTimeMillis() < end; Thread.sleep(10)) idle();
        idle();
        shadowOf(activity).clickMenuItem(104);
    }

    static WOFL openForecast(WOFL activity) throws Exception {
        clickForecast(activity);
        return forecastShown(activity);
    }

    static WOFL forecastShown(WOFL activity) {
        // cityposition is static, so it must also be the view of this activity; otherwise a view
        // left from an earlier activity would pass.
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.forecast && ForecastActivity.cityposition != null
                && ForecastActivity.cityposition == activity.findViewById(R.id.forecastProgress)
                && ForecastActivity.cityposition.getText().length() > 0);
        return activity;
    }

    /** The counter and the city of the page showing. */
    static String shown(WOFL activity) {
        return ((TextView) activity.findViewById(R.id.forecastProgress)).getText() + ": " + text(ForecastActivity.vf.getCurrentView(), R.id.citystate);
    }

    static ListView cityList(WOFL activity, int rows) {
        idleUntil(() -> activity.findViewById(R.id.InfoListViewMenu) instanceof ListView
                && ((ListView) activity.findViewById(R.id.InfoListViewMenu)).getChildCount() == rows);
        return (ListView) activity.findViewById(R.id.InfoListViewMenu);
    }

    /** Add, type the name, tap the result with this zip. */
    static void pickCity(WOFL activity, String name, String zip) {
        activity.findViewById(R.id.addButton).performClick();
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.selectcitypage);
        ((EditText) activity.findViewById(R.id.search_edittext)).setText(name);
        // Waits until the first result starts with the typed name, so results of an older search
        // aren't read.
        idleUntil(() -> ((ListView) activity.findViewById(R.id.citylist)).getChildCount() > 0
                && text(((ListView) activity.findViewById(R.id.citylist)).getChildAt(0), R.id.city_state).startsWith(name));
        ListView results = (ListView) activity.findViewById(R.id.citylist);
        // The scan has no bound: a zip missing from the visible results fails once getChildAt
        // returns null.
        int i = 0;
        while (!text(results.getChildAt(i), R.id.zipcode).equals(zip)) i++;
        results.performItemClick(results.getChildAt(i), i, i);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A finger down at (x1, y1), moved to (x2, y2) and lifted, in ms milliseconds, on v or else the activity. */
    static void touch(View v, WOFL activity, float x1, float y1, float x2, float y2, long ms) {
        long t = SystemClock.uptimeMillis();
        // The move comes at half the duration and the lift at the end; only these timestamps set
        // the gesture's speed.
        MotionEvent[] events = {MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0),
                MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, x2, y2, 0), MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, y2, 0)};
        // With no view, events go to the activity's onTouchEvent, as the swipe tests need.
        for (MotionEvent e : events) if (v != null) v.dispatchTouchEvent(e); else activity.onTouchEvent(e);
        idle();
    }

    static void tap(View v) {
        touch(v, null, 1, 1, 1, 1, 50);
    }

    /** Takes the row by its move handle and lets it go at (toX, toY) of the list. */
    static void drag(ListView list, int row, float toX, int toY) {
        View handle = list.getChildAt(row).findViewById(R.id.move);
        int[] h = new int[2], l = new int[2];
        handle.getLocationInWindow(h);
        list.getLocationInWindow(l);
        // Window positions convert the handle's centre into the coordinates of the list, which
        // receives the events.
        touch(list, null, h[0] - l[0] + handle.getWidth() / 2f, h[1] - l[1] + handle.getHeight() / 2f, toX, toY, 200);
    }

    static String current(int code) {
        // Only the icon code varies; the fixed 12:30 GMT time gives the shifted time that the
        // forecast test expects.
        return "<current><city>X</city><state>ST</state><temp>50</temp><icon>" + code
                + "</icon><sky>Hail</sky><date>Thu 03/07</date><time>12:30 GMT</time></current>";
    }

    static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /** Saves "City, ST|zip|lat|lon" rows in this order, as the city list stores them. */
    static void save(String... rows) {
        SQLiteDatabase db = new DataBaseHelper(app()).getWritableDatabase();
        for (int i = 0; i < rows.length; i++) {
            String[] r = rows[i].split("\\|");
            // Columns in order: name, zip, latitude, longitude, and position as the row's index.
            db.execSQL("INSERT INTO CSZLL VALUES (?, ?, ?, ?, ?)", new Object[] {r[0], r[1], r[2], r[3], i});
        }
        db.close();
    }

    /** The saved zips in page order. */
    static String saved() {
        SQLiteDatabase db = new DataBaseHelper(app()).getReadableDatabase();
        String zips = DatabaseUtils.stringForQuery(db, "SELECT group_concat(Zip) FROM (SELECT Zip FROM CSZLL ORDER BY Position)", null);
        db.close();
        return zips;
    }
}
