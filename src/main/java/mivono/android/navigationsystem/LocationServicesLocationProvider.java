/*
 * Wraps the fused location provider of Google Play services so navigation code gets positions
 * through ILocationHandler callbacks. startLocationUpdates can first run an asynchronous settings
 * check, which may open the system resolution dialog on the NavigationSystem activity; the
 * dialog's outcome comes back through handleActivityResult, and most outcomes then call
 * startLocationUpdates(false). The start and stop requests are asynchronous too, and their results
 * become onEnabled, onDisabled or onFailed, which set the started flag and notify each registered
 * handler. Starting cancels a pending stop and stopping cancels a pending start.
 */
package mivono.android.navigationsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationServicesLocationProvider implements ILocationProvider,
		LocationListener, ActivityEventsListener {
	/**
	 * Builds the request once and reuses it for the settings check and every update request. With
	 * the fastest interval equal to the interval, fixes that other apps' requests produce do not
	 * arrive more often than the requested period.
	 */
	LocationServicesLocationProvider(GoogleApiClient googleApiClient,
			int locationUpdateIntervalInMSec) {
		this.googleApiClient = googleApiClient;

		locationRequest = new LocationRequest()
				.setInterval(locationUpdateIntervalInMSec)
				.setFastestInterval(locationUpdateIntervalInMSec)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		locationSettingsRequest = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest).build();
	}

	// ILocationProvider interface
	public void registerLocationHandler(ILocationHandler handler) {
		// Handlers are kept in a HashSet, so registering one twice keeps a single entry, and
		// notification order is unspecified.
		locationHandlers.add(handler);
	}

	public void unregisterLocationHandler(ILocationHandler handler) {
		locationHandlers.remove(handler);
	}

	public void destroy() {
		stopLocationUpdates();
	}

	public void startLocationUpdates(boolean checkSettings) {
		// A disconnected client cannot take requests, so handlers are told of failure at once
		// instead of waiting for a callback.
		if (!googleApiClient.isConnected()) {
			onFailed();
			return;
		}

		// A stop still in flight is cancelled so its callback cannot report the provider disabled
		// after this start; a cancelled result never counts as success.
		if (stopUpdatesResult != null) {
			stopUpdatesResult.cancel();
			stopUpdatesResult = null;
		}

		// The check calls back into this method with checkSettings false, so control leaves now
		// and the update request is sent later.
		if (checkSettings) {
			checkLocationSettings();
			return;
		}

		if (!hasNonPassiveLocationProviders()) {
			onFailed();
			return;
		}

		startUpdatesResult = LocationServices.FusedLocationApi
				.requestLocationUpdates(googleApiClient, locationRequest, this);

		startUpdatesResult.setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(Status status) {
				Logger.LogI("[GPS] startLocationUpdates got status: "
						+ status.toString());

				// A cancelled status comes from stopLocationUpdates cancelling this request, so it
				// counts as neither success nor failure.
				if (status.isSuccess())
					onEnabled();
				else if (!status.isCanceled())
					onFailed();
			}
		});
	}

	public void stopLocationUpdates() {
		if (startUpdatesResult != null) {
			startUpdatesResult.cancel();
			startUpdatesResult = null;
		}

		// Without a connection nothing is removed, handlers are not notified, and the started flag
		// keeps its value.
		if (!googleApiClient.isConnected())
			return;

		stopUpdatesResult = LocationServices.FusedLocationApi
				.removeLocationUpdates(googleApiClient, this);

		stopUpdatesResult.setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(Status status) {
				Logger.LogI("[GPS] stopLocationUpdates got status: "
						+ status.toString());

				if (status.isSuccess())
					onDisabled();
			}
		});
	}

	public boolean areLocationUpdatesStarted() {
		return locationUpdatesStarted;
	}

	public void checkLocationSettings() {
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
				.checkLocationSettings(googleApiClient, locationSettingsRequest);
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

			@Override
			public void onResult(LocationSettingsResult result) {
				Status status = result.getStatus();
				// Each outcome that needs no dialog falls back to startLocationUpdates(false),
				// which cannot loop back into another check.
				if (status == null) {
					Logger.LogE("[GPS] checkLocationSettings got null status");
					startLocationUpdates(false);
					return;
				}

				int statusCode = status.getStatusCode();
				Logger.LogI("[GPS] checkLocationSettings got result: "
						+ String.valueOf(statusCode));

				switch (statusCode) {
				case LocationSettingsStatusCodes.SUCCESS:
					startLocationUpdates(false);
					break;

				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					try {
						final NavigationSystem navigationSystem = NavigationSystem
								.getInstance();
						if (navigationSystem != null) {
							// The listener is registered before the dialog opens so the activity
							// result reaches handleActivityResult, which unregisters it.
							navigationSystem.registerActivityEventsListener(LocationServicesLocationProvider.this);
							status.startResolutionForResult(
									navigationSystem.getActivity(),
									REQUEST_FIX_LOCATION_SETTINGS);
						} else {
							Logger.LogE("[LocationServicesLocationProvider] checkLocationSettings, navigationSystem is null");
						}
					} catch (IntentSender.SendIntentException e) {
						// When the dialog cannot be launched, the listener is removed again and
						// updates start without the settings fix.
						Logger.LogE("[LocationServicesLocationProvider] Unable to change location settings: SendIntentException");
						NavigationSystem.getInstance().unregisterActivityEventsListener(LocationServicesLocationProvider.this);
						startLocationUpdates(false);
					}
					break;

				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					Logger.LogE("[LocationServicesLocationProvider] Unable to change location settings");
					startLocationUpdates(false);
					break;

				default:
					startLocationUpdates(false);
					break;
				}
			}
		});
	}

	// LocationListener interface
	public void onLocationChanged(Location location) {
		// Null fixes are logged and dropped, so handlers only ever receive non-null locations.
		if (location != null) {
			for (ILocationHandler handler : locationHandlers)
				handler.onLocationUpdated(location);
		} else {
			Logger.LogI("[GPS] Received location is null");
		}
	}

	// ActivityEventsListener interface
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode != REQUEST_FIX_LOCATION_SETTINGS)
			return false;

		final NavigationSystem navigationSystem = NavigationSystem
				.getInstance();
		if (navigationSystem != null) {
			navigationSystem.unregisterActivityEventsListener(this);
		}

		// The check is not repeated: on OK updates start, otherwise they still start if some
		// non-passive provider is enabled.
		switch (resultCode) {
		case Activity.RESULT_OK:
			startLocationUpdates(false);
			break;

		default:
			Logger.LogW("[LocationServicesLocationProvider] User hasn't fixed location settings");
			if (hasNonPassiveLocationProviders())
				startLocationUpdates(false);
			else
				onFailed();
			break;
		}

		return true;
	}

	@Override
	public void handleActivityPaused(Activity activity) {
	}

	@Override
	public void handleActivityResumed(Activity activity) {
	}

	@Override
	public void handleActivityFocusChanged(Activity activity, boolean hasFocus) {
	}

	private boolean hasNonPassiveLocationProviders() {
		final NavigationSystem navigationSystem = NavigationSystem
				.getInstance();
		// A missing singleton or LocationManager gives true, so the caller goes ahead and lets the
		// request report the outcome.
		if (navigationSystem == null) {
			Logger.LogE("[LocationServicesLocationProvider] hasNonPassiveLocationProviders, navigationSystem is null");
			return true;
		}

		LocationManager locationManager = (LocationManager) navigationSystem.getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			Logger.LogE("[LocationServicesLocationProvider] hasNonPassiveLocationProviders, locationManager is null");
			return true;
		}

		List<String> providers = locationManager.getProviders(true);
		// Example: enabled providers [gps, passive] give true, [passive] alone gives false, an
		// empty list gives false.
		return providers.size() > 1 || (providers.size() == 1 && !providers.get(0).equals(LocationManager.PASSIVE_PROVIDER));
	}

	private void onEnabled() {
		this.locationUpdatesStarted = true;

		// The cached fix may be null; when present it follows the enabled notification, so each
		// handler has a position before the first fresh update.
		Location lastKnownLocation = LocationServices.FusedLocationApi
				.getLastLocation(googleApiClient);

		for (ILocationHandler handler : locationHandlers) {
			handler.onLocationProviderEnabled();

			if (lastKnownLocation != null) {
				Logger.LogI("[GPS] Sending last known location to handler");
				handler.onLocationUpdated(lastKnownLocation);
			}
		}
	}

	private void onDisabled() {
		this.locationUpdatesStarted = false;

		for (ILocationHandler handler : locationHandlers)
			handler.onLocationProviderDisabled();
	}

	private void onFailed() {
		this.locationUpdatesStarted = false;

		for (ILocationHandler handler : locationHandlers)
			handler.onLocationProviderFailed();
	}

	private GoogleApiClient googleApiClient;
	private Set<ILocationHandler> locationHandlers = new HashSet<ILocationHandler>();
	private LocationRequest locationRequest;
	private LocationSettingsRequest locationSettingsRequest;
	PendingResult<Status> startUpdatesResult;
	PendingResult<Status> stopUpdatesResult;
	/**
	 * Set only by the outcome callbacks, so it stays false while a start or settings check is
	 * pending.
	 */
	private boolean locationUpdatesStarted = false;
	private static final int REQUEST_FIX_LOCATION_SETTINGS = 600;
}
