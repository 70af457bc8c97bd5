/*
 * Runs the example activity through Robolectric's lifecycle and checks what the control does at
 * each step. It covers the splash and then the map on start, the device facts reported to the
 * engine, pausing and resuming the pump, passing activity results on, rechecking voices and
 * shutting down on destroy. ShadowNavigationSystem.reported collects the values handed to the
 * engine. listener builds an ActivityEventsListener that logs every call into heard and answers
 * activity results with the given flag.
 */
package mivono.android.navigationsystem.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import mivono.android.navigationsystem.ActivityEventsListener;
import mivono.android.navigationsystem.ApplicationPreferences;
import mivono.android.navigationsystem.Host;
import mivono.android.navigationsystem.MapView;
import mivono.android.navigationsystem.NavigationSystem;
import mivono.android.navigationsystem.ShadowNavigationSystem;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void newProcess() {
		// reported and the other static shadow state outlive a test, so they are cleared before
		// each one.
		ShadowNavigationSystem.reset();
	}

	private ActivityEventsListener listener(final boolean handlesResults) {
		return new ActivityEventsListener() {
			public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
				heard.add("result " + requestCode + " " + handlesResults);
				return handlesResults;
			}
			public void handleActivityPaused(Activity activity) { heard.add("paused"); }
			public void handleActivityResumed(Activity activity) { heard.add("resumed"); }
			public void handleActivityFocusChanged(Activity activity, boolean hasFocus) { heard.add("focus " + hasFocus); }
		};
	}

	@Test
	public void startShowsTheSplashThenTheMapAndReportsTheDevice() {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		// The splash is the content view's second child, above root, and must already show an
		// image before the engine is ready.
		ImageView splash = (ImageView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		assertNotNull(splash.getDrawable());

		// After idling, the MapView sits in root and the splash has been removed from its parent.
		Host.idle(500);

		assertTrue(activity.root.getChildAt(0) instanceof MapView);
		assertNull(splash.getParent());
		assertTrue(activity.controlInitialized);
		assertEquals("started", ShadowNavigationSystem.reported.get("threadModel"));
		assertEquals("mivono.android.navigationsystem", ShadowNavigationSystem.reported.get("bundleId"));
		// The culture is reported as the default locale's language tag.
		assertEquals(java.util.Locale.getDefault().toLanguageTag(), ShadowNavigationSystem.reported.get("culture"));
		for (String fact : new String[] {"dpi", "screen", "deviceId", "deviceName", "osVersion", "appVersion", "fixedOrientation"})
			assertNotNull(fact, ShadowNavigationSystem.reported.get(fact));
		String resources = activity.getFilesDir() + "/resources";
		ApplicationPreferences saved = new ApplicationPreferences(activity);
		saved.load();
		// The saved installation directory is the path that ExampleActivity passed to onCreate.
		assertEquals(resources, saved.applicationInstallationDirectory);
	}

	@Test
	public void lifecycleStopsAndRestartsThePumpAndPassesEventsOn() {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		Host.idle(500);
		ExampleActivity activity = controller.get();
		NavigationSystem control = NavigationSystem.getInstance();
		final List<Float> zooms = new ArrayList<Float>();
		control.SetMapControlEventListener(new Host.MapListener() {
			@Override public void onZoomChanged(float zoom) { zooms.add(zoom); }
		});
		control.registerActivityEventsListener(listener(false));

		// While paused, a zoom change reaches no listener and focus is reported as lost; the zoom
		// event is delivered after resume.
		controller.pause();
		control.SetMapZoom(2);
		Host.idle(100);
		assertTrue(zooms.isEmpty());
		assertEquals(false, ShadowNavigationSystem.reported.get("focus"));

		controller.resume();
		Host.idle(100);
		assertEquals(2f, zooms.get(0), 0);
		assertEquals(true, ShadowNavigationSystem.reported.get("focus"));
		// Each focus change reaches the listener before the matching pause or resume call.
		assertEquals("[focus false, paused, focus true, resumed]", heard.toString());

		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.screenWidthDp = 500;
		config.screenHeightDp = 300;
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(config);
		float density = activity.getResources().getDisplayMetrics().density;
		// The screen is reported in pixels as width x height, each dp value times density and
		// truncated.
		assertEquals((int) (500 * density) + "x" + (int) (300 * density), ShadowNavigationSystem.reported.get("screen"));
		// Landscape is reported as Configuration.ORIENTATION_LANDSCAPE, which is 2.
		assertEquals(2, ShadowNavigationSystem.reported.get("orientation"));
	}

	@Test
	public void activityResultsReachTheTtsHelperAndTheListenersUntilOneHandlesThem() {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		Host.idle(500);
		NavigationSystem control = NavigationSystem.getInstance();
		// Listeners are asked in registration order, and the first one that returns true ends the
		// chain, so the second never hears result 7.
		control.registerActivityEventsListener(listener(true));
		control.registerActivityEventsListener(listener(false));

		activity.onActivityResult(7, Activity.RESULT_OK, null);
		assertEquals("[result 7 true]", heard.toString());

		// The CHECK_TTS_DATA answer goes to the TTS helper alone, which asks the engine for voices.
		activity.onActivityResult(658705, Activity.RESULT_CANCELED, null);
		// Neither listener was called: heard still holds only the earlier result.
		assertEquals(1, heard.size());
		assertEquals(1, ShadowNavigationSystem.reported.get("voicesAsked"));
	}

	@Test
	public void ttsVoicesAreCheckedAgainOnResumeAfterTheSettingsScreen() {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		Host.idle(500);
		NavigationSystem control = NavigationSystem.getInstance();
		// Opening the system TTS settings makes the control check voices again at the next resume.
		control.showSystemTextToSpeechPreferences();

		controller.pause().resume();
		Host.idle(100);
		// With no TTS engine on the device the check ends by asking the engine for voices.
		assertEquals(1, ShadowNavigationSystem.reported.get("voicesAsked"));
	}

	@Test
	public void destroyStopsTheEngineSavesAndShutsTtsDown() {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		Host.idle(500);
		NavigationSystem control = NavigationSystem.getInstance();
		// A changed value shows whether destroy writes the preferences back.
		control.GetApplicationPreferences().applicationPackageLastModificationTime = 42;
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		try {
			controller.pause().stop().destroy();
		} catch (NoSuchMethodError terminateProcessOnThisJdk) {
			// System.runFinalizersOnExit is gone from this JDK; Android has it.
		}
		// These checks also run when destroy ended in the caught error, so everything checked here
		// happens before that point.
		assertEquals("stopped", ShadowNavigationSystem.reported.get("threadModel"));
		ApplicationPreferences saved = new ApplicationPreferences(controller.get());
		saved.load();
		assertEquals(42, saved.applicationPackageLastModificationTime);
		assertTrue(shadowOf(tts).isShutdown());
		assertNull(NavigationSystem.getInstance());
	}
}
