/*
 * Stand-in for GeoPoint of the retired Google Maps add-on, which no registry serves. It holds a
 * position in integer microdegrees, the one member the app calls being its constructor.
 */
package com.google.android.maps;

public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
