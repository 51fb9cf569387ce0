/*
 * Robolectric tests for the story screen. Each test starts at the home menu and opens a story,
 * either by tapping a list row or by sending request 3 to NetworkHandler for a URL from serve. It
 * then drives the options menu and waits on idle loops until the screen id, StoryPage.pageData and
 * the WebView show the result. A new page is detected by the WebView being replaced, and the menu
 * is read through onPrepareOptionsMenu on a fresh RoboMenu. Station hit counts show whether a step
 * fetched from the server.
 */
package com.galrevex.wofl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.network.SMSPostActivity;
import com.galrevex.common.windows.StoryMediaViewer;
import com.galrevex.common.windows.StoryPage;
import com.opp.simpletwitteractivity.SimpleTwitterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Read a story (request 3, Previous / Next / Refresh, Font kept in preferences) and share it. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest extends AppHarness {
    // the home menu's stories, in list order (stubs/server/stationstub/data/stories.txt)
    static final String ONE = "City Council Approves Downtown Bike Lanes", SEVEN = "Storms Possible Later This Week",
            TWO = "High School Robotics Team Heads to State Finals";

    @Test
    public void storyPageWithPreviousNextRefreshAndFontKeptAcrossRestart() throws Exception {
        WOFL activity = launchToMenu();
        tapStory(activity, 1, SEVEN);

        // ShadowWebView records what the page was last given through loadData, so these checks
        // read the HTML the app built for this story.
        String page = shadowOf(webView(activity)).getLastLoadData().data;
        // The time and image URL are read back from pageData rather than fixed here, because the
        // server stamps story times from the clock.
        for (String part : new String[] {SEVEN, "By the Weather Team", "SPRINGFIELD",
                (String) StoryPage.pageData.get("publish_dttime"), "A cold front could bring strong storms",
                (String) StoryPage.pageData.get("media:hires")}) {
            assertTrue(part, page.contains(part));
        }
        assertNotNull(((ImageView) activity.findViewById(R.id.station_logo)).getDrawable());
        assertNotNull(((ImageButton) activity.findViewById(R.id.adbanner_imagebutton)).getDrawable());

        // Previous and Refresh below each fetch story 7 from the server again, so the count ends
        // two higher: for example 3 before, 5 after.
        int seven = station.hits("/story?id=7");
        // Starting at row 1, Next opens the following row's story, TWO. Each step waits through
        // redraw for a new WebView.
        redraw(activity, () -> select(activity, "Next"));
        assertEquals(TWO, StoryPage.pageData.get("title"));
        redraw(activity, () -> select(activity, "Previous"));
        redraw(activity, () -> select(activity, "Refresh"));
        assertEquals(SEVEN, StoryPage.pageData.get("title"));
        assertEquals(seven + 2, station.hits("/story?id=7"));

        select(activity, "Font");
        ShadowAlertDialog font = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The items are in order, so clicking index 2 picks Largest, which the WebView's settings
        // must then use.
        assertEquals("[Normal, Larger, Largest]", java.util.Arrays.toString(font.getItems()));
        redraw(activity, () -> font.clickOnItem(2));
        assertEquals(WebSettings.TextSize.LARGEST, webView(activity).getSettings().getTextSize());

        // The activity is torn down and the static text size is reset. After the relaunch, LARGEST
        // can then only come from what was kept, not from the field left set in this process.
        controller.pause().stop().destroy();
        StoryPage.webviewTextSize = WebSettings.TextSize.NORMAL;
        startStationAndReset();
        WOFL again = launchToMenu();
        tapStory(again, 0, ONE);
        assertEquals(WebSettings.TextSize.LARGEST, webView(again).getSettings().getTextSize());
    }

    @Test
    public void shareItemsStartEmailFacebookTwitterAndSms() throws Exception {
        // With telephony reported the share menu offers SMS; the test further down checks that SMS
        // is absent without it.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        WOFL activity = launchToMenu();
        tapStory(activity, 0, ONE);
        // Twitter and SMS both get this status: the prefix, the title and the share link, joined
        // by single spaces.
        String link = stationUrl("/share?story=1"), status = "From WOFL News: " + ONE + " " + link;

        select(activity, "Email");
        // Email starts a chooser, so the send intent is the one wrapped in its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("WOFL News: " + ONE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(ONE + "\n" + link, mail.getStringExtra(Intent.EXTRA_TEXT));

        select(activity, "Facebook");
        Intent fb = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        // The Facebook URL carries the configured app_id and the share link as href, read back as
        // query parameters.
        assertEquals("unset-facebook-app-id", fb.getData().getQueryParameter("app_id"));
        assertEquals(link, fb.getData().getQueryParameter("href"));

        select(activity, "Twitter");
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleTwitterActivity.class.getName(), tweet.getComponent().getClassName());
        assertEquals(status, tweet.getStringExtra("twitter_status"));

        select(activity, "SMS");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMSPostActivity.class.getName(), sms.getComponent().getClassName());
        // The SMS form is run as its own activity built from the started intent. Its views are
        // read by position: the number field, the message text, then the send button.
        SMSPostActivity post = Robolectric.buildActivity(SMSPostActivity.class, sms).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) post.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(status, ((TextView) form.getChildAt(1)).getText().toString());
        ((EditText) form.getChildAt(0)).setText("5550100");
        int sent = station.hits("/sms");
        form.getChildAt(2).performClick();
        // Sending must reach /sms exactly once and also close the form.
        idleUntil(() -> station.hits("/sms") == sent + 1 && post.isFinishing());
    }

    @Test
    public void storyWithoutTitleOrBodyShowsTheErrorAndStaysOnTheMenu() throws Exception {
        launchToMenu();
        settle(); // the menu's icons (request 2) are in
        // Neither answer is a full story: the first has no title, and the second has no body and
        // an upper-case title key.
        for (String item : new String[] {"{'body':'B','link':'l'}", "{'TITLE':'T','link':'l'}"}) {
            // Clearing the recorded alerts keeps the previous item's error dialog from ending this
            // wait at once.
            ShadowAlertDialog.reset();
            NetworkHandler.getInstance().makeRequest(3, storyUrl(item));
            // the latest alert is the progress dialog (3) until the error's dialog shows
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Retry"));
            // After the error the menu stays current; the story screen never opens.
            assertEquals(R.layout.menupage, ScreenManager.getCurrentScreenId());
        }
    }

    @Test
    public void previousAndNextAreDisabledAtTheEndsOfTheMenusStories() throws Exception {
        WOFL activity = launchToMenu();
        tapStory(activity, 0, ONE);
        // Row 0 is the first story, so only Previous is off. After two Nexts the last row, TWO,
        // turns Next off.
        assertFalse(item(activity, "Previous").isEnabled());
        assertTrue(item(activity, "Next").isEnabled());

        redraw(activity, () -> select(activity, "Next"));
        redraw(activity, () -> select(activity, "Next"));
        assertEquals(TWO, StoryPage.pageData.get("title"));
        assertTrue(item(activity, "Previous").isEnabled());
        assertFalse(item(activity, "Next").isEnabled());
        // select hands the item to the handler even when it is disabled, so an unchanged count
        // shows the handler itself ignores Next at the end.
        int fetched = station.hits("/story?id=2");
        select(activity, "Next");
        settle();
        assertEquals(fetched, station.hits("/story?id=2"));
    }

    @Test
    public void shareMenuNeedsShareContentAndOffersOnlyEmailWithoutShareLink() throws Exception {
        WOFL activity = launchToMenu();
        tapStory(activity, 0, ONE);
        assertNotNull(item(activity, "Twitter"));
        // FEATURE_TELEPHONY is not set in this test, so there is no SMS item.
        assertNull("no telephony, no SMS", item(activity, "SMS"));

        // share_content 1 with a link but no share_link offers only Email. Its text is the title
        // and the link on two lines, "T\nL".
        showStory(activity, "{'title':'T','body':'B','share_content':'1','link':'L'}");
        assertNotNull(item(activity, "Email"));
        assertNull(item(activity, "Facebook"));
        assertNull(item(activity, "Twitter"));
        select(activity, "Email");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T\nL", mail.getStringExtra(Intent.EXTRA_TEXT));

        // share_content 0 removes the whole Share submenu while Font stays.
        showStory(activity, "{'title':'U','body':'B','share_content':'0','share_link':'S'}");
        assertNull(item(activity, "Share"));
        assertNotNull(item(activity, "Font"));
    }

    @Test
    public void plusTapOnTheStoryImageShowsTheLargerImage() throws Exception {
        WOFL activity = launchToMenu();
        tapStory(activity, 0, ONE);
        WebView page = webView(activity);
        // No object named storypage is exposed to the page's script, so the larger-image link goes
        // through the WebViewClient instead.
        assertNull("no Java object for the story's script", shadowOf(page).getJavascriptInterface("storypage"));
        // The regex keeps only the first href value in the generated page.
        String plus = StoryPage.generatePageContent(8).replaceAll("(?s).*?<a href=\"([^\"]+)\".*", "$1"); // the link of older platforms
        // Returning true means the app handles the link itself, here by starting StoryMediaViewer.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, plus));
        idle();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoryMediaViewer.class.getName(), viewer.getComponent().getClassName());
        Robolectric.buildActivity(StoryMediaViewer.class, viewer).create();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ImageButton image = (ImageButton) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(640, image.getDrawable().getIntrinsicWidth());
    }

    /** Taps the list row at position and waits for the story page showing title. */
    static void tapStory(WOFL activity, int position, String title) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.story_list);
        // Both the adapter count and the laid-out children must reach the row, because
        // performItemClick needs the row's view. getChildAt(position) is that row only while the
        // list is scrolled to the top.
        idleUntil(() -> list.getCount() > position && list.getChildCount() > position);
        settle(); // the menu's icons (request 2) are in
        list.performItemClick(list.getChildAt(position), position, position);
        // Matching the title as well keeps an earlier story page from ending the wait.
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.story && title.equals(StoryPage.pageData.get("title")));
    }

    /** Fetches a story from the small server as a tap does and waits for its page. */
    static void showStory(WOFL activity, String item) throws Exception {
        String url = storyUrl(item);
        redraw(activity, () -> NetworkHandler.getInstance().makeRequest(3, url));
    }

    static String storyUrl(String item) throws Exception {
        // The item becomes the value of an item key, and single quotes turn into double ones. Test
        // literals therefore need no escaping, but their values cannot hold an apostrophe.
        return serve("/s", 200, ("{'item':" + item + "}").replace('\'', '"'));
    }

    /** Does what and waits until the story page is drawn anew (its stats hit is done then too). */
    static void redraw(WOFL activity, Runnable what) {
        WebView before = webView(activity);
        what.run();
        // Only a WebView other than the one held before ends the wait, so a step that redraws into
        // the same WebView never satisfies it.
        idleUntil(() -> webView(activity) != before);
    }

    static WebView webView(WOFL activity) {
        return (WebView) activity.findViewById(R.id.story_webview);
    }

    /** The options menu item (or share submenu item) titled so, as the app prepares it now; null if absent. */
    static MenuItem item(WOFL activity, String title) {
        // A new RoboMenu, filled only by onPrepareOptionsMenu, shows the items and their enabled
        // state as the app offers them at this moment.
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return find(menu, title);
    }

    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            // The search is depth first: an item is checked before its submenu, and the first
            // title match in that order is returned.
            if (title.equals(String.valueOf(m.getTitle()))) return m;
            MenuItem sub = m.hasSubMenu() ? find(m.getSubMenu(), title) : null;
            if (sub != null) return sub;
        }
        return null;
    }

    static void select(WOFL activity, String title) {
        // An absent title passes null to the handler.
        activity.onOptionsItemSelected(item(activity, title));
        idle();
    }
}
