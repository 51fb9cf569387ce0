/*
 * Drives the news-provider choice of the WOFL activity under Robolectric and checks both the
 * screens shown and the requests counted by the station server. The tests read shared static state
 * on ScreenManager, SelectProviderPage, HomePage and Globals, so each one waits with idleUntil for
 * a screen id and its data before asserting. restart stands in for a second start: it tears the
 * activity down, clears WOFL.stoppedTime and launches again. prompt waits for a fresh
 * location-changed dialog. row and click find a list row by its text and tap it.
 */
package com.galrevex.wofl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevex.common.Globals;
import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.windows.HomePage;
import com.galrevex.common.windows.SelectProviderPage;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choose a news provider (city search, station list, saved bootstrap, menu item, location-changed prompt). */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest extends AppHarness {

    @Test
    public void typeCityPickStationThenTheNextStartGoesStraightToIt() throws Exception {
        setLocation(39.80, -89.64);
        // launch(null) gives no saved bootstrap URL, so the app lands on the city search page that
        // the next wait expects.
        WOFL activity = launch(null);
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.selectprovidercitypage);

        // Four letters are enough to start a lookup. The next test shows that three are not.
        type(activity, "spri");
        View city = row(activity, R.id.citylist, R.id.city_state, "Springfield, MO");
        // The zip code shown in the row is what the station request uses next, as
        // /market?zipcode=65806.
        assertEquals("65806", ((TextView) city.findViewById(R.id.zipcode)).getText().toString());
        click(activity, R.id.citylist, city);

        // The wait also covers every station's icon, so the row's bitmap checked below has already
        // been loaded.
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.selectproviderstationpage
                && SelectProviderPage.provider_stations.stream().allMatch(s -> s.get("icon") != null));
        idle();
        assertEquals(1, station.hits("/market?zipcode=65806"));
        View first = row(activity, R.id.station_list, R.id.text_station, "KZMF 3");
        assertEquals("Springfield, MO", ((TextView) first.findViewById(R.id.text_location)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.icon)).getDrawable()).getBitmap());
        click(activity, R.id.station_list, first);

        // A non-null HomePage.link marks that the chosen station's bootstrap has been processed
        // and the menu is ready.
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.menupage && HomePage.link != null);
        assertEquals("KZMF 3", HomePage.affl_info.get("affl_name"));

        // The market count is taken before the restart. If it is unchanged afterwards, the second
        // start went straight to the saved station without searching again.
        int markets = station.hits("/market");
        restart();
        // The count of two is one bootstrap from the pick plus one from the restart.
        idleUntil(() -> station.hits("/bootstrap?station=kzmf") == 2 && ScreenManager.getCurrentScreenId() == R.layout.menupage);
        assertEquals(stationUrl("/bootstrap?station=kzmf"), Globals.news_provider_bootstrap_url);
        assertEquals(markets, station.hits("/market"));
    }

    @Test
    public void searchNeedsFourLettersAndAnEmptyAnswerKeepsTheHint() {
        WOFL activity = launch(null);
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.selectprovidercitypage);
        TextView hint = (TextView) activity.findViewById(R.id.hintview);
        assertEquals(activity.getString(R.string.MNP_Help_Text), hint.getText().toString());

        // Three letters keep the hint visible. The single /lookup hit asserted below shows that
        // "spr" sent no request.
        type(activity, "spr");
        assertEquals(View.VISIBLE, hint.getVisibility());
        type(activity, "zzzz");
        // The hint is hidden at once while the lookup runs, before any answer arrives.
        assertEquals(View.GONE, hint.getVisibility());
        // The page is rebuilt after the answer, so the wait ends only when a new hintview instance
        // has replaced the one held here.
        idleUntil(() -> station.hits("/lookup?entry=zzzz") == 1 && activity.findViewById(R.id.hintview) != hint);

        assertEquals(1, station.hits("/lookup"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hintview).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.citylist)).getCount());
        assertEquals("zzzz", ((EditText) activity.findViewById(R.id.search_edittext)).getText().toString());
    }

    @Test
    public void citySearchWithTheServerUnreachableShowsTheNetworkError() throws Exception {
        String lookup = NetworkHandler.Lookup_URL;
        // Binding port 0 picks a free port, and closing it at once leaves a port with nothing
        // listening, so the connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        NetworkHandler.Lookup_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/lookup";
        // The search text goes through this static, because the request is passed an empty string.
        SelectProviderPage.searchCityString = "spri";
        try {
            assertEquals("NETWORK_REQUEST_ERROR", request(NetworkHandler.GET_CITIES, ""));
        } finally {
            // Lookup_URL is static, so restoring it in finally keeps later tests on the real
            // lookup server even when the assertion fails.
            NetworkHandler.Lookup_URL = lookup;
        }
    }

    @Test
    public void compassAsksByTheCurrentLocationOrShowsTheGpsError() {
        WOFL activity = launch(null);
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.selectprovidercitypage);

        // No location has been set in this test yet, so the compass shows the GPS error view
        // instead of sending a request.
        activity.findViewById(R.id.compass_button).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gps_error).getVisibility());

        setLocation(41.8858, -87.6181);
        activity.findViewById(R.id.compass_button).performClick();
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.selectproviderstationpage);
        // Once a location is known, the market request carries it as lat and lng.
        assertEquals(1, station.hits("/market?lat=41.8858&lng=-87.6181"));
        assertEquals("WJQT 5", SelectProviderPage.provider_stations.get(0).get("affl_name"));
    }

    @Test
    public void marketAnswerKeepsTheFirstTwentyStations() throws Exception {
        StringBuilder items = new StringBuilder();
        // Builds 25 items, S0 to S24, with links l0 to l24, comma-separated after the first.
        for (int i = 0; i < 25; i++) {
            items.append(i == 0 ? "" : ",").append("{\"link\":\"l").append(i).append("\",\"affl_name\":\"S").append(i).append("\"}");
        }
        assertEquals("NETWORK_REQUEST_COMPLETE", request(13, serve("/market25", 200, "{\"items\":[" + items + "]}")));
        assertEquals(20, SelectProviderPage.provider_stations.size());
        // Only S0 to S19 are kept, so index 19 is S19 and S20 to S24 are dropped.
        assertEquals("S19", SelectProviderPage.provider_stations.get(19).get("affl_name"));
    }

    @Test
    public void locationChangedPromptYesListsNearbyStationsNoLoadsTheSavedOne() throws Exception {
        setLocation(41.8858, -87.6181);
        // The first start has a saved wjqt bootstrap and a Chicago location, which the app records
        // as the last location.
        launch(stationUrl("/bootstrap?station=wjqt"));
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.menupage && HomePage.link != null);

        setLocation(39.80, -89.64);   // a start far south-west of the last one
        restart();
        // Passing null accepts the first dialog that shows up.
        AlertDialog prompt = prompt(null);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.selectproviderstationpage);
        // Yes asks for stations by the new coordinates. The double 39.80 prints as 39.8 in the
        // query.
        assertEquals(1, station.hits("/market?lat=39.8&lng=-89.64"));
        assertEquals("WOFL 7 News", SelectProviderPage.provider_stations.get(0).get("affl_name"));

        setLocation(41.8858, -87.6181);   // and back north-east
        restart();
        // Passing the earlier dialog makes prompt wait for the new one rather than return the
        // stale one.
        prompt(prompt).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No reloads the saved wjqt bootstrap, so its hit count goes from one to two.
        idleUntil(() -> station.hits("/bootstrap?station=wjqt") == 2 && ScreenManager.getCurrentScreenId() == R.layout.menupage);
    }

    @Test
    public void selectNewsProviderMenuItemOpensTheCitySearch() {
        WOFL activity = launchToMenu();
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // The select-provider item sits in the submenu of MENU_ITEM_MORE, not at the top level.
        MenuItem item = menu.findItem(ScreenManager.MENU_ITEM_MORE).getSubMenu().findItem(ScreenManager.MENU_ITEM_SELECT_PROVIDER);
        assertEquals("Select News Provider", item.getTitle().toString());

        activity.onOptionsItemSelected(item);
        // The switch to the city page happens during the call, with no idling needed.
        assertEquals(R.layout.selectprovidercitypage, ScreenManager.getCurrentScreenId());
        type(activity, "peor");
        assertNotNull(row(activity, R.id.citylist, R.id.city_state, "Peoria, IL"));
    }

    /** A second start: the first activity goes away and comes back after WOFL's stopped threshold. */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        // Clearing stoppedTime makes the new start count as past the stopped threshold, so it runs
        // the full start path again.
        WOFL.stoppedTime = 0;
        settle();
        // No URL is passed, so the bootstrap URL saved by the earlier run decides what loads.
        launch(null);
    }

    private static AlertDialog prompt(AlertDialog before) {
        // Waits for a dialog that differs from before, so a dialog from an earlier start is never
        // returned twice.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message check makes sure this is the location-changed prompt and not some other
        // alert.
        assertTrue(StartTest.shadowMessage(dialog).contains("location has changed"));
        return dialog;
    }

    private static void type(WOFL activity, String text) {
        ((EditText) activity.findViewById(R.id.search_edittext)).setText(text);
    }

    /** Waits for the row of a list whose text view shows text. */
    private static View row(WOFL activity, int list, int textId, String text) {
        // The lambda can only capture effectively final locals, so the match is returned through a
        // one-element array.
        View[] found = new View[1];
        idleUntil(() -> {
            ListView lv = (ListView) activity.findViewById(list);
            // The list can be null while the screen is still switching. If several rows match, the
            // last one wins.
            for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
                if (text.equals(((TextView) lv.getChildAt(i).findViewById(textId)).getText().toString())) found[0] = lv.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(WOFL activity, int list, View row) {
        ListView lv = (ListView) activity.findViewById(list);
        int position = lv.getPositionForView(row);
        // Clicks with the row's real position and id, as a tap would, so the list's item-click
        // listener gets the same arguments.
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
    }
}
