/*
 * Tests the radar and futurecast map pages opened from the options menu. It covers their layout,
 * the overlay image URL built from the visible map area, size and zoom limits, the map-type
 * dialog, animation frames and error recovery. open clicks a menu guid and waits until the new
 * page's play button is in place. draw measures, lays out and draws the MapView at a given size,
 * which makes the overlay rebuild radarLink and fetch its image. Calling the first overlay's draw
 * with growing times steps the animation and the reload sequence. touch, query and local supply
 * input, URL parsing and the label's time format.
 */
package com.galrevex.wofl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galrevex.common.windows.FutureCastPage;
import com.galrevex.common.windows.RadarPage;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The radar and futurecast maps. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest extends AppHarness {

    @Test
    public void radarDrawsTheVisibleAreaSwitchesToSatelliteAndAnimates() throws Exception {
        WOFL activity = launchToMenu();
        // Counts are taken before opening the page, so the increases asserted later belong to this
        // page alone.
        int stats = station.hits("/stats?page=radar"), satelliteLegends = station.hits("/legend?layer=satellite&fontsize=8&height=20&width=220");
        // Guid 105 opens the radar page. The futurecast test below opens 106.
        ScreenManager sm = open(activity, 105);
        MapView map = sm.mapview;
        assertEquals(map, ((ViewGroup) activity.findViewById(R.id.radarlayout)).getChildAt(0));
        assertEquals(8, map.getZoomLevel());
        // The map starts centered on the default latitude and longitude strings, which GeoPoint
        // stores in millionths of a degree.
        assertEquals(Double.parseDouble(activity.getString(R.string.Default_WxLat)), map.getMapCenter().getLatitudeE6() / 1E6, 1E-6);
        assertEquals(Double.parseDouble(activity.getString(R.string.Default_WxLong)), map.getMapCenter().getLongitudeE6() / 1E6, 1E-6);
        assertEquals(12, sm.times.size());
        // Of the twelve time steps, the label shows the last, index 11, when the page opens.
        assertEquals(local(sm.times.get(11)), sm.timedate.getText().toString());
        assertTrue(station.hits("/stats?page=radar") > stats);
        assertEquals(220, ((BitmapDrawable) sm.legend.getBackground()).getBitmap().getWidth());

        String drawn = shadowOf(draw(map, 480, 600)).getDescription(); // what was drawn on it, in order
        assertTrue(drawn.contains("Bitmap at (0,0) with height=600 and width=480"));
        assertTrue(drawn.contains("drawable/ic_maps_indicator_current_position at"));
        Map<String, String> q = query(sm.radarLink);
        // The projected corners at pixels (0,0) and (480,600) give the latitude bounds that the
        // image request must carry.
        GeoPoint top = map.getProjection().fromPixels(0, 0), bottom = map.getProjection().fromPixels(480, 600);
        // "time=now" marks the still image, as opposed to the timesteps of animation frames.
        assertTrue(sm.radarLink.startsWith(RadarPage.radarUrl + "&time=now&"));
        assertEquals(top.getLatitudeE6() / 1E6, Double.parseDouble(q.get("latupper")), 1E-4);
        assertEquals(bottom.getLatitudeE6() / 1E6, Double.parseDouble(q.get("latlower")), 1E-4);
        assertEquals(map.getMapCenter().getLongitudeE6() / 1E6, Double.parseDouble(q.get("loncenter")), 1E-4);
        assertEquals("600", q.get("height"));
        assertEquals("480", q.get("width"));
        assertEquals(480, sm.radarimage.getWidth());

        // Touching the info view opens the map-type dialog.
        touch(activity.findViewById(R.id.radarinfo));
        Dialog select = ShadowDialog.getLatestDialog();
        assertEquals("Select which map to display:", shadowOf(select).getTitle().toString());
        select.findViewById(R.id.satelliteselect).performClick();
        assertFalse(select.isShowing());
        // Choosing satellite fetches its legend once, at width 220.
        assertEquals(satelliteLegends + 1, station.hits("/legend?layer=satellite&fontsize=8&height=20&width=220"));
        // The link switches to the satellite URL only when the map is drawn again.
        draw(map, 480, 600);
        assertTrue(sm.radarLink.startsWith(RadarPage.satelliteUrl + "&time=now&"));

        play(activity, sm);
        // Ten frames are built for a 600-pixel-high map, each as high as the map.
        assertEquals(10, sm.frames.size());
        for (Bitmap frame : sm.frames) assertEquals(600, frame.getHeight());
        draw(map, 480, 600);
        assertEquals(sm.localTimes.get(0), sm.timedate.getText().toString());
        // Each 300 ms step advances one frame. At i = 10 the index wraps to 10 % 10 = 0, back to
        // the first frame.
        for (int i = 1; i <= 10; i++) {
            map.getOverlays().get(0).draw(new Canvas(), map, false, i * 300);
            assertEquals(sm.localTimes.get(i % 10), sm.timedate.getText().toString());
        }
    }

    @Test
    public void zoomStaysInBoundsAndImagesWithinTheirSizeCaps() throws Exception {
        WOFL activity = launchToMenu();
        ScreenManager sm = open(activity, 105);
        MapView map = sm.mapview;
        draw(map, 1500, 3000);
        // The 1500 by 3000 map is capped to 1080 high, and the width keeps the 1:2 ratio: 1080 ×
        // 1500 / 3000 = 540.
        assertEquals("1080", query(sm.radarLink).get("height"));
        assertEquals("540", query(sm.radarLink).get("width"));
        assertEquals(1080, sm.radarimage.getHeight());

        map.getController().setZoom(20);
        draw(map, 1500, 3000);
        // A zoom of 20 is pulled back to 18 on the next draw, and the lines below show 1 raised to
        // 2.
        assertEquals(18, map.getZoomLevel());
        map.getController().setZoom(1);
        draw(map, 1500, 3000);
        assertEquals(2, map.getZoomLevel());

        play(activity, sm);
        // Frames are capped smaller than the still image. With a height of 975, the 1:2 width
        // 487.5 becomes 487.
        assertEquals(487, sm.frames.get(0).getWidth());
        assertEquals(975, sm.frames.get(0).getHeight());

        touch(activity.findViewById(R.id.radarinfo));
        ShadowDialog.getLatestDialog().findViewById(R.id.radarselect).performClick();
        // Landscape caps the width instead: 1080 wide and 1080 × 1000 / 3000 = 360 high.
        draw(map, 3000, 1000);
        assertEquals("360", query(sm.radarLink).get("height"));
        assertEquals("1080", query(sm.radarLink).get("width"));
    }

    @Test
    public void aFailedImageToastsOnceAndTouchingTheMapReloadsIt() throws Exception {
        WOFL activity = launchToMenu();
        ScreenManager sm = open(activity, 105);
        MapView map = sm.mapview;
        ShadowBitmapFactory.setAllowInvalidImageData(false); // the device decodes nothing from a non-image
        // The satellite URL points at a path that answers with something that is not an image, so
        // decoding fails.
        RadarPage.satelliteUrl = stationUrl("/nomap?layer=satellite&type=tile");
        touch(activity.findViewById(R.id.radarinfo));
        ShadowDialog.getLatestDialog().findViewById(R.id.satelliteselect).performClick();
        draw(map, 480, 600);
        // Two draws fail, yet the assertions below show one toast and no image.
        draw(map, 480, 600);
        assertNull(sm.radarimage);
        assertEquals("An error accured.  Please touch map to reload", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        touch(activity.findViewById(R.id.radarinfo));
        ShadowDialog.getLatestDialog().findViewById(R.id.radarselect).performClick();
        touch(map);
        // The touch only starts a refresh; mapRefresh becomes true later, from background work.
        assertFalse(sm.mapRefresh);
        idleUntil(() -> sm.mapRefresh);
        for (int pass = 1; pass <= 2; pass++) {
            List<String> before = sm.times;
            // Each draw 2000 ms apart, while the loading dialog shows, reloads the times into a
            // new list of twelve.
            map.getOverlays().get(0).draw(new Canvas(), map, false, pass * 2000);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            idleUntil(() -> sm.times != before && sm.times.size() == 12);
        }
        assertFalse(sm.visibleRadar);
        // The third step at 6000 ms closes the dialog and shows the radar again. The URL is radar
        // because the radar layer was picked before the touch.
        map.getOverlays().get(0).draw(new Canvas(), map, false, 6000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(sm.visibleRadar);
        assertTrue(sm.radarLink.startsWith(RadarPage.radarUrl));
        assertNotNull(sm.radarimage);
        // Still one toast, so the successful reload added none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void radarAnimatesTheLastTenStepsFuturecastTheFirstTen() throws Exception {
        WOFL activity = launchToMenu();
        ScreenManager sm = open(activity, 105);
        draw(sm.mapview, 480, 600);
        play(activity, sm);
        // Radar animates times 2 to 11, the last ten of twelve. Their timesteps run from now,-10
        // to now,-1.
        assertEquals(local(sm.times.get(2)), sm.localTimes.get(0));
        assertEquals(local(sm.times.get(11)), sm.localTimes.get(9));
        assertSteps(-10);

        // Clearing the log leaves only the futurecast frame requests for the second assertSteps.
        ShadowLog.clear();
        open(activity, 106);
        assertEquals(local(sm.times.get(0)), sm.timedate.getText().toString());
        draw(sm.mapview, 480, 600);
        assertTrue(sm.radarLink.startsWith(FutureCastPage.clouds_and_radar_Url + "&time=now&"));
        touch(activity.findViewById(R.id.radarinfo));
        int legends = station.hits("/legend");
        ShadowDialog.getLatestDialog().findViewById(R.id.windselect).performClick();
        // Picking wind sets bootLink to the wind URL and fetches one new legend.
        assertEquals(FutureCastPage.wind_Url, sm.bootLink);
        assertEquals(legends + 1, station.hits("/legend"));
        play(activity, sm);
        // Futurecast animates times 0 to 9, the first ten, with timesteps from now,0 to now,9.
        assertEquals(local(sm.times.get(0)), sm.localTimes.get(0));
        assertEquals(local(sm.times.get(9)), sm.localTimes.get(9));
        assertSteps(0);

        // the feed's times are on a 24-hour clock
        assertEquals(local("2024-05-01T12:30:00"), sm.GMT2Local("2024-05-01T12:30:00"));
    }

    @Test
    public void offlineOneAlertAFrameThatFailsStopsThereAndNoTimesLeaveTheLabelEmpty() throws Exception {
        WOFL activity = launchToMenu();
        RadarPage.radarUrl = StartTest.handled("/flaky", x -> { // the station's maps, but the download of one frame breaks off
            String q = x.getRequestURI().getRawQuery();
            // The frame with timesteps now,-5 gets no response before the exchange closes, so only
            // that download fails. Other queries are passed through to the station's /map.
            if (!q.contains("timesteps=now,-5")) {
                byte[] b = new java.net.URL(stationUrl("/map?" + q)).openStream().readAllBytes();
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
            }
            x.close();
        }) + "?layer=radar&type=tile";
        ScreenManager sm = open(activity, 105);
        MapView map = sm.mapview;
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network makes the device look offline. After two draws, exactly one
        // alert is showing.
        shadowOf(cm).setActiveNetworkInfo(null);
        draw(map, 480, 600);
        draw(map, 480, 600);
        int alerts = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d instanceof AlertDialog) alerts++;
        assertEquals(1, alerts);

        shadowOf(cm).setActiveNetworkInfo(online);
        play(activity, sm);
        assertEquals(10, sm.frames.size());
        // Index 5 is the failed frame: with steps starting at -10, -10 + 5 = -5.
        assertNull(sm.frames.get(5));
        for (int i = 1; i <= 10; i++) map.getOverlays().get(0).draw(new Canvas(), map, false, i * 300);
        // Stepping ten times stops on the missing frame at position 5 and toasts the reload
        // message.
        assertEquals(5, (int) sm.framePos);
        assertEquals("An error accured.  Please touch map to reload", ShadowToast.getTextOfLatestToast());

        RadarPage.satelliteUrl = stationUrl("/nomap?layer=satellite&type=tile"); // no times feed
        touch(activity.findViewById(R.id.radarinfo));
        ShadowDialog.getLatestDialog().findViewById(R.id.satelliteselect).performClick();
        touch(map);
        idleUntil(() -> sm.mapRefresh);
        for (int pass = 1; pass <= 2; pass++) {
            List<String> before = sm.times;
            map.getOverlays().get(0).draw(new Canvas(), map, false, 10000 + pass * 2000);
            // Each reload step replaces sm.times with a new list, even though this feed has no
            // times.
            idleUntil(() -> sm.times != before);
        }
        map.getOverlays().get(0).draw(new Canvas(), map, false, 16000);
        // With no times, the label is left empty.
        assertEquals("", sm.timedate.getText().toString());
        touch(activity.findViewById(R.id.radarplay));
        idleUntil(() -> !sm.animDialog.isShowing());
        // Play then finishes with no frames and leaves the page not animated.
        assertTrue(sm.frames.isEmpty());
        assertFalse(sm.animated);
    }

    /** Opens the map item of the options menu with this guid and waits until its page is laid out. */
    static ScreenManager open(WOFL activity, int guid) {
        ScreenManager sm = WOFL.mScreenManager;
        // The page builds a new play button, so a changed sm.play that matches the laid-out view
        // means the page is ready.
        View before = sm.play;
        shadowOf(activity).clickMenuItem(guid);
        idleUntil(() -> sm.play != before && sm.play == activity.findViewById(R.id.radarplay));
        return sm;
    }

    static void play(WOFL activity, ScreenManager sm) {
        touch(activity.findViewById(R.id.radarplay));
        // Play is done once the frames are loaded and the progress dialog is closed.
        idleUntil(() -> sm.animated && !sm.animDialog.isShowing());
    }

    /** The ten frame requests asked for these ten consecutive time steps. */
    static void assertSteps(int first) {
        // Each frame request is logged under the tag LINK, in request order.
        List<ShadowLog.LogItem> links = ShadowLog.getLogsForTag("LINK");
        assertEquals(10, links.size());
        for (int i = 0; i < 10; i++) assertEquals("now," + (first + i), query(links.get(i).msg).get("timesteps"));
    }

    static Bitmap draw(MapView map, int width, int height) {
        // Measuring and laying out exactly at the given size before drawing makes the overlay see
        // that size. Drawing into a bitmap runs the overlays and lets the shadow record what was
        // drawn.
        map.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, width, height);
        Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        return drawn;
    }

    static void touch(View v) {
        // A down at 0 ms and an up at 50 ms at (10,10) form a tap. The idle that follows runs the
        // work it posts.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    static Map<String, String> query(String url) {
        Map<String, String> q = new HashMap<>();
        // Takes the text after the first '?', or the whole string if there is none, with no URL
        // decoding. Every parameter must contain '=', and a repeated key keeps its last value.
        for (String p : url.substring(url.indexOf('?') + 1).split("&")) q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        return q;
    }

    /** A feed time (GMT, 24-hour) as the label shows it in local time. */
    static String local(String gmt) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        in.setTimeZone(TimeZone.getTimeZone("GMT"));
        // For example, "2024-05-01T12:30:00" becomes "5/1/2024 12:30 PM GMT" when the default zone
        // is GMT.
        return new SimpleDateFormat("M/d/yyyy h:mm a z").format(in.parse(gmt)); // no leading zeros
    }
}
