/*
 * Stand-in for the Google Maps v1 add-on class of the same name, written from the calls in
 * NearbyActivity. The add-on is not served by any registry, so the build compiles this instead.
 */
package com.google.android.maps;

import android.content.Context;

/**
 * The app adds this layer to the map and enables it while the map is in front; the stand-in has
 * no location source, so the layer draws nothing.
 */
public class MyLocationOverlay extends Overlay {
	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		enabled = true;
		return true;
	}

	public void disableMyLocation() {
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}
}
