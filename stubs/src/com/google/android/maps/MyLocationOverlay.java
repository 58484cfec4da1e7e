/*
 * Stand-in for the Google Maps v1 add-on class of the same name, written from the calls in
 * NearbyActivity. The add-on is not served by any registry, so the build compiles this instead.
 */
package com.google.android.maps;

import android.content.Context;

/**
 * The app only creates this layer and adds it to the map; it never enables location updates, so
 * the layer draws nothing.
 */
public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}
}
