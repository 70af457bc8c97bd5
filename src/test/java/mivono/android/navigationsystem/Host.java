/*
 * A test-side device harness: it starts the example activity under Robolectric and advances the
 * main looper by chosen amounts of time. It also installs and initialises simulated text-to-speech
 * engines. start must run before control or idle are useful. It clears
 * ShadowNavigationSystem.reported, so each start sees only new reports, and keeps the
 * ActivityController in a static field so tests can pause and resume the same activity.
 */
package mivono.android.navigationsystem;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import mivono.android.navigationsystem.example.ExampleActivity;

/** Starts the example host and runs its main looper, as the tests' device. */
public final class Host {
	public static ActivityController<ExampleActivity> controller;

	public static ExampleActivity start() {
		ShadowNavigationSystem.reset();
		// setup takes the activity through create, start, resume and visible, and the 500 ms idle
		// lets delayed start-up work run before a test looks.
		controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		idle(500);
		return controller.get();
	}

	public static NavigationSystem control() {
		return NavigationSystem.getInstance();
	}

	public static void idle(long millis) {
		// Runs every main-looper task due within the next millis of simulated time; nothing posted
		// runs until this is called.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Hears nothing unless a test overrides what it listens for. */
	public static class MapListener implements NavmiiControl.MapControlEventListener {
		public void onZoomChanged(float zoom) {}
		public void onRotationChanged(float rotation) {}
		public void onPositionChanged(NavmiiControl.MapCoord pos) {}
		public void onMapCenterChanged(NavmiiControl.MapCoord pos) {}
		public boolean onLongPressOnMap(Point p) { return false; }
		public boolean onDoubleTapOnMap(Point p) { return false; }
		public boolean onSingleTapOnMap(Point p) { return false; }
	}

	/** A TTS engine installed on the device and chosen as the default one. */
	static void installTtsEngine(String packageName) {
		// Registers a package, a service in it that answers the TTS service intent in the default
		// category, and the secure setting that names it as default synthesiser.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo engine = new PackageInfo();
		engine.packageName = packageName;
		pm.installPackage(engine);
		ComponentName service = new ComponentName(packageName, packageName + ".Service");
		pm.addServiceIfNotPresent(service);
		IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForService(service, filter);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, packageName);
	}

	/** The control's TTS engine reports its init. */
	static TextToSpeech initTts(int status) {
		// Takes the most recently created TextToSpeech and calls its init listener with the given
		// status, standing in for the engine finishing start-up.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(status);
		return tts;
	}
}
