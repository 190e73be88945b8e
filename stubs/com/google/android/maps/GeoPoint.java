package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on's GeoPoint, which no registry serves. It is only used as a
 * list element type here; none of its members is called.
 */
public class GeoPoint {
}
