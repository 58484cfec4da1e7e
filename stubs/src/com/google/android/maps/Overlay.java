/*
 * Stand-in for the Google Maps v1 add-on class of the same name, written from the calls in
 * NearbyActivity. The add-on is not served by any registry, so the build compiles this instead.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * A layer drawn over the map. MapView draws its overlays in list order and offers them a tap
 * from the top one down.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called by MapView with the tap's pixel on the map; true means the tap was handled.
	 */
	boolean tapAt(int x, int y, MapView mapView) {
		return false;
	}
}
