/*
 * Stand-in for the Google Maps v1 add-on class of the same name. The add-on is not served by any
 * registry, so the build compiles this instead. MapView and ItemizedOverlay use it to place pins,
 * children and taps.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and pixels of the MapView.
 */
public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
