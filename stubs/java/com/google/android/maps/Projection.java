// Stand-in for the Maps v1 add-on's Projection: screen pixels <-> GeoPoints.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	// Position shown at view pixel (x, y).
	GeoPoint fromPixels(int x, int y);

	// View pixel of a position; fills and returns out (a new Point if null).
	Point toPixels(GeoPoint in, Point out);
}
