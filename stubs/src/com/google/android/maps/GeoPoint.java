/*
 * Stand-in for the Google Maps v1 add-on class of the same name, written from the calls in
 * NearbyActivity. The add-on is not served by any registry, so the build compiles this instead.
 */
package com.google.android.maps;

/**
 * A point on the map in microdegrees (degrees times one million).
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
