// Stand-in for the Maps v1 add-on's MapActivity (the add-on is not available).
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	// Whether a route is shown (subclasses must answer).
	protected abstract boolean isRouteDisplayed();

	// Whether the device location is shown.
	protected boolean isLocationDisplayed() {
		return false;
	}
}
