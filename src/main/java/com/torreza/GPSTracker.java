package com.torreza;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the device's last known location, from GPS first and then the network. Without a fix or
 * without the location permission there is no location.
 */
public class GPSTracker {
	private final LocationManager locationManager;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean canGetLocation() {
		return getLocation() != null;
	}

	public Location getLocation() {
		try {
			Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null) {
				loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return loc;
		} catch (SecurityException e) {
			return null;
		}
	}
}
