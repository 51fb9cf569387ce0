/*
 * Tests the bootstrap request, request 0, and the first screen it leads to. Some tests launch the
 * activity against station or test-server URLs and wait for screens or dialogs. Others call
 * request(0, url) directly and read the parsed results from HomePage and the map pages' statics.
 * handled and bootstrap build test-server paths and bootstrap JSON, and shadowMessage reads an
 * alert's text for the location and network checks.
 */
package com.galrevex.wofl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.windows.FutureCastPage;
import com.galrevex.common.windows.HomePage;
import com.galrevex.common.windows.RadarPage;
import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, the bootstrap (request 0) and the first screen it decides. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void startShowsTheSplashScreen() {
        // no location known yet: the app asks about the provider (dialog 4) over its splash and fetches nothing
        WOFL activity = launch(stationUrl("/bootstrap?station=wofl"));

        // The splash is asserted right after launch, with no idling.
        assertEquals(R.layout.stationsplash, ScreenManager.getCurrentScreenId());
        assertNotNull(((ImageView) activity.findViewById(R.id.station_splash_screen)).getDrawable());
    }

    @Test
    public void startShowsTheHomeMenuWithBannerAndWeather() {
        WOFL activity = launchToMenu();
        ListView list = (ListView) activity.findViewById(R.id.story_list);
        // Waits for both the adapter's count and laid-out rows, since the first child is read
        // below.
        idleUntil(() -> list.getCount() > 0 && list.getChildCount() > 0);

        assertEquals("menu", HomePage.initialAssetType);
        assertEquals(stationUrl("/menu?id=home"), HomePage.link);
        android.view.View first = list.getChildAt(0);
        assertFalse(((TextView) first.findViewById(R.id.text_title)).getText().toString().isEmpty());
        assertFalse(((TextView) first.findViewById(R.id.text_date)).getText().toString().isEmpty());
        assertNotNull(((ImageView) first.findViewById(R.id.icon)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.station_logo)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.weather_icon)).getDrawable());
        // The temperature is whole degrees with a sign allowed, such as "72°F" or "-5°F".
        assertTrue(((TextView) activity.findViewById(R.id.weather_temp_f)).getText().toString().matches("-?\\d+\u00b0F"));
    }

    @Test
    public void homeItemWinsElseTheFirstPageItemInListOrder() throws Exception {
        String items = "{'title':'Forecast','itemtype':'wxc_forecast','guid':'1'},{'title':'News','itemtype':'menu','link':'n','guid':'2'},";
        // An item titled Home is chosen even though it comes after the other page items.
        assertEquals("NETWORK_REQUEST_COMPLETE", request(0, serve("/b1", 200,
                bootstrap(items + "{'title':'Home','itemtype':'story','link':'h','guid':'3'}"))));
        assertEquals("story", HomePage.initialAssetType);
        assertEquals("h", HomePage.link);

        // Without a Home item, the type comes from the first item, Forecast. The link is News's
        // "n", since Forecast has none.
        request(0, serve("/b2", 200, bootstrap(items + "{'title':'Top','itemtype':'menu','link':'t','guid':'3'}")));
        assertEquals("wxc_forecast", HomePage.initialAssetType);
        assertEquals("n", HomePage.link);

        request(0, serve("/b3", 200, bootstrap("{'title':'Pic','itemtype':'image','guid':'1'},{'title':'Fc','itemtype':'wxc_forecast','guid':'2'}")));
        assertEquals("image", HomePage.initialAssetType);
        // initialHash is the first item's map itself.
        assertEquals(HomePage.items.get(0), HomePage.initialHash);
    }

    @Test
    public void nonNumericGuidsAreReplacedByNumbers() throws Exception {
        request(0, serve("/b4", 200, bootstrap(
                "{'title':'A','itemtype':'menu','link':'a','guid':'17'},{'title':'B','itemtype':'menu','link':'b','guid':'abc'}")));
        assertEquals("17", HomePage.items.get(0).get("guid"));
        // The guid "abc" is swapped for a numeric one, and the guid table maps that new guid back
        // to the same item.
        assertTrue(NetworkHandler.isNumeric((String) HomePage.items.get(1).get("guid")));
        assertEquals(HomePage.items.get(1), HomePage.guidTableGet((String) HomePage.items.get(1).get("guid")));
    }

    @Test
    public void bootstrapWithoutAfflInfoStaysOnTheSplashWithTheNetworkDialog() throws Exception {
        setLocation(39.80, -89.64);
        // bootstrap has already turned single quotes into double quotes, so the text removed here
        // uses double quotes.
        String json = bootstrap("{'title':'Home','itemtype':'menu','link':'h','guid':'1'}").replace(",\"affl_info\":{\"affl_name\":\"X\"}", "");
        launch(serve("/b5", 200, json));
        // The items are parsed, but the lack of affl_info keeps the app on the splash behind a
        // Retry dialog.
        idleUntil(() -> HomePage.items.size() == 1 && "h".equals(HomePage.link));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowMessage(ShadowAlertDialog.getLatestAlertDialog()).contains("Retry"));
        assertEquals(R.layout.stationsplash, ScreenManager.getCurrentScreenId());
    }

    @Test
    public void radarAndFuturecastItemsWithoutSourcesKeepTheEarlierMaps() throws Exception {
        // Loading the real station first fills in the radar and futurecast URLs that the
        // assertions below expect to keep.
        request(0, stationUrl("/bootstrap?station=wofl"));
        String radar = RadarPage.radarUrl, clouds = FutureCastPage.clouds_and_radar_Url;
        String maps = serve("/b7", 200, bootstrap("{'title':'Radar','itemtype':'wxc_radar','guid':'1'},"
                + "{'title':'Futurecast','itemtype':'wxc_futurecast','guid':'2'}"));
        assertEquals("NETWORK_REQUEST_COMPLETE", request(0, maps));
        assertEquals(radar, RadarPage.radarUrl);
        assertEquals(clouds, FutureCastPage.clouds_and_radar_Url);
        RadarPage.sources = FutureCastPage.sources = null; // as on a first load
        // With sources cleared, the same bootstrap still completes.
        assertEquals("NETWORK_REQUEST_COMPLETE", request(0, maps));
    }

    @Test
    public void bootstrapSentWithoutContentLengthKeepsNonAsciiTitles() throws Exception {
        byte[] json = bootstrap("{'title':'Caf\u00e9 \u2013 News','itemtype':'menu','link':'c','guid':'1'}").getBytes(StandardCharsets.UTF_8);
        request(0, handled("/b8", x -> {
            x.sendResponseHeaders(200, 0); // chunked
            x.getResponseBody().write(json);
            x.close();
        }));
        assertEquals("Caf\u00e9 \u2013 News", HomePage.items.get(0).get("title"));
    }

    @Test
    public void failedBootstrapFetchShowsTheNetworkDialog() throws Exception {
        setLocation(39.80, -89.64);
        // A 500 answer from the bootstrap URL makes the app show the network dialog with Retry.
        launch(serve("/b6", 500, "down"));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowMessage(dialog).contains("Retry"));
        assertEquals(R.layout.stationsplash, ScreenManager.getCurrentScreenId());
    }

    static String shadowMessage(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** The small server's path, answered by handler; returns its URL. */
    static String handled(String path, HttpHandler handler) throws Exception {
        // serve registers the path and returns its URL. The context is then replaced so the
        // handler answers instead.
        String url = serve(path, 200, "");
        small.removeContext(path);
        small.createContext(path, handler);
        return url;
    }

    static String bootstrap(String items) {
        // All single quotes become double quotes, so item text passed in here cannot contain an
        // apostrophe.
        return ("{'items':[" + items + "],'affl_info':{'affl_name':'X'}}").replace('\'', '"');
    }
}
