/*
 * Robolectric tests of how the control gets positions. Coverage includes the play-services path
 * when the gms package is installed, the LocationManager path otherwise, the GPS-off dialog, the
 * best-fix rule and NMEA forwarding. start sets up packages, activity meta-data and provider
 * states before Host.start, because the control reads them while starting. Fixes are injected
 * through ShadowLocationManager and delivered by idling the looper. Results are read from the map
 * listener, from GetGpsPosition and from ShadowNavigationSystem.reported.
 */
package mivono.android.navigationsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import mivono.android.navigationsystem.NavmiiControl.MapCoord;
import mivono.android.navigationsystem.example.ExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private ExampleActivity host;
	private NavigationSystem control;
	private ShadowLocationManager locationManager;
	private final List<String> positions = new ArrayList<String>();

	private void start(boolean playServices, boolean gpsOn, String metaDataFlag) {
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// An installed gms package is what selects the play-services path in these tests; without
		// it the LocationManager path runs.
		if (playServices) {
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			shadowOf(pm).installPackage(gms);
		}
		if (metaDataFlag != null) {
			ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(new ComponentName(app, ExampleActivity.class));
			info.metaData = new Bundle();
			info.metaData.putBoolean(metaDataFlag, true);
			shadowOf(pm).addOrUpdateActivity(info);
		}
		locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		host = Host.start();
		control = Host.control();
		// Each position the map listener hears is recorded as "lon lat", so order and count can be
		// compared as one string.
		control.SetMapControlEventListener(new Host.MapListener() {
			@Override public void onPositionChanged(MapCoord pos) { positions.add(pos.lon + " " + pos.lat); }
		});
	}

	private static Location fix(String provider, double lon, double lat, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setAccuracy(accuracy);
		location.setTime(time);
		// Elapsed realtime is set from the same milliseconds, so both fix clocks agree when fixes
		// are compared by age.
		location.setElapsedRealtimeNanos(time * 1000000);
		return location;
	}

	private void simulate(Location location) {
		locationManager.simulateLocation(location);
		Host.idle(50);
	}

	@Test
	public void playServicesBringFixesToTheEngineUntilGpsIsDisabled() {
		start(true, true, null);
		control.enableGps();
		Host.idle(100);
		assertEquals("enabled", ShadowNavigationSystem.reported.get("gps"));

		simulate(fix(LocationManager.GPS_PROVIDER, 2, 48, 5, 1000));
		assertEquals(48, control.GetGpsPosition().lat, 0);
		assertEquals("[2.0 48.0]", positions.toString());

		control.disableGps();
		Host.idle(100);
		assertEquals("disabled", ShadowNavigationSystem.reported.get("gps"));
		simulate(fix(LocationManager.GPS_PROVIDER, 3, 49, 5, 2000));
		// After disableGps the new fix at latitude 49 must not reach the engine, so the position
		// stays at 48.
		assertEquals(48, control.GetGpsPosition().lat, 0);
	}

	@Test
	public void playServicesAskForTheLocationSettingsWhenGpsIsOff() {
		start(true, false, null);
		control.enableGps();
		Host.idle(100);
		ShadowActivity.IntentForResult settings = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// With GPS off, enabling opens the location settings for result with request code 600 and
		// reports nothing yet.
		assertEquals(600, settings.requestCode);
		assertNull(ShadowNavigationSystem.reported.get("gps"));

		// Returning from the settings with RESULT_OK is what finally enables location, after which
		// even a network fix is used.
		shadowOf(host).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.idle(100);
		assertEquals("enabled", ShadowNavigationSystem.reported.get("gps"));
		simulate(fix(LocationManager.NETWORK_PROVIDER, 2, 48, 50, 1000));
		assertEquals(2, control.GetGpsPosition().lon, 0);
	}

	@Test
	public void withoutPlayServicesTheLocationManagerTakesOver() {
		start(false, true, null);
		control.enableGps();
		Host.idle(100);
		assertEquals("enabled", ShadowNavigationSystem.reported.get("gps"));

		simulate(fix(LocationManager.GPS_PROVIDER, 2, 48, 5, 100000));
		// A less accurate fix of another provider, not two minutes newer, is not passed on.
		simulate(fix(LocationManager.NETWORK_PROVIDER, 9, 9, 500, 110000));
		simulate(fix(LocationManager.GPS_PROVIDER, 3, 48, 5, 120000));
		assertEquals("[2.0 48.0, 3.0 48.0]", positions.toString());
	}

	@Test
	public void bestFixRuleWeighsAgeAccuracyAndProvider() {
		LocationManagerLocationProvider provider = new LocationManagerLocationProvider(1000, null, false);
		String gps = LocationManager.GPS_PROVIDER, network = LocationManager.NETWORK_PROVIDER;
		Location current = fix(gps, 0, 0, 50, 1000000);
		// Any fix beats having none, and a missing candidate never wins.
		assertTrue(provider.isBetterLocation(current, null));
		assertFalse(provider.isBetterLocation(null, current));
		// Fixes below are judged against a GPS fix with accuracy 50 at 1000000 ms. This network
		// fix is 121 s newer, past two minutes, so it wins despite accuracy 900.
		assertTrue(provider.isBetterLocation(fix(network, 0, 0, 900, 1121000), current));
		// 121 s older loses even with accuracy 1.
		assertFalse(provider.isBetterLocation(fix(gps, 0, 0, 1, 879000), current));
		// Slightly older but more accurate, 10 against 50, wins.
		assertTrue(provider.isBetterLocation(fix(network, 0, 0, 10, 999000), current));
		// One second newer and 150 worse: same provider, within 200 of worse accuracy, so it wins.
		assertTrue(provider.isBetterLocation(fix(gps, 0, 0, 200, 1001000), current));
		// The same numbers from a different provider lose.
		assertFalse(provider.isBetterLocation(fix(network, 0, 0, 200, 1001000), current));
		// 250 worse passes 200 and counts as much less accurate, so it loses even from the same
		// provider.
		assertFalse(provider.isBetterLocation(fix(gps, 0, 0, 300, 1001000), current));
	}

	@Test
	public void gpsDialogButtonsOpenTheSettingsOrStartWithWhatIsThere() {
		start(false, false, null);
		control.enableGps();
		Host.idle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertNull(ShadowNavigationSystem.reported.get("gps"));
		// Without play services and with GPS off a dialog asks first, and its negative button
		// starts with whatever providers are on.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(50);
		assertEquals("enabled", ShadowNavigationSystem.reported.get("gps"));

		// With GPS already off, losing the network provider too reports failure; turning GPS back
		// on enables again.
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Host.idle(50);
		assertEquals("failed", ShadowNavigationSystem.reported.get("gps"));
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Host.idle(50);
		assertEquals("enabled", ShadowNavigationSystem.reported.get("gps"));

		// Losing GPS asks again; Yes opens the location settings.
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.idle(50);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog && again.isShowing());
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(50);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());

		// Back without GPS: asked again. Back with it: enabled, and a later resume changes nothing.
		Host.controller.pause().resume();
		Host.idle(50);
		AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(third != again && third.isShowing());
		third.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(50);
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Host.controller.pause().resume();
		Host.idle(50);
		// The value is removed so the next resume can show whether it reports again; it must not.
		assertEquals("enabled", ShadowNavigationSystem.reported.remove("gps"));
		Host.controller.pause().resume();
		Host.idle(50);
		assertNull(ShadowNavigationSystem.reported.get("gps"));
	}

	@Test
	public void nmeaSentencesReachTheEngineAndLocationsDoNot() {
		start(true, true, "nmeaEnabled");
		// With the nmeaEnabled meta-data flag, enabling twice must still hear each sentence once.
		// Located fixes then go neither to GetGpsPosition nor to the map listener.
		control.enableGps();
		control.enableGps();
		Host.idle(100);
		locationManager.simulateNmeaMessage("$GPGGA,1", 1000);
		simulate(fix(LocationManager.GPS_PROVIDER, 2, 48, 5, 1000));
		assertEquals("[$GPGGA,1]", ShadowNavigationSystem.reported.get("nmea").toString());
		assertNull(control.GetGpsPosition());
		assertTrue(positions.isEmpty());

		// A second start heard each sentence once; after disableGps none is heard.
		control.disableGps();
		locationManager.simulateNmeaMessage("$GPGGA,2", 2000);
		Host.idle(50);
		assertEquals("[$GPGGA,1]", ShadowNavigationSystem.reported.get("nmea").toString());
	}
}
