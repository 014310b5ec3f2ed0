// Stand-in for Google Maps v1 (com.google.android.maps), a device library served by no registry:
// keeps the zoom and centre it is given on its MapView; it fetches and draws nothing.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoomLevel = zoomLevel;
		return zoomLevel;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
	}
}
