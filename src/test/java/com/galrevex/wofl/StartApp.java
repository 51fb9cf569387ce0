/*
 * Starts the app once in a 480 by 800 window for a person to look at. It optionally saves a
 * provider bootstrap URL before the activity is set up, waits past the splash plus three more
 * seconds, prints the visible texts and saves a PNG of the screen.
 */
package com.galrevex.wofl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrevex.common.windows.SelectProviderPage;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (run the station stand-in first): `mvn test -Dtest=StartApp`. As the device, it gives a
 * location and keeps the provider chosen on an earlier run (-Dprovider=URL, default the station of strings.xml;
 * -Dprovider= for a first start), waits for the first screen, prints it and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A location is set before setup, so the start path has a location to compare with.
        AppHarness.setLocation(39.80, -89.64);
        ActivityController<WOFL> controller = Robolectric.buildActivity(WOFL.class);
        String provider = System.getProperty("provider", AppHarness.stationUrl("/bootstrap?station=wofl"));
        // An empty property skips saving, so the run behaves as a first start with no provider.
        if (!provider.isEmpty()) {
            // The bootstrap URL is saved before setup() so that the activity's first start already
            // finds it.
            SelectProviderPage.setActivity(controller.get());
            SelectProviderPage.setBootstrapUrl(provider);
        }
        WOFL activity = controller.setup().get();
        AppHarness.idleUntil(() -> ScreenManager.getCurrentScreenId() != R.layout.stationsplash);
        // Three more seconds of idling give the first screen's downloads time to finish before the
        // picture.
        long settle = System.currentTimeMillis() + 3000;
        AppHarness.idleUntil(() -> System.currentTimeMillis() > settle);

        View root = activity.getWindow().getDecorView();
        System.out.println("First screen: " + activity.getResources().getResourceEntryName(ScreenManager.getCurrentScreenId()));
        print(root);
        // The root view is measured and laid out at exactly 480 by 800, because a view drawn
        // without layout has no size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
