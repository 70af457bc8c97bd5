// Stand-in for Google Play services' client (a plain replacement, see README.md): the fused location and settings APIs, done through Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final SettingsApi SettingsApi = new SettingsApi();

	private static LocationManager getLocationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static PendingResult<Status> statusResult(int statusCode) {
		return new PendingResult<Status>(new Status(statusCode), new Status(Status.CANCELED));
	}

	public static final class FusedLocationProviderApi {
		/**
		 * Registers on every enabled provider but the passive one, and relays their fixes.
		 */
		@SuppressWarnings("MissingPermission")
		public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			if (!client.isConnected())
				return statusResult(Status.API_NOT_CONNECTED);

			LocationManager locationManager = getLocationManager(client);
			android.location.LocationListener relay = new android.location.LocationListener() {
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				public void onProviderEnabled(String provider) {}
				public void onProviderDisabled(String provider) {}
			};
			removeRelay(locationManager, listener);
			relays.put(listener, relay);
			// Only providers enabled at this moment get the relay, with just the request's
			// interval, so one enabled later sends nothing until the next request, unlike the
			// fused provider.
			for (String provider : locationManager.getProviders(true)) {
				if (!provider.equals(LocationManager.PASSIVE_PROVIDER))
					locationManager.requestLocationUpdates(provider, request.getInterval(), 0, relay, Looper.getMainLooper());
			}
			return statusResult(Status.SUCCESS);
		}

		public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			removeRelay(getLocationManager(client), listener);
			return statusResult(Status.SUCCESS);
		}

		/**
		 * The newest last-known fix of the enabled providers, or null.
		 */
		@SuppressWarnings("MissingPermission")
		public Location getLastLocation(GoogleApiClient client) {
			LocationManager locationManager = getLocationManager(client);
			Location newest = null;
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime()))
					newest = location;
			}
			return newest;
		}

		private void removeRelay(LocationManager locationManager, LocationListener listener) {
			android.location.LocationListener relay = relays.remove(listener);
			if (relay != null)
				locationManager.removeUpdates(relay);
		}

		private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<LocationListener, android.location.LocationListener>();
	}

	public static final class SettingsApi {
		/**
		 * Success when the GPS provider is enabled, else a resolution through the settings screen.
		 */
		public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
			// The request is not looked at, and SETTINGS_CHANGE_UNAVAILABLE never comes back here,
			// though the real check can return it.
			int statusCode = getLocationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER)
					? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
			return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(statusCode)),
					new LocationSettingsResult(new Status(Status.CANCELED)));
		}
	}
}
