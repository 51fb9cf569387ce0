// Stand-in for the Maps v1 add-on's MapController: moves and zooms a MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Returns nothing here, while the add-on's setZoom returns the new zoom level.
	 */
	public void setZoom(int zoomLevel) {
		mapView.setZoom(zoomLevel);
	}
}
