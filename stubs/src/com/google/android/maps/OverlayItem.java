/*
 * Stand-in for the Google Maps v1 add-on class of the same name, written from the calls in
 * NearbyActivity. The add-on is not served by any registry, so the build compiles this instead.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One item of an ItemizedOverlay: a point with a title and a snippet.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Null means the overlay draws its default marker for this item.
	 */
	public Drawable getMarker(int stateBitset) {
		return null;
	}
}
