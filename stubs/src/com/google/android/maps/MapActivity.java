/*
 * Stand-in for the Google Maps v1 add-on class of the same name, written from the calls in
 * NearbyActivity. The add-on is not served by any registry, so the build compiles this instead.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * A plain Activity that hosts a MapView. The stand-in needs no map service, so it adds nothing to
 * the activity's life cycle.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
