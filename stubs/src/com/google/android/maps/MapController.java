/*
 * Stand-in for the Google Maps v1 add-on class of the same name, written from the calls in
 * NearbyActivity. The add-on is not served by any registry, so the build compiles this instead.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView. The stand-in moves at once, without animation.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoomLevel(zoomLevel);
	}
}
