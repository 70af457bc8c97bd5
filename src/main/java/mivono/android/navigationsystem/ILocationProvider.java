/*
 * Location source that handlers register with; it starts and stops updates, reports whether they
 * run, checks location settings and can be destroyed.
 */
package mivono.android.navigationsystem;

public interface ILocationProvider {

	void registerLocationHandler(ILocationHandler locationHandler);
	void unregisterLocationHandler(ILocationHandler locationHandler);
	
	void destroy();
	void startLocationUpdates(boolean checkSettings);
	void stopLocationUpdates();
	boolean areLocationUpdatesStarted();
	void checkLocationSettings();
}
