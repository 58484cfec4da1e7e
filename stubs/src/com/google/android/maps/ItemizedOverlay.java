/*
 * Stand-in for the Google Maps v1 add-on class of the same name, written from the calls in
 * NearbyActivity and NearbyItemizedOverlay. The add-on is not served by any registry, so the
 * build compiles this instead.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of items, each drawn as a marker at its point. A tap on a marker calls onTap with the
 * item's index.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so the bottom centre of the drawable is at (0,0), and returns it.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads size() and createItem() once; items added later show only after the next call.
	 */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Draws each item's marker with the canvas moved to the item's pixel, so the marker's bounds
	 * decide where it sits around the point. Nothing is drawn in the shadow pass.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point p = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Hit test against the marker bounds around each item's pixel, the last drawn item first.
	 */
	@Override
	boolean tapAt(int x, int y, MapView mapView) {
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			mapView.getProjection().toPixels(item.getPoint(), p);
			Rect bounds = markerOf(item).getBounds();
			if (bounds.contains(x - p.x, y - p.y))
				return onTap(i);
		}
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}
}
