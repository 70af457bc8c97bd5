/*
 * Supplies device location from Android's LocationManager to a set of registered
 * ILocationHandlers. startLocationUpdates picks the best fine-accuracy provider and reports
 * enabled along with the best last known fix. It then subscribes one shared listener to that
 * provider and to every other one, and adds an NMEA listener when NMEA is enabled. Live fixes
 * reach handlers only when isBetterLocation prefers them over the stored current fix. When GPS is
 * off, a dialog can send the user to system settings, and the flags userIsEnablingGps and
 * isGpsConfirmationDialogShown, together with the focus callback from NavigationSystem, decide
 * when updates are retried.
 */
package mivono.android.navigationsystem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationManagerLocationProvider implements ILocationProvider, ActivityEventsListener {

	/**
	 * 1000 * 60 * 2 = 120000 ms; fixes further apart in time than this are judged by age alone.
	 */
	private static final int LOCATION_OBSOLETION_INTERVAL = 1000 * 60 * 2;

	/**
	 * Registers for activity events only if a NavigationSystem instance already exists, and
	 * destroy undoes this; without it, focus changes never arrive and the retry after a visit to
	 * settings does not happen.
	 */
	LocationManagerLocationProvider(int locationUpdateIntervalInMSec, NativeStrings nativeStrings, boolean isNmeaEnabled) {
		this.locationUpdateIntervalInMSec = locationUpdateIntervalInMSec;
		this.nativeStrings = nativeStrings;
		this.isNmeaEnabled = isNmeaEnabled;
		NavigationSystem navigationSystem = NavigationSystem.getInstance();
		if (navigationSystem != null) {
			navigationSystem.registerActivityEventsListener(this);
		}
	}

	@Override
	public void registerLocationHandler(ILocationHandler locationHandler) {
		// A HashSet holds the handlers, so a handler registered twice is called once, and
		// callbacks reach handlers in no fixed order.
		locationHandlers.add(locationHandler);
	}

	@Override
	public void unregisterLocationHandler(ILocationHandler locationHandler) {
		locationHandlers.remove(locationHandler);
	}

	@Override
	public void destroy() {
		// Stopping first removes the listeners and tells handlers they are disabled, before the
		// activity-events registration is dropped.
		stopLocationUpdates();

		NavigationSystem navigationSystem = NavigationSystem.getInstance();
		if (navigationSystem != null) {
			navigationSystem.unregisterActivityEventsListener(this);
		}
	}

	@SuppressLint("MissingPermission")
    @Override
	public void startLocationUpdates(boolean checkSettings) {
		NavigationSystem navigationSystem = NavigationSystem.getInstance();
		if (navigationSystem == null) {
			Logger.LogE("[LocationManagerLocationProvider] startLocationUpdates, navigationSystem is null");
			return;
		}

		// The manager is fetched again on each start and kept for the listener callbacks and
		// helpers, which check it for null.
		locationManager = (LocationManager)navigationSystem.getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			onFailed();
			return;
		}

		// Snapshot of the enabled non-passive providers, taken before subscribing, which the
		// enable and disable callbacks then keep up to date.
		updateEnabledNonPassiveLocationProviders();

		// When checkSettings is false, as after the user declines the dialog, updates start
		// without GPS if another provider qualifies.
		if (checkSettings) {
			if (!isGpsEnabled()) {
				askUserToEnableGpsInSystemSettings();
				return;
			}
		}

		String bestGpsProviderName = getBestGpsProviderName();
		// getBestProvider can return null when no enabled provider fits; a passive-only choice
		// also counts as failure.
		if (bestGpsProviderName == null || bestGpsProviderName.equals(LocationManager.PASSIVE_PROVIDER)) {
			onFailed();
		} else {

			Logger.LogI("[GPS] bestProviderName = " + bestGpsProviderName);

			// onEnabled runs before subscribing, so handlers get the last known fix before any
			// live one.
			onEnabled();

			addLocationListeners(bestGpsProviderName, locationUpdateIntervalInMSec);

			// Adding a GpsStatus.NmeaListener is a no-op from API 31, so the OnNmeaMessageListener
			// form is used wherever it exists (API 24 on). Each is made once and kept, so a second
			// start replaces its registration and removeLocationListeners removes it.
			if (isNmeaEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (nmeaMessageListener == null) {
					nmeaMessageListener = new OnNmeaMessageListener() {
						public void onNmeaMessage(String nmeaData, long timestamp) {
							for (ILocationHandler locationHandler : locationHandlers) {
								locationHandler.onNmeaReceived(timestamp, nmeaData);
							}
						}
					};
				}
				locationManager.addNmeaListener(nmeaMessageListener);
			} else if (isNmeaEnabled) {
				if (nmeaListener == null) {
					nmeaListener = new GpsStatus.NmeaListener() {
						public void onNmeaReceived(long timestamp, String nmeaData) {
							Logger.LogI("Nmea data recieved");
							for (ILocationHandler locationHandler : locationHandlers) {
								locationHandler.onNmeaReceived(timestamp, nmeaData);
							}
						}
					};
				}
				locationManager.addNmeaListener(nmeaListener);
				Logger.LogI("NmeaListener added");
			}
		}
	}

	@Override
	public void stopLocationUpdates() {
		// Listeners are removed before handlers are told of the disable, so no fix arrives after
		// that notice.
		removeLocationListeners();
		onDisabled();
	}

	@Override
	public boolean areLocationUpdatesStarted() {
		// True from onEnabled until the next onDisabled or onFailed.
		return locationUpdatesStarted;
	}

	@Override
	public void checkLocationSettings() {
		// When GPS is on, clearing the flag keeps a later focus change from restarting updates.
		if (!isGpsEnabled()) {
			askUserToEnableGpsInSystemSettings();
		} else {
			userIsEnablingGps = false;
		}
	}

	public void askUserToEnableGpsInSystemSettings() {
		// Prevents stacked dialogs. After Yes, userIsEnablingGps stays true until focus returns
		// from the settings, or checkLocationSettings finds GPS on.
		if (isGpsConfirmationDialogShown || userIsEnablingGps) {
			return;
		}

		final NavigationSystem navigationSystem = NavigationSystem.getInstance();
		if (navigationSystem == null) {
			Logger.LogE("[LocationManagerLocationProvider] askUserToEnableGpsInSystemSettings, navigationSystem is null");
			return;
		}

		try {
			// Both flags are set before the dialog is built, and the catch resets them, so a
			// dialog that fails to show does not block later prompts.
			userIsEnablingGps = true;
			isGpsConfirmationDialogShown = true;

			AlertDialog alertDialog = new AlertDialog.Builder(navigationSystem.getActivity()).setTitle("")
			.setMessage(nativeStrings.getNativeString("Android.Warnings.EnableGpsConfirmation"))
			.setPositiveButton(nativeStrings.getNativeString("Yes"), new DialogInterface.OnClickListener() {
				// userIsEnablingGps is set again, as a resume while the dialog showed cleared it, so
				// handleActivityFocusChanged retries once when the user returns from settings.
				public void onClick(DialogInterface dialog, int which) {
					isGpsConfirmationDialogShown = false;
					userIsEnablingGps = true;
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					navigationSystem.getActivity().startActivity(myIntent);
				}
			})
			.setNegativeButton(nativeStrings.getNativeString("No"), new DialogInterface.OnClickListener() {
				// Declining skips the GPS check and starts updates, so a non-GPS provider can
				// still serve.
				public void onClick(DialogInterface dialog, int which) {
					userIsEnablingGps = false;
					isGpsConfirmationDialogShown = false;
					startLocationUpdates(false);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling, such as with back or a tap outside, is handled the same as No.
					userIsEnablingGps = false;
					isGpsConfirmationDialogShown = false;
					startLocationUpdates(false);
				}
			})
			.create();
			alertDialog.show();
		}
		catch (Exception e) {
			userIsEnablingGps = false;
			isGpsConfirmationDialogShown = false;
			Logger.LogE("askUserToEnableGpsInSystemSettings failed", e);
		}
	}

	/**
	 * Define a listener that responds to location updated events
	 */

	private LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {

			Logger.LogI("[GPS] onProviderEnabled: " + provider);
			if (locationManager == null || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
				return;
			}

			// Only a provider appearing after the set emptied reports enabled again. For example,
			// an empty set plus "network" calls onEnabled, and a later "gps" only joins the set.
			if (enabledNonPassiveLocationProviders.isEmpty()) {
				onEnabled();
			}

			enabledNonPassiveLocationProviders.add(provider);
		}

		public void onProviderDisabled(String provider) {

			Logger.LogI("[GPS] onProviderDisabled: " + provider);
			if (locationManager == null || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
				return;
			}

			// Only providers known to be enabled count. Losing GPS prompts the user instead of
			// failing, while losing the last other provider fails unless a prompt or a visit to
			// settings is pending. For example, from {gps, network}, turning network off only
			// leaves {gps}, and turning gps off then shows the prompt.
			boolean providerWasEnabled = enabledNonPassiveLocationProviders.remove(provider);
			if (providerWasEnabled) {
				if (provider.equals(LocationManager.GPS_PROVIDER)) {
					askUserToEnableGpsInSystemSettings();
				}
				else if (enabledNonPassiveLocationProviders.isEmpty() && !isGpsConfirmationDialogShown && !userIsEnablingGps) {
					onFailed();
				}
			}
		}

		public void onLocationChanged(Location location) {
			Logger.LogI("onLocationChanged() called");
			Logger.LogI("location.speed = " + String.valueOf(location.getSpeed()));

			Logger.LogI("LocationListener gets data");
			// currentLocation changes only here; the last known fix sent by onEnabled does not
			// update it, and stopping does not reset it, so after a restart new fixes still
			// compete with the last accepted one.
			if (isBetterLocation(location, currentLocation)) {
				currentLocation = location;
				for (ILocationHandler locationHandler : locationHandlers) {
					locationHandler.onLocationUpdated(location);
				}
			}
		}
	};

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation)
	{
		// Accuracy is in meters, so a newer fix from the same provider is still rejected if it is
		// more than 200 m less accurate.
		final int LOCATION_ACCURACY_TO_USE = 200;

		if (location == null)
		{
			// No new location to evaluate
			return false;
		}

		if (currentBestLocation == null)
		{
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > LOCATION_OBSOLETION_INTERVAL;
		boolean isSignificantlyOlder = timeDelta < -LOCATION_OBSOLETION_INTERVAL;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		if (isSignificantlyNewer)
		{
			return true;
			// If the new location is more than two minutes older, it must be worse
		}
		else if (isSignificantlyOlder)
		{
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = currentBestLocation.hasAccuracy() && ((accuracyDelta > 0) || !location.hasAccuracy());
		boolean isMoreAccurate = location.hasAccuracy() && (accuracyDelta < 0);
		// For example, if the current fix is at 20 m and a newer fix from the same provider is at
		// 150 m, the delta of 130 makes it less accurate but not significantly so, so it is
		// accepted; from a different provider it would be rejected.
		boolean isSignificantlyLessAccurate = currentBestLocation.hasAccuracy() && ((accuracyDelta > LOCATION_ACCURACY_TO_USE) || !location.hasAccuracy());

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate){
			return true;
		}
		else if (isNewer && !isLessAccurate){
			return true;
		}
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider){
			return true;
		}
		return false;
	}

	/**
	 * Checks whether two Providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2)
	{
		// A null provider name matches only another null.
		if (provider1 == null)
		{
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	private String getBestGpsProviderName() {

		if (locationManager == null) {
			Logger.LogI("locationManager == null");
			return "";
		}

		// Asks for fine accuracy with bearing and speed, allowing any cost and high power; the
		// true argument limits the choice to enabled providers.
		Criteria bestProviderCriteria = new Criteria();
		bestProviderCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		bestProviderCriteria.setAltitudeRequired(false);
		bestProviderCriteria.setBearingRequired(true);
		bestProviderCriteria.setCostAllowed(true);
		bestProviderCriteria.setPowerRequirement(Criteria.POWER_HIGH);
		bestProviderCriteria.setSpeedRequired(true);
		return locationManager.getBestProvider(bestProviderCriteria, true);
	}

	private void removeLocationListeners() {
		Logger.LogI("removeLocationListeners() called");
		if (locationManager == null) {
			Logger.LogI("locationManager == null");
			return;
		}

		// A single listener object serves every provider, so one removeUpdates call unsubscribes
		// all of them.
		locationManager.removeUpdates(locationListener);
		if (nmeaMessageListener != null) {
			locationManager.removeNmeaListener(nmeaMessageListener);
		}
		if (nmeaListener != null) {
			locationManager.removeNmeaListener(nmeaListener);
		}
	}

	@SuppressLint("MissingPermission")
    private void addLocationListeners(String bestGpsProviderName, int updateIntervalInMSec) {
		Logger.LogI("addLocationListeners() called");
		if (locationManager == null) {
			Logger.LogI("locationManager == null");
			return;
		}

		// The best provider is subscribed first, then every other provider, enabled or not, with
		// the same interval and zero minimum distance, all feeding the same listener.
		locationManager.requestLocationUpdates(bestGpsProviderName, updateIntervalInMSec, 0, locationListener);

		List<String> providers = locationManager.getProviders(false);
		for (String providerName : providers) {
			Logger.LogI("Provider: " + providerName);
			if (!providerName.equals(bestGpsProviderName)) {
				locationManager.requestLocationUpdates(providerName, updateIntervalInMSec, 0, locationListener);
			}
		}
	}

	private void updateEnabledNonPassiveLocationProviders() {

		// Cleared first so that providers from an earlier start do not stay in the set.
		enabledNonPassiveLocationProviders.clear();

		if (locationManager != null) {
			List<String> enabledProviders = locationManager.getProviders(true);
			enabledNonPassiveLocationProviders.addAll(enabledProviders);
			enabledNonPassiveLocationProviders.remove(LocationManager.PASSIVE_PROVIDER);
		}
	}

	private boolean isGpsEnabled() {
		if (locationManager == null) {
			return false;
		}
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void onEnabled() {
		locationUpdatesStarted = true;
		// Chosen among the enabled providers and sent to each handler right after its enabled
		// callback.
		Location lastKnownLocation = getLastKnownLocation();
		for (ILocationHandler locationHandler : locationHandlers) {
			locationHandler.onLocationProviderEnabled();
			if (lastKnownLocation != null) {
				Logger.LogI("[GPS] Sending last known location to handler");
				locationHandler.onLocationUpdated(lastKnownLocation);
			}
		}
	}

	private void onDisabled() {
		locationUpdatesStarted = false;
		for (ILocationHandler locationHandler : locationHandlers) {
			locationHandler.onLocationProviderDisabled();
		}
	}

	private void onFailed() {
		locationUpdatesStarted = false;
		for (ILocationHandler locationHandler : locationHandlers) {
			locationHandler.onLocationProviderFailed();
		}
	}

	@SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
		if (locationManager == null) {
			Logger.LogE("[LocationManagerLocationProvider] getLastKnownLocation: locationManager == null");
			return null;
		}

		List<String> enabledProviders = locationManager.getProviders(true);
		Location latestKnownLocation = null;
		// A provider with no stored fix yields null, which isBetterLocation rejects; the first
		// non-null fix always wins against the empty starting value.
		for (String provider : enabledProviders) {
			Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
			if (isBetterLocation(lastKnownLocation, latestKnownLocation)) {
				latestKnownLocation = lastKnownLocation;
			}
		}

		return latestKnownLocation;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		// Always returns false
		return false;
	}

	@Override
	public void handleActivityPaused(Activity activity) {}
	@Override
	public void handleActivityResumed(Activity activity) {}

	@Override
	public void handleActivityFocusChanged(Activity activity, boolean isFocused) {
		// Regaining focus after the user went to settings checks GPS again: updates start if it
		// is on, else the user is asked again.
		if (isFocused && userIsEnablingGps) {
			// The flag is cleared before restarting, so if GPS is still off,
			// askUserToEnableGpsInSystemSettings can show the dialog again instead of returning on
			// its own guard.
			userIsEnablingGps = false;
			startLocationUpdates(true);
		}
	}

	private Set<ILocationHandler> locationHandlers = new HashSet<ILocationHandler>();
	private boolean isNmeaEnabled = false;
	private OnNmeaMessageListener nmeaMessageListener;
	private GpsStatus.NmeaListener nmeaListener;
	/**
	 * Set while a GPS prompt or a visit to settings is pending; it blocks further prompts and the
	 * failure report in onProviderDisabled.
	 */
	private boolean userIsEnablingGps = false;
	/**
	 * True only while the confirmation dialog is on screen.
	 */
	private boolean isGpsConfirmationDialogShown = false;
	private LocationManager locationManager;
	/**
	 * Names of enabled providers except passive; rebuilt on each start and kept current by the
	 * listener's enable and disable callbacks.
	 */
	private HashSet<String> enabledNonPassiveLocationProviders = new HashSet<String>();
	/**
	 * Last fix forwarded from the listener, used as the baseline for isBetterLocation.
	 */
	private Location currentLocation;
	private int locationUpdateIntervalInMSec;
	private NativeStrings nativeStrings;

	private boolean locationUpdatesStarted = false;
}
