/*
 * Robolectric tests that drive the example host's navigation control against simulated device
 * services. Covered are volume, orientation, window flags, sensors, battery, proxies, preferences,
 * storage paths, notifications and small helpers. Each test first calls Host.start, which clears
 * ShadowNavigationSystem.reported and launches a fresh activity, and then gets the control
 * singleton. Engine-side effects are checked through the values left in
 * ShadowNavigationSystem.reported, and host-side effects through Robolectric shadows. Asynchronous
 * work only runs when Host.idle advances the main looper, so assertions on callbacks come after an
 * idle.
 */
package mivono.android.navigationsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import mivono.android.navigationsystem.example.ExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	@Test
	public void musicVolumeIsSetReadAndChangesReachTheEngine() {
		Host.start();
		NavigationSystem control = Host.control();
		control.setMusicVolumeLevel(0.5f);
		// 0.5 of 15 steps rounds to 8.
		assertEquals(8 / 15f, control.getMusicVolumeLevel(), 1e-6);

		// The content observer only runs once the looper is idled, and only then does the volume
		// appear under "volume".
		control.getActivity().getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_MUSIC), null);
		Host.idle(50);
		assertEquals(8 / 15f, (Float) ShadowNavigationSystem.reported.get("volume"), 1e-6);
	}

	@Test
	public void windowOrientationStatusBarAndMinimise() {
		ExampleActivity host = Host.start();
		NavigationSystem control = Host.control();
		control.rotateToLandscapeOrientationAndLock();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
		control.rotateToPortraitOrientationAndLock();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
		control.unlockScreenRotation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.getRequestedOrientation());
		// Disabling landscape locks portrait, and enabling it releases the lock to unspecified,
		// not back to landscape.
		control.disableLandscapeOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
		control.enableLandscapeOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.getRequestedOrientation());

		control.hideStatusBar();
		assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		control.showStatusBar();
		assertEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		control.minimizeApplication();
		// minimizeApplication sends the host's task to the back instead of finishing the activity.
		assertTrue(shadowOf(host).isTaskMovedToBack());
	}

	@Test
	public void accelerometerSamplesReachTheEngineWhileEnabled() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor must be registered before Host.start, because the control looks for its
		// accelerometer while starting.
		shadowOf(sensors).addSensor(accelerometer);
		Host.start();
		NavigationSystem control = Host.control();
		assertEquals(true, ShadowNavigationSystem.reported.get("fixedOrientation"));

		control.enableAccelerometer();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 9.8f}).build());
		assertArrayEquals(new float[] {1, 2, 9.8f}, (float[]) ShadowNavigationSystem.reported.get("accelerometer"), 0);

		control.disableAccelerometer();
		// After disableAccelerometer this sample must not reach the engine, so the stored array
		// stays {1, 2, 9.8}.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {5, 5, 5}).build());
		assertArrayEquals(new float[] {1, 2, 9.8f}, (float[]) ShadowNavigationSystem.reported.get("accelerometer"), 0);
	}

	@Test
	public void batteryLevelAndPowerConnection() {
		Host.start();
		NavigationSystem control = Host.control();
		int[] statuses = {BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_DISCHARGING};
		for (int status : statuses) {
			// Each sticky broadcast replaces the last one: charging must read as connected and
			// discharging as not, and level 45 over scale 100 gives 0.45.
			RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
			assertEquals(status == BatteryManager.BATTERY_STATUS_CHARGING, control.getPowerConnectionState());
		}
		assertEquals(0.45f, control.getBatteryLevel(), 1e-6);
	}

	@Test
	public void offlineModeSendsEveryUriToTheLoopbackProxyAndIsReadAtStart() {
		Host.start();
		NavigationSystem control = Host.control();
		URI uri = URI.create("https://maps.example.org/tiles");
		// Before offline mode is on, the default selector gives a direct connection.
		assertEquals(Arrays.asList(Proxy.NO_PROXY), ProxySelector.getDefault().select(uri));
		control.setOfflineModeEnabled(true);
		// With offline mode on, every URI gets an HTTP proxy then a SOCKS proxy, the HTTP one on
		// loopback port 0.
		List<Proxy> proxies = ProxySelector.getDefault().select(uri);
		assertEquals(Proxy.Type.HTTP, proxies.get(0).type());
		assertEquals(Proxy.Type.SOCKS, proxies.get(1).type());
		assertEquals(new InetSocketAddress("127.0.0.1", 0), proxies.get(0).address());

		control.setOfflineModeEnabled(false);
		// Writing the flag straight into the preferences and restarting shows that offline mode is
		// read from storage at start: two proxies means it is on again.
		control.GetApplicationPreferences().putBoolean("isOfflineModeEnabled", true);
		control.GetApplicationPreferences().save();
		Host.start();
		assertEquals(2, ProxySelector.getDefault().select(uri).size());
	}

	@Test
	public void preferencesAreSavedLoadedAndKeepTheResourcesPath() {
		Host.start();
		NavigationSystem control = Host.control();
		control.changeResourcesPath("/data/maps");
		// A second, separately loaded instance proves the path reached storage and is not only
		// held in memory.
		ApplicationPreferences loaded = new ApplicationPreferences(control.getActivity());
		loaded.load();
		assertEquals("/data/maps", loaded.applicationInstallationDirectory);
		assertEquals("/data/maps", control.getResourcesPath());

		// A null directory does not overwrite the stored one.
		loaded.applicationInstallationDirectory = null;
		loaded.applicationPackageLastModificationTime = 7;
		loaded.save();
		ApplicationPreferences again = new ApplicationPreferences(control.getActivity());
		again.load();
		assertEquals("/data/maps", again.applicationInstallationDirectory);
		assertEquals(7, again.applicationPackageLastModificationTime);

		// The underlying SharedPreferences file is written directly to show that getBoolean reads
		// what is stored.
		SharedPreferences raw = control.getActivity().getSharedPreferences("mivono.navigationsystem.preferences", Context.MODE_PRIVATE);
		raw.edit().putString("flag", "yes").commit();
		assertTrue(again.getBoolean("flag", true));
		// putBoolean is held back until save: before it the stored default false is read, after it
		// true.
		again.putBoolean("other", true);
		assertFalse(again.getBoolean("other", false));
		again.save();
		assertTrue(again.getBoolean("other", false));
	}

	private static void mountsLine(StorageInfo info, String method, String line) {
		// Calls a private StorageInfo parser on one text line by reflection, the way a mounts or
		// vold file line would be fed in.
		ReflectionHelpers.callInstanceMethod(info, method, ClassParameter.from(String.class, line));
	}

	@Test
	public void storagePathsAreListedLabelledAndJudgedByThePatterns() {
		ExampleActivity host = Host.start();
		StorageInfo info = new StorageInfo();
		String external = Environment.getExternalStorageDirectory().getAbsolutePath();
		String files = host.getFilesDir().getAbsolutePath();
		assertTrue(Arrays.asList(info.getStoragePaths()).containsAll(Arrays.asList(external, files)));
		assertEquals("Internal storage", info.getLabelForPath(files));
		assertEquals(files, info.getResourcesPath(files));
		// The card path gets the app's external files directory relative to the external storage
		// root. If that directory is E/Android/data/p/files under root E, the result is
		// "/mnt/card/Android/data/p/files".
		assertEquals("/mnt/card/" + host.getExternalFilesDir(null).getAbsolutePath().replaceFirst("^" + external + "/?", ""),
				info.getResourcesPath("/mnt/card"));

		File card = new File(host.getCacheDir(), "extsd");
		File secure = new File(host.getCacheDir(), "sdcard-asec");
		File plain = new File(host.getCacheDir(), "plain");
		card.mkdirs();
		secure.mkdirs();
		plain.mkdirs();
		// A vfat mount from a vold block device is listed, and a path containing "asec" is not,
		// even from a vold device.
		mountsLine(info, "loadMountsEntry", "/dev/block/vold/179:1 " + card + " vfat rw 0 0");
		mountsLine(info, "loadMountsEntry", "/dev/block/vold/179:2 " + secure + " tmpfs rw 0 0");
		// The plain directory appears in three forms here: a fuse mount, a vfat line with only
		// four fields, and an uncommented vold dev_mount line. At least one of them must list it.
		// The commented vold line for the secure path must be ignored.
		mountsLine(info, "loadMountsEntry", "/dev/fuse " + plain + " fuse rw 0 0");
		mountsLine(info, "loadMountsEntry", "/dev/block/vold/179:3 " + plain + " vfat");
		mountsLine(info, "loadVoldEntry", "dev_mount sd " + plain + " auto /devices/platform");
		mountsLine(info, "loadVoldEntry", "# dev_mount sd " + secure + " auto /devices/platform");
		List<String> paths = Arrays.asList(info.getStoragePaths());
		assertTrue(paths.contains(card.getAbsolutePath()));
		assertFalse(paths.contains(secure.getAbsolutePath()));
		assertTrue(paths.contains(plain.getAbsolutePath()));
	}

	@Test
	public void notificationIsDroppedWhileFocusedUnlessForced() throws Exception {
		ExampleActivity host = Host.start();
		NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowViewRootImpl window = Shadow.extract(host.getWindow().getDecorView().getViewRootImpl());
		// Focus is given through the view root so hasWindowFocus is true before the unforced
		// notification is tried.
		window.callWindowFocusChanged(true);
		Host.idle(10);
		assertTrue(host.hasWindowFocus());
		// An unforced notification while the host window has focus posts nothing.
		new SystemNotificationHelper().notify("Traffic", "Jam ahead", false);
		assertEquals(0, shadowOf(notifications).size());

		// Forcing posts it with the given title and text even though the window is focused.
		new SystemNotificationHelper().notify("Traffic", "Jam ahead", true);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Traffic", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Jam ahead", shown.extras.getString(Notification.EXTRA_TEXT));
		// A tap brings the host's activity back.
		shown.contentIntent.send();
		assertEquals(ExampleActivity.class.getName(), shadowOf(host.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void smallCalls() {
		Context app = RuntimeEnvironment.getApplication();
		// Activity meta-data must be in place before Host.start, because the control reads flags
		// such as gpsTrackRecordingEnabled from it while starting.
		ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, ExampleActivity.class));
		info.metaData = new Bundle();
		info.metaData.putBoolean("gpsTrackRecordingEnabled", true);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		Host.start();
		NavigationSystem control = Host.control();
		assertTrue(control.isGpsTrackRecordingEnabled());
		assertFalse(control.isGpsTrackRecordingAlwaysOn());
		// Each call gives a new value, and 36 characters is the hyphenated UUID string form.
		assertNotEquals(control.getRandomUUID(), control.getRandomUUID());
		assertEquals(36, control.getRandomUUID().length());

		// Language, country and variant are taken in order, and the fourth part "x" is not kept.
		Locale locale = NavigationSystem.buildLocale("en-US-POSIX-x");
		assertEquals(Arrays.asList("en", "US", "POSIX"), Arrays.asList(locale.getLanguage(), locale.getCountry(), locale.getVariant()));
		// Each word gets an upper-case first letter, and the double space between words survives.
		assertEquals("New York  Ny", NavigationSystem.toTitleCase("new york  ny"));
		// Only first letters are raised; the inner capital in "mcDonald" is left alone.
		assertEquals("McDonald", NavigationSystem.toTitleCase("mcDonald"));
		// "en" and "eng" count as one language when the countries match, while US and UK differ.
		assertTrue(NavigationSystem.areLocalesEqual(new Locale("en", "US"), new Locale("eng", "US")));
		assertFalse(NavigationSystem.areLocalesEqual(Locale.US, Locale.UK));
	}
}
