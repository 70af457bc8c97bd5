// Stand-in for Google Play services' client (a plain replacement, see README.md): what a location request asks for.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/**
	 * This setter and setPriority ignore their argument, unlike the real request.
	 */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public long getInterval() {
		return interval;
	}

	private long interval;
}
