// Stand-in for the Maps v1 add-on's MapView: a plain pannable map surface (no tiles)
// with a Web-Mercator projection (256-px tiles) and overlays drawn on top.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Extends View here, whereas the add-on's MapView is a ViewGroup, so no child views can be added
 * to it.
 */
public class MapView extends View {
	private static final int TILE = 256;
	private static final double MAX_LAT = 85.05112878;
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 21;
	private static final int MAP_BG = 0xFFEDEAE2, MAP_GRID = 0xFFD0CCC0;
	private static final int SAT_BG = 0xFF1E2B33, SAT_GRID = 0xFF33444E;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Projection projection = new MercatorProjection();
	private final Paint gridPaint = new Paint();
	private final int touchSlop;

	// Read by the app's worker threads too.
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = MIN_ZOOM;
	private boolean satellite;

	// Touch state
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	// The key is not used: there is no tile service behind this stand-in.
	public MapView(Context context, String apiKey) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	// Latitude (E6) covered by the visible height.
	public int getLatitudeSpan() {
		GeoPoint top = projection.fromPixels(0, 0);
		GeoPoint bottom = projection.fromPixels(0, getHeight());
		return top.getLatitudeE6() - bottom.getLatitudeE6();
	}

	// Satellite mode only darkens the plain background.
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	void setCenter(GeoPoint p) {
		double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, p.getLatitudeE6() / 1E6));
		center = new GeoPoint((int) Math.round(lat * 1E6), p.getLongitudeE6());
		invalidate();
	}

	void setZoom(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
	}

	// A map has no natural size: take all the room offered (fills its parent).
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(fullSize(widthSpec), fullSize(heightSpec));
	}

	private static int fullSize(int spec) {
		return MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? TILE : MeasureSpec.getSize(spec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		canvas.drawColor(satellite ? SAT_BG : MAP_BG);

		// Tile grid, moving with the map.
		gridPaint.setColor(satellite ? SAT_GRID : MAP_GRID);
		double world = worldSize(zoom);
		GeoPoint c = center;
		double left = lonToX(c.getLongitudeE6() / 1E6, world) - w / 2.0;
		double top = latToY(c.getLatitudeE6() / 1E6, world) - h / 2.0;
		for (double x = -mod(left, TILE); x < w; x += TILE) canvas.drawLine((float) x, 0, (float) x, h, gridPaint);
		for (double y = -mod(top, TILE); y < h; y += TILE) canvas.drawLine(0, (float) y, w, (float) y, gridPaint);

		// Overlays; one asking to be drawn again keeps the map redrawing.
		long when = getDrawingTime();
		boolean again = false;
		for (int i = 0; i < overlays.size(); i++) {
			if (overlays.get(i).draw(canvas, this, false, when)) again = true;
		}
		if (again) invalidate();
	}

	// Drag pans; a tap without movement goes to the overlays.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) return super.onTouchEvent(event);
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) dragging = true;
			if (dragging) {
				panBy(lastX - x, lastY - y);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) tap((int) x, (int) y);
			dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return true;
	}

	private void panBy(float dx, float dy) {
		double world = worldSize(zoom);
		GeoPoint c = center;
		double cx = lonToX(c.getLongitudeE6() / 1E6, world) + dx;
		double cy = latToY(c.getLatitudeE6() / 1E6, world) + dy;
		setCenter(new GeoPoint(toE6(yToLat(cy, world)), toE6(xToLon(cx, world))));
	}

	// Topmost overlay first; stops at the first that takes the tap.
	private void tap(int x, int y) {
		GeoPoint p = projection.fromPixels(x, y);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(p, this)) break;
		}
		invalidate();
	}

	// Web Mercator helpers (world pixels at a zoom level).
	private static double worldSize(int zoom) {
		return (double) TILE * (1L << zoom);
	}

	private static double lonToX(double lon, double world) {
		return (lon + 180.0) / 360.0 * world;
	}

	private static double latToY(double lat, double world) {
		double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
	}

	private static double xToLon(double x, double world) {
		return mod(x, world) / world * 360.0 - 180.0;
	}

	private static double yToLat(double y, double world) {
		double n = Math.PI * (1 - 2 * Math.max(0, Math.min(world, y)) / world);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	private static double mod(double v, double m) {
		return ((v % m) + m) % m;
	}

	private static int toE6(double deg) {
		return (int) Math.round(deg * 1E6);
	}

	// Live projection of this view's current centre and zoom.
	private class MercatorProjection implements Projection {
		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize(zoom);
			GeoPoint c = center;
			double wx = lonToX(c.getLongitudeE6() / 1E6, world) + x - getWidth() / 2.0;
			double wy = latToY(c.getLatitudeE6() / 1E6, world) + y - getHeight() / 2.0;
			return new GeoPoint(toE6(yToLat(wy, world)), toE6(xToLon(wx, world)));
		}

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) out = new Point();
			double world = worldSize(zoom);
			GeoPoint c = center;
			double dx = lonToX(in.getLongitudeE6() / 1E6, world) - lonToX(c.getLongitudeE6() / 1E6, world);
			// Nearest copy of the point across the date line.
			if (dx > world / 2) dx -= world;
			if (dx < -world / 2) dx += world;
			double dy = latToY(in.getLatitudeE6() / 1E6, world) - latToY(c.getLatitudeE6() / 1E6, world);
			out.set((int) Math.round(dx + getWidth() / 2.0), (int) Math.round(dy + getHeight() / 2.0));
			return out;
		}
	}
}
