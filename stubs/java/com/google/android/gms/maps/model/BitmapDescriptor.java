/*
 * Stand-in for Google Maps, a map renderer that needs Google Play services: a marker's look.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
