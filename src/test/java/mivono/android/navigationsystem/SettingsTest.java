/*
 * Checks two things: settings written through one NavmiiSettings object are read back through the
 * next one that NavmiiControl.GetSettings returns, and setting enums clamp out-of-range codes.
 * Every access goes through its own settings() call, so the values must outlive the object they
 * were set on. Host.start runs before each test so that a running control exists behind the
 * settings.
 */
package mivono.android.navigationsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mivono.android.navigationsystem.NavmiiSettings.MapHorizonPosition;
import mivono.android.navigationsystem.NavmiiSettings.SpeedCameraAlertMode;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void start() {
		Host.start();
	}

	/**
	 * Called anew for every setter and getter, so no test holds on to one settings object.
	 */
	private static NavmiiSettings settings() {
		return NavmiiControl.GetSettings();
	}

	@Test
	public void everySettingIsKeptAcrossWrappers() {
		// Defaults before any change: toll roads are not avoided and the speech language is an
		// empty string.
		assertFalse(settings().IsAvoidTollRoads());
		assertEquals("", settings().GetTextToSpeechLanguage());
		settings().SetAvoidTollRoads(true);
		settings().SetAvoidMotorways(true);
		settings().SetTextToSpeechEnabled(true);
		settings().SetTextToSpeechLanguage("fra");
		settings().EnableSpeedCameraBeepSound(true);
		settings().EnableSpeedCameraVoiceWarning(true);
		settings().SetSpeedCameraAlertSound("beep.wav");
		settings().SetSpeedCameraAlertDistance(300f);
		settings().SetSpeedCameraAlertMode(SpeedCameraAlertMode.WhenSpeedingOnly);
		settings().EnableAlertOnSpeeding(true);
		settings().EnableVoiceGuidanceInBackground(true);
		settings().AutozoomAtDirections(true);
		settings().AutozoomOnSpeed(true);
		settings().AutoDayNightEnabled(true);
		settings().LowBrightnesForNightMode(true);
		settings().SetMapHorizonPosition(MapHorizonPosition.Low);
		settings().DrawTrafficOnMap(true);
		settings().UseTrafficInRouting(true);
		settings().SetWalkingMode(true);
		// Vehicle types are bit flags combined into one int with OR.
		settings().SetVehicleType(NavmiiSettings.VehicleType_Taxi | NavmiiSettings.VehicleType_PublicBus);

		NavmiiSettings s = settings();
		assertTrue(s.IsAvoidTollRoads() && s.IsAvoidMotorways() && s.IsTextToSpeechEnabled() && s.IsEnabledSpeedCameraBeepSound()
				&& s.IsEnabledSpeedCameraVoiceWarning() && s.IsEnabledAlertOnSpeeding() && s.IsEnabledVoiceGuidanceInBackground()
				&& s.IsAutozoomAtDirections() && s.IsAutozoomOnSpeed() && s.IsAutoDayNightEnabled() && s.IsLowBrightnesForNightMode()
				&& s.IsDrawTrafficOnMap() && s.IsUseTrafficInRouting() && s.IsWalkingMode());
		assertEquals("fra", s.GetTextToSpeechLanguage());
		assertEquals("beep.wav", s.GetSpeedCameraAlertSound());
		assertEquals(300f, s.GetSpeedCameraAlertDistance(), 0);
		assertEquals(SpeedCameraAlertMode.WhenSpeedingOnly, s.GetSpeedCameraAlertMode());
		assertEquals(MapHorizonPosition.Low, s.GetMapHorizonPosition());
		// GetVehicleType returns the whole combined mask as it was set, not a single flag.
		assertEquals(12, s.GetVehicleType());
	}

	@Test
	public void settingEnumCodesAreClampedToTheEnds() {
		// Codes outside the range clamp to an end. The expectations show that MapHorizonPosition's
		// lowest code is VeryHigh and its highest is VeryLow.
		assertEquals(SpeedCameraAlertMode.Never, SpeedCameraAlertMode.FromInt(-1));
		assertEquals(SpeedCameraAlertMode.Always, SpeedCameraAlertMode.FromInt(3));
		assertEquals(MapHorizonPosition.VeryHigh, MapHorizonPosition.FromInt(-2));
		assertEquals(MapHorizonPosition.VeryLow, MapHorizonPosition.FromInt(9));
		// A code taken from ToInt maps back to the same constant.
		assertEquals(MapHorizonPosition.Medium, MapHorizonPosition.FromInt(MapHorizonPosition.Medium.ToInt()));
	}
}
