package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on's GeoPoint, which no registry serves. AlertLiteObject builds
 * its polygon from these; only the constructor is called.
 */
public class GeoPoint {
	/**
	 * Unlike the Maps add-on's GeoPoint, this stub has no getLatitudeE6 or getLongitudeE6 getters,
	 * so neither value can be read back.
	 */
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
