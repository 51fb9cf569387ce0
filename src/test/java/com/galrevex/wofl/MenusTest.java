/*
 * Drives the app's menu pages under Robolectric: nested menus, the options menu, failing requests
 * and the stats URLs each page reports. Pages live on PageManager's static stack, so after each
 * step the tests check its size and the current MenuPage's pageData link. The harness's per-path
 * hit counts show which requests reached the server. Row clicks build the row view from the
 * adapter, so they work before the list is laid out. waitMenu and quiet wait out the fetches and
 * icon loads that follow each click, and hits with since take a snapshot of counters first so that
 * only the test's own requests count.
 */
package com.galrevex.wofl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.windows.HomePage;
import com.galrevex.common.windows.MenuPage;
import com.galrevex.common.windows.PageManager;
import com.galrevex.common.windows.VideoPage;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Menus, the options menu, errors and stats. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest extends AppHarness {

    @Test
    public void browseNestedMenusWithBannerButtonsAdAndBack() throws Exception {
        WOFL a = start();
        MenuPage home = PageManager.getCurrentPage();
        // Taking a snapshot of the home-ad count lets the end of the test prove exactly one
        // refetch.
        int homeAds = station.hits("/ad?slot=home");

        click(a, 3); // Local
        waitMenu("/menu?id=local", 2);
        MenuPage local = PageManager.getCurrentPage();
        assertEquals(4, list(a).getCount());
        // Row 0 of this submenu shows the very bitmap held in HomePage.content, while row 1 shows
        // its item's own image:thumbnail.
        assertSame(HomePage.content, icon(a, 0));
        assertSame(local.items.get(1).get("image:thumbnail"), icon(a, 1));
        View ad = a.findViewById(R.id.adbanner_imagebutton);
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.performClick();
        // The ad banner opens its site URL in a started browse Intent.
        assertEquals(stationUrl("/site?ad=local"), shadowOf(a).getNextStartedActivity().getDataString());

        a.findViewById(R.id.refresh_button).performClick();
        // Refresh builds a new MenuPage for the same link, so the wait is for a different page
        // instance rather than a different screen.
        idleUntil(() -> PageManager.getCurrentPage() != local);
        quiet();
        assertEquals(2, PageManager.getStackSize()); // the same page again replaces the top

        a.findViewById(R.id.weatherbug_button).performClick();
        waitMenu("/menu?id=weather", 3);
        // The weatherbug button is hidden on the weather menu it opens.
        assertEquals(View.GONE, a.findViewById(R.id.weatherbug_button).getVisibility());

        back(a);
        // Back from weather returns to Local, identified by its link.
        assertEquals(stationUrl("/menu?id=local"), PageManager.getCurrentPage().pageData.get("link"));
        Object localAd = PageManager.getCurrentPage().pageData.get("menu:adimage");
        idleUntil(() -> adImage(a) != localAd); // the page shown again fetches its own ad anew
        back(a);
        // Home is the same instance as before, so Back pops the stack rather than rebuilding
        // pages.
        assertSame(home, PageManager.getCurrentPage());
        assertSame(HomePage.folder, icon(a, 3));
        idleUntil(() -> adImage(a) != home.pageData.get("menu:adimage"));
        // Exactly one more home-ad request than at the start: the one made when home was shown
        // again.
        assertEquals(homeAds + 1, station.hits("/ad?slot=home"));
        a.findViewById(R.id.adbanner_imagebutton).performClick();
        assertEquals(stationUrl("/site?ad=home"), shadowOf(a).getNextStartedActivity().getDataString());
        back(a); // the first page is never popped: Back there leaves the app
        assertTrue(a.isFinishing());
        assertEquals(0, PageManager.getStackSize());
    }

    @Test
    public void itemTappedWhileAStoryIsStillFetchedOpensAfterIt() throws Exception {
        WOFL a = start();
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        byte[] story = "{\"item\":{\"title\":\"Slow\",\"body\":\"B\"}}".getBytes(StandardCharsets.UTF_8);
        // The first row's link now goes to a handler that blocks until answer counts down. That
        // keeps the story fetch in flight while Local is tapped, and Local must still end up on
        // top at depth 2 once the answer is released.
        PageManager.getCurrentPage().items.get(0).put("link", StartTest.handled("/slow", x -> {
            asked.countDown();
            try {
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Sends the exact body length, then the body, and closes the exchange.
            x.sendResponseHeaders(200, story.length);
            x.getResponseBody().write(story);
            x.close();
        }));
        click(a, 0);
        assertTrue(asked.await(20, TimeUnit.SECONDS));
        click(a, 3); // Local, while the story's answer is still on its way
        answer.countDown();
        waitMenu("/menu?id=local", 2);
    }

    @Test
    public void backPopsTheTopWhenAPageIsOnTheStackTwice() {
        // No activity is used here: pages are pushed directly, with first on the stack twice. Each
        // pop removes only the topmost entry, so [first, second, first] leaves second current,
        // then first.
        MenuPage first = new MenuPage(), second = new MenuPage();
        first.pageData.put("link", "a");
        second.pageData.put("link", "b");
        PageManager.setCurrentPage(first);
        PageManager.setCurrentPage(second);
        PageManager.setCurrentPage(first);
        assertTrue(PageManager.popCurrentPage());
        assertSame(second, PageManager.getCurrentPage());
        assertTrue(PageManager.popCurrentPage());
        assertSame(first, PageManager.getCurrentPage());
    }

    @Test
    public void iconRequestLeftAfterTheMenusAreGoneKeepsTheWorkerServing() throws Exception {
        WOFL a = start();
        back(a); // Back on the first page empties the stack
        // With the stack empty, this GET_ICONS has no menu to serve. A later GET_MENU that still
        // completes shows the request worker kept running.
        NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_ICONS, ""); // as a menu's COMPLETE queues it
        quiet();
        assertEquals("NETWORK_REQUEST_COMPLETE", request(NetworkHandler.GET_MENU, stationUrl("/menu?id=local")));
    }

    @Test
    public void optionsMenuListsHomeItemsAndMoreAndExits() throws Exception {
        WOFL a = start();
        RoboMenu menu = new RoboMenu(a);
        // Prepare fills the menu from the home items: More first, then five items whose ids are
        // 101 to 105, each with an icon. More's submenu holds the remaining items plus fixed
        // entries ending in Exit.
        assertTrue(a.onPrepareOptionsMenu(menu));
        assertEquals("More|Home|News|Weather|Forecast|Radar|", titles(menu));
        for (int i = 1; i < 6; i++) {
            assertEquals(100 + i, menu.getItem(i).getItemId()); // the item's guid
            assertNotNull(menu.getItem(i).getIcon());
        }
        assertEquals("Futurecast|Photo of the Day|Radar Loop|Video|Radio|Report News|Station Web|Settings|"
                + "Select News Provider|About|Exit|", titles((RoboMenu) menu.getItem(0).getSubMenu()));

        assertTrue(shadowOf(a).clickMenuItem(102)); // News
        waitMenu("/menu?id=news", 2);
        assertEquals(6, list(a).getCount());
        // MENU_ITEM_EXIT finishes the activity once the looper has run.
        assertTrue(shadowOf(a).clickMenuItem(ScreenManager.MENU_ITEM_EXIT));
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void eachOptionsItemOpensByItsItemtype() throws Exception {
        String[] counted = {"/story?id=1", "/stats?page=web", "/stats?page=ureport", "/stats?page=forecast",
                "/stats?page=radar", "/stats?page=futurecast"};
        // The counts are taken before start so the final since() sees only the options clicks.
        int[] was = hits(counted);
        WOFL a = start();
        shadowOf(a).clickMenuItem(112); // web
        // Web opens a browser Intent directly, and video starts VideoPage as a separate activity;
        // the items in the table below switch screens inside the activity.
        assertEquals(stationUrl("/site?page=wofl"), shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(109); // video
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(VideoPage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        quiet();
        // story (a guid of the home menu), image, animation, audio, ureport, Settings, Select News Provider,
        // About, forecast, radar, futurecast
        int[][] opens = {{201, R.layout.story}, {107, R.layout.imagepage}, {108, R.layout.animationpage},
                {110, R.layout.radiostream}, {111, R.layout.myreportpage}, {-13, R.layout.settingspage},
                {-16, R.layout.selectprovidercitypage}, {-12, R.layout.aboutpage},
                {104, R.layout.forecast}, {105, R.layout.radar}, {106, R.layout.radar}};
        for (int[] o : opens) {
            assertTrue(shadowOf(a).clickMenuItem(o[0]));
            // Waiting for the progress dialog to close keeps the next click from landing while a
            // page is still being fetched.
            idleUntil(() -> ScreenManager.getCurrentScreenId() == o[1] && !loading());
            quiet();
            // 105 and 106 share R.layout.radar; radarView is true only for 105.
            if (o[1] == R.layout.radar) assertEquals(o[0] == 105, WOFL.mScreenManager.radarView);
        }
        // Each counted stats path, and /story?id=1, was requested exactly once during the loop.
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1}, since(was, counted));
    }

    @Test
    public void failedRequestShowsTheNetworkDialogWhoseRetryRepeatsItAndOfflineWeatherTheAlert() throws Exception {
        int gone = station.hits("/menu?id=gone");
        WOFL a = start();
        PageManager.getCurrentPage().items.get(3).put("link", stationUrl("/menu?id=gone")); // a menu the server lacks
        click(a, 3);
        // The dialog's text is NetworkHandler's last error and includes a Retry offer.
        AlertDialog d = networkDialog(null);
        assertEquals(NetworkHandler.getInstance().getLastError(), message(d));
        assertTrue(message(d).contains("Retry"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the same request again, failing again
        // Passing the old dialog makes the wait skip it, so the retry must raise a fresh dialog.
        d = networkDialog(d);
        // Negative dismisses without retrying. That gives two hits on the gone path (first try and
        // retry), and the stack stays at 1 because no page was pushed.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        quiet();
        assertFalse(d.isShowing());
        assertEquals(gone + 2, station.hits("/menu?id=gone"));
        assertEquals(1, PageManager.getStackSize());

        // With the active network disconnected, the weather items 104 to 106 refuse to open:
        // clickMenuItem returns false, a connection-lost alert shows, and dismissing it leaves the
        // menu screen in place.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED));
        for (int weather : new int[] {104, 105, 106}) {
            assertFalse(shadowOf(a).clickMenuItem(weather));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertTrue(message(alert).startsWith("Network connection lost."));
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(R.layout.menupage, ScreenManager.getCurrentScreenId());
        }
    }

    @Test
    public void eachPageStatsUrlIsHitOnceAfterItShows() throws Exception {
        String[] counted = {"/stats?page=home", "/stats?page=local", "/stats?page=story4", "/stats"};
        int[] was = hits(counted);
        WOFL a = start(); // each icon of a page sends one more NETWORK_REQUEST_COMPLETE, so HIT_STATS_URL
        click(a, 3);
        waitMenu("/menu?id=local", 2);
        MenuPage local = PageManager.getCurrentPage();
        click(a, 1);
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.story);
        quiet();
        back(a); // Back from a story shows its menu again: nothing popped, nothing fetched
        quiet();
        assertEquals(R.layout.menupage, ScreenManager.getCurrentScreenId());
        assertSame(local, PageManager.getCurrentPage());
        assertEquals(2, PageManager.getStackSize());
        // home, local and story4 report once each; the bare /stats path is expected three times.
        assertArrayEquals(new int[] {1, 1, 1, 3}, since(was, counted));
    }

    WOFL start() throws Exception {
        // quiet lets the home menu's follow-up requests finish, so the counts and stack seen by
        // tests start settled.
        WOFL a = launchToMenu();
        quiet();
        return a;
    }

    static ListView list(WOFL a) {
        return (ListView) a.findViewById(R.id.story_list);
    }

    static void click(WOFL a, int position) {
        ListView l = list(a);
        // The row is built fresh from the adapter with no convertView, so clicks and icon reads
        // don't depend on which rows the ListView has laid out.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
    }

    static Object icon(WOFL a, int position) {
        ListView l = list(a);
        return bitmap(l.getAdapter().getView(position, null, l).findViewById(R.id.icon));
    }

    static Object adImage(WOFL a) {
        return bitmap(a.findViewById(R.id.adbanner_imagebutton));
    }

    static Object bitmap(View v) {
        // Assumes a BitmapDrawable and returns its Bitmap, so callers compare images by instance.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    static String titles(RoboMenu menu) {
        StringBuilder titles = new StringBuilder();
        // Every title is followed by '|', including the last, e.g. "More|Home|".
        for (int i = 0; i < menu.size(); i++) titles.append(menu.getItem(i).getTitle()).append('|');
        return titles.toString();
    }

    static void back(WOFL a) {
        // Sends both halves of a Back press, then idles so whatever the press posted has run.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static int[] hits(String... keys) {
        int[] n = new int[keys.length];
        for (int i = 0; i < keys.length; i++) n[i] = station.hits(keys[i]);
        return n;
    }

    static int[] since(int[] was, String... keys) {
        int[] n = hits(keys);
        // Per-key difference from the snapshot, e.g. 4 before and 5 now gives 1.
        for (int i = 0; i < n.length; i++) n[i] -= was[i];
        return n;
    }

    static boolean loading() {
        return ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    static AlertDialog networkDialog(AlertDialog old) {
        idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is excluded because it is an AlertDialog too and would pass for the
            // error dialog; old is excluded so that a retry must produce a new one.
            return d != null && d != old && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** Waits for the menu page of path at that depth of the stack, its icons loaded. */
    static void waitMenu(String path, int depth) throws Exception {
        // All three must hold at once: the menu screen, the expected stack depth, and a current
        // page whose link is the full station URL of path.
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.menupage && PageManager.getStackSize() == depth
                && stationUrl(path).equals(PageManager.getCurrentPage().pageData.get("link")));
        quiet();
    }
}
