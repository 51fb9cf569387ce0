/*
 * Drives the About, Settings and Report News screens as a user would, then checks the intents,
 * dialogs and saved preferences they produce. Each test starts from launchToMenu, reaches a screen
 * through pick, acts through click, and reads results with mail or dialogMessage. Those helpers
 * consume the activity's next started intent or read the latest dialog. MediaScanner answers the
 * app's call on the media provider, so a camera capture can be checked without a device. Every
 * helper idles the main looper, so posted work finishes before anything is asserted.
 */
package com.galrevex.wofl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.windows.PageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** About, Settings and report news. */
@RunWith(RobolectricTestRunner.class)
public class AboutSettingsReportTest extends AppHarness {

    /**
     * pick waits for the About layout, so a wrong item id times out here rather than failing on
     * the texts.
     */
    @Test
    public void aboutShowsVersionProviderAndSectionsWhoseItemsMailOrOpenTheDialog() {
        WOFL activity = launchToMenu();
        pick(activity, -12, R.layout.aboutpage);

        assertEquals("1.0", text(activity, R.id.about_versionnumber));
        assertEquals("WOFL 7 News", text(activity, R.id.about_currentProviderName));
        // containsAll only requires these labels to appear somewhere, in any order, among every
        // text the page shows.
        assertTrue(texts(activity.findViewById(R.id.aboutpagecontent)).containsAll(List.of("Contact WOFL 7 News", "News Tips", "Send us a news tip",
                "Newsroom", "About This App", "Feedback", "Privacy", "Weather Data")));

        click(activity, R.id.aboutpagecontent, "News Tips");
        Intent mail = mail(activity);
        assertArrayEquals(new String[] {"tips@wofl.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("News tip for WOFL 7 News", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tell us what happened, where and when.\nAdd"));

        click(activity, R.id.aboutpagecontent, "Privacy");
        assertTrue(dialogMessage().startsWith("This app sends your approximate location"));
    }

    @Test
    public void aboutItemWithoutAddressMailsToNobodyAndEachItemGetsItsOwnDialog() throws Exception {
        WOFL activity = launchToMenu();
        // Single quotes keep the JSON readable in Java and are turned into double quotes before it
        // is served. The first item has a subject and a body but no address.
        String about = ("{'sections':[{'label':'S','items':[{'label':'Tip','action_label':'Mail','subject':'Sub','body':'a<br>b'},"
                + "{'label':'One','body':'first'},{'label':'Two','body':'second'}]}]}").replace('\'', '"');
        // Request id 9 with this URL leads to the About screen, which the next line waits for.
        NetworkHandler.getInstance().makeRequest(9, serve("/about9", 200, about));
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.aboutpage);

        click(activity, R.id.aboutpagecontent, "Tip");
        Intent mail = mail(activity);
        // With no address, the extra still holds one element, an empty string, rather than being
        // left out.
        assertArrayEquals(new String[] {""}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The <br> in the body becomes a newline in the mail text.
        assertEquals("a\nb", mail.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.aboutpagecontent, "One");
        assertEquals("first", dialogMessage());
        click(activity, R.id.aboutpagecontent, "Two");
        assertEquals("second", dialogMessage());
    }

    @Test
    public void settingsLockedPortraitAppliesAtOnceAndIsSaved() {
        // Spinner position 1 means portrait here. It must take effect on the live activity and be
        // stored under orientation as 1.
        WOFL activity = lockPortrait(launchToMenu());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(1, activity.getPreferences(0).getInt("orientation", -1));
    }

    @Test
    public void lockedOrientationIsAppliedAndShownAfterARestart() throws Exception {
        lockPortrait(launchToMenu());
        // The activity is destroyed, the worker is settled, and the same statics as in the @Before
        // are reset, so the second launch behaves like a cold start.
        controller.pause().stop().destroy();
        settle();
        WOFL.stoppedTime = 0;
        WOFL.freshLaunch = true;
        PageManager.clearPageStack();
        WOFL second = launchToMenu();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, second.getRequestedOrientation());
        pick(second, -13, R.layout.settingspage);
        assertEquals(1, spinner(second).getSelectedItemPosition());
    }

    @Test
    public void reportPagePhotoIsMailedWithItsFileAndCallNewsroomDials() {
        // Telephony is switched on so the Call Newsroom button can appear.
        // noCallButtonWithoutAPhoneNumber does the same, to show that the missing number alone
        // removes the button.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Registers MediaScanner under the media authority, so the app's call on it is answered
        // and recorded.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        WOFL activity = launchToMenu();
        pick(activity, 111, R.layout.myreportpage);

        assertEquals("Report News", text(activity, R.id.myreportpage_title));
        assertEquals(List.of("Record Video", "Take Photo", "Select a saved Image", "Select a saved Video", "Send Email",
                "Call Newsroom"), texts(activity.findViewById(R.id.myreportpagelayout)));

        click(activity, R.id.myreportpagelayout, "Take Photo");
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told to write to the content URI that MediaScanner returns, while the path
        // passed in is kept in scanned.
        assertEquals(MediaScanner.URI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File photo = new File(MediaScanner.scanned);
        assertTrue(photo.getParentFile().isDirectory());
        assertEquals("WOFL", photo.getParentFile().getName());
        assertTrue(photo.getName(), photo.getName().matches("wofl_\\d+\\.jpg"));

        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent mail = mail(activity);
        assertArrayEquals(new String[] {"tips@wofl.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app().getString(R.string.EmailSubjectLine), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(photo), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        click(activity, R.id.myreportpagelayout, "Call Newsroom");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
    }

    @Test
    public void picksAreMailedWithTheirUriAndCancelledCapturesSendNothing() {
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        WOFL activity = launchToMenu();
        pick(activity, 111, R.layout.myreportpage);
        // Order matters: indices 0 and 1 return a picked URI, and index 2 cancels.
        String[] buttons = {"Select a saved Image", "Record Video", "Take Photo"};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, R.id.myreportpagelayout, buttons[i]);
            Intent asked = shadowOf(activity).getNextStartedActivity();
            Uri picked = Uri.parse("content://media/external/" + i);
            if (i < 2) {
                shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
                assertEquals(picked, mail(activity).getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
                // A cancelled capture must start nothing, not even an empty mail.
                assertNull(buttons[i], shadowOf(activity).getNextStartedActivity());
            }
        }
    }

    @Test
    public void noCallButtonWithoutAPhoneNumber() throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Fetches the bootstrap the station serves for wofl, so only the phone field differs.
        String json = new String(new java.net.URL(stationUrl("/bootstrap?station=wofl")).openStream().readAllBytes(), "UTF-8");
        setLocation(39.80, -89.64);
        // The regex drops the phone key together with its trailing comma, so it only matches when
        // phone is not the last key.
        WOFL activity = launch(serve("/nophone", 200, json.replaceAll("\"phone\"\\s*:\\s*\"[^\"]*\"\\s*,", "")));
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.menupage && PageManager.getCurrentPage() != null);
        pick(activity, 111, R.layout.myreportpage);
        // Telephony is on here too, so the missing Call Newsroom button can only come from the
        // absent number.
        assertEquals(List.of("Record Video", "Take Photo", "Select a saved Image", "Select a saved Video", "Send Email"),
                texts(activity.findViewById(R.id.myreportpagelayout)));
    }

    /** The device's media provider (host's part): scans a camera's file:// output for an old app, gives a content URI. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Returned by every call, whatever the method or argument.
         */
        static final Uri URI = Uri.parse("content://media/external/images/media/1");
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records the argument and answers with the fixed URI under EXTRA_STREAM, for any
            // method name.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, URI);
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Picks an options menu item (under More when not on top), as the user does, and waits for its screen. */
    static void pick(WOFL activity, int id, int screen) {
        RoboMenu menu = new RoboMenu(activity);
        // onPrepareOptionsMenu fills the menu for the current screen, so items are found where the
        // app puts them.
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        // Falls back to the More submenu; an id found in neither place throws a
        // NullPointerException.
        activity.onOptionsItemSelected(item != null ? item : menu.findItem(ScreenManager.MENU_ITEM_MORE).getSubMenu().findItem(id));
        idleUntil(() -> ScreenManager.getCurrentScreenId() == screen);
    }

    static Intent mail(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next mail
        // in order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static WOFL lockPortrait(WOFL activity) {
        pick(activity, -13, R.layout.settingspage);
        // Position 1 is the portrait choice these tests rely on. Idling lets the selection take
        // effect before returning.
        spinner(activity).setSelection(1);
        idle();
        return activity;
    }

    static Spinner spinner(Activity activity) {
        return (Spinner) ((LinearLayout) activity.findViewById(R.id.settingspage_spinner_layout)).getChildAt(0);
    }

    /** Clicks the row or button of the group whose first text is label. */
    static void click(Activity activity, int group, String label) {
        ViewGroup g = (ViewGroup) activity.findViewById(group);
        for (int i = 0; i < g.getChildCount(); i++) {
            // Every child whose first text matches is clicked, not just the first. Each child must
            // hold at least one TextView, or get(0) throws.
            if (texts(g.getChildAt(i)).get(0).equals(label)) g.getChildAt(i).performClick();
        }
        // Idling runs the work the click posted, such as screen changes and started intents.
        idle();
    }

    /** Every text shown in the group, depth first. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
