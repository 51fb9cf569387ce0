// Stand-in for the Maps v1 add-on's ItemizedOverlay: draws a marker at each item.
package com.google.android.maps;

import java.util.ArrayList;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	// Fetches the items from the subclass.
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) items.add(createItem(i));
	}

	// Gives the marker bounds centred on (0, 0).
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// A shadow pass draws nothing here, and every item gets the default marker. The add-on's
		// ItemizedOverlay draws marker shadows and uses an item's own marker when one is set.
		if (shadow || defaultMarker == null) return;
		Rect b = defaultMarker.getBounds();
		if (b.isEmpty()) boundCenter(defaultMarker);
		Projection projection = mapView.getProjection();
		Point pt = new Point();
		for (Item item : items) {
			if (item == null || item.getPoint() == null) continue;
			projection.toPixels(item.getPoint(), pt);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
