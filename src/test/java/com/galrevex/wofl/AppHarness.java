/*
 * Base class for the Robolectric tests. It starts the station server once, on the port of the
 * configured bootstrap URL, resets the app's static state before each test, and offers launch
 * helpers and waits. There are two kinds of wait. idleUntil spins the main looper until a
 * condition holds. quiet watches the NetworkHandler worker thread through reflection until it has
 * sat idle, with nothing pending, for three polls in a row. Tests must let the worker go quiet
 * before asserting on screens that its broadcasts would refresh.
 */
package com.galrevex.wofl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.windows.PageManager;
import com.galrevex.common.windows.SelectProviderPage;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stationstub.StationServer;

/** Shared host's part for the tests: the station server stand-in, the device's location, a clean start. */
public abstract class AppHarness {
    /**
     * Started on the first test and reused by all later ones.
     */
    static StationServer station;
    static HttpServer small;

    ActivityController<WOFL> controller;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The station URL that strings.xml names, e.g. the bootstrap of the default station. */
    static String stationUrl(String path) {
        URI u = URI.create(app().getString(R.string.news_provider_bootstrap_url));
        return "http://" + u.getHost() + ":" + u.getPort() + path;
    }

    @Before
    public void startStationAndReset() throws Exception {
        if (station == null) {
            // Listens on the port named in the bootstrap URL, so the app's unchanged URLs reach
            // it.
            station = StationServer.start(URI.create(app().getString(R.string.news_provider_bootstrap_url)).getPort());
        }
        if (System.getProperty("wofl.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        settle();
        // Statics that outlive an activity are reset, so each test starts like a cold launch.
        WOFL.stoppedTime = 0;
        WOFL.freshLaunch = true;
        PageManager.clearPageStack();
        ScreenManager.startScreen = -1;
        SelectProviderPage.provider_cities = new String[0];
        SelectProviderPage.searchCityString = "";
    }

    /** The worker's icon loops must not outlive the test that started them. */
    @After
    public void settleAfterTest() throws Exception {
        settle();
    }

    /** Drops what the last test left queued and waits until the worker thread is idle. */
    static void settle() throws Exception {
        NetworkHandler.getInstance().makeRequest(-1, (String) null);
        quiet();
    }

    /** Waits until the network worker is back in its idle sleep with nothing pending, its broadcasts landed. */
    static void quiet() throws Exception {
        NetworkHandler handler = NetworkHandler.getInstance();
        Field pending = NetworkHandler.class.getDeclaredField("mRequestID");
        Field worker = NetworkHandler.class.getDeclaredField("mThread");
        pending.setAccessible(true);
        worker.setAccessible(true);
        // Counts consecutive idle polls; any busy poll resets it to zero.
        int quiet = 0;
        long end = System.currentTimeMillis() + 20000;
        // Three idle polls about 60 ms apart are required, so a worker caught between two requests
        // isn't mistaken for idle. After 20 seconds the loop returns without failing.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(60);
            idle();
            // The outermost frame must be the worker's loop at the idle sleep line, with a
            // java.lang.Thread frame (the sleep) directly above it. Any other stack means a
            // request is running.
            StackTraceElement[] stack = ((Thread) worker.get(handler)).getStackTrace();
            // idle: the loop's own sleep(100) at its end, nothing of the app's above it
            boolean sleeping = stack.length > 1 && stack[stack.length - 2].getClassName().equals("java.lang.Thread")
                    && stack[stack.length - 1].getLineNumber() == idleSleepLine();
            quiet = sleeping && pending.getInt(handler) == -1 ? quiet + 1 : 0;
        }
    }

    /** The line of the worker loop's closing sleep(100) in NetworkHandler. */
    static int idleSleepLine() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/main/java/com/galrevex/common/network/NetworkHandler.java"));
        // indexOf is zero-based, so +1 gives the file's line number. If the exact tab-indented
        // text is missing the result is 0, nothing matches, and quiet always runs to its deadline.
        // The path is relative to the working directory, so tests must run from the project root.
        return lines.indexOf("\t\t\t\ttry { Thread.sleep(100); }") + 1;
    }

    /** The device knows where it is (the host's part). */
    static void setLocation(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
    }

    /** Starts WOFL; a non-null bootstrap is saved first as the app saves a chosen provider. */
    WOFL launch(String savedBootstrap) {
        controller = Robolectric.buildActivity(WOFL.class);
        if (savedBootstrap != null) {
            // The bootstrap is saved before setup, so the activity's first create already finds
            // it.
            SelectProviderPage.setActivity(controller.get());
            SelectProviderPage.setBootstrapUrl(savedBootstrap);
        }
        return controller.setup().get();
    }

    /** Starts WOFL in Springfield with the default station saved and waits for its home menu and its icons. */
    WOFL launchToMenu() {
        setLocation(39.80, -89.64);
        WOFL activity = launch(stationUrl("/bootstrap?station=wofl"));
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.menupage && PageManager.getCurrentPage() != null);
        try {
            // quiet declares checked exceptions and launchToMenu does not, so failures are
            // rethrown unchecked.
            quiet();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Fails the test after 20 seconds. Each pass idles the main looper and sleeps 10 ms so
            // background threads can progress.
            if (System.currentTimeMillis() > end) fail("timed out waiting for the app");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Queues a request the way the app does and returns the first broadcast that answers it. */
    static String request(int id, String url) {
        final String[] answer = new String[1];
        IntentFilter filter = new IntentFilter("NETWORK_REQUEST_COMPLETE");
        filter.addAction("NETWORK_REQUEST_ERROR");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Only the first broadcast counts; later ones, complete or error, are ignored.
                if (answer[0] == null) answer[0] = intent.getAction();
            }
        };
        // Registered before the request is made, so an immediate answer is not missed.
        app().registerReceiver(receiver, filter);
        NetworkHandler.getInstance().setContext(app());
        NetworkHandler.getInstance().makeRequest(id, url);
        idleUntil(() -> answer[0] != null);
        app().unregisterReceiver(receiver);
        return answer[0];
    }

    /** A small in-test server for answers the station stand-in doesn't give; returns the URL of path. */
    static String serve(String path, int code, String body) throws Exception {
        if (small == null) {
            small = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            small.start();
        }
        try {
            // Removing the old context first lets a path be served again with a new answer;
            // removeContext throws for an unknown path.
            small.removeContext(path);
        } catch (IllegalArgumentException none) {
            // first use of this path
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        small.createContext(path, x -> {
            // A length of -1 tells the server there is no body, as an empty answer needs.
            x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        return "http://127.0.0.1:" + small.getAddress().getPort() + path;
    }
}
