/*
 * Receives location fixes, raw NMEA sentences and provider enabled, disabled or failed
 * notifications from a location provider.
 */
package mivono.android.navigationsystem;

import android.location.Location;

public interface ILocationHandler {

	void onLocationUpdated(Location location);
	void onNmeaReceived(long timestamp, String nmea);
	void onLocationProviderEnabled();
	void onLocationProviderDisabled();
	void onLocationProviderFailed();
}
