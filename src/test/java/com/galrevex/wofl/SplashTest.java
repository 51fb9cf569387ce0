package com.galrevex.wofl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void startShowsTheSplashScreen() {
        WOFL activity = Robolectric.buildActivity(WOFL.class).setup().get();

        assertEquals(R.layout.stationsplash, ScreenManager.getCurrentScreenId());
        ImageView splash = (ImageView) activity.findViewById(R.id.station_splash_screen);
        assertNotNull(splash.getDrawable());
    }
}
