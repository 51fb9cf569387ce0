// Stand-in for the Maps v1 add-on's Overlay: a layer drawn over a MapView.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	// Draws the layer; nothing by default.
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	// Draws the layer; returning true asks the map to draw again (animation).
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	// A tap on the map at p; true if the layer took it.
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
