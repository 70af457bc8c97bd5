// Stand-in for the C++ navigation engine's settings store (libNavigationSystem), a plain
// replacement under Robolectric (see README.md). NavmiiSettings is a new wrapper on every
// GetSettings(), so the settings live here, one store per process.
package mivono.android.navigationsystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import mivono.android.navigationsystem.NavmiiSettings.VoicePack;

/**
 * Keeps every setting in one static map under a fixed name, so each NavmiiSettings wrapper sees
 * the same values until reset() clears them. A key never set reads as false, an empty string or 0.
 * Setting a voice also passes the name to the current NavigationSystem's setTTSVoice.
 * getVoicePacks builds its packs from the string that ShadowNavigationSystem.askTTSVoicesUpdate
 * last stored.
 */
@Implements(NavmiiSettings.class)
public class ShadowNavmiiSettings {
	private static final Map<String, Object> settings = new HashMap<String, Object>();

	public static void reset() {
		settings.clear();
	}

	static boolean bool(String key) {
		return Boolean.TRUE.equals(settings.get(key));
	}

	static String text(String key) {
		Object value = settings.get(key);
		return value != null ? (String) value : "";
	}

	private static float number(String key) {
		Object value = settings.get(key);
		return value != null ? ((Number) value).floatValue() : 0;
	}

	@Implementation protected void SetAvoidTollRoads(boolean b) { settings.put("AvoidTollRoads", b); }
	@Implementation protected boolean IsAvoidTollRoads() { return bool("AvoidTollRoads"); }
	@Implementation protected void SetAvoidMotorways(boolean b) { settings.put("AvoidMotorways", b); }
	@Implementation protected boolean IsAvoidMotorways() { return bool("AvoidMotorways"); }
	@Implementation protected void SetTextToSpeechEnabled(boolean b) { settings.put("TextToSpeechEnabled", b); }
	@Implementation protected boolean IsTextToSpeechEnabled() { return bool("TextToSpeechEnabled"); }
	@Implementation protected void SetTextToSpeechLanguage(String s) { settings.put("TextToSpeechLanguage", s); }
	@Implementation protected String GetTextToSpeechLanguage() { return text("TextToSpeechLanguage"); }
	@Implementation protected String GetTextToSpeechVoice() { return text("TextToSpeechVoice"); }
	@Implementation protected void EnableSpeedCameraBeepSound(boolean b) { settings.put("SpeedCameraBeepSound", b); }
	@Implementation protected boolean IsEnabledSpeedCameraBeepSound() { return bool("SpeedCameraBeepSound"); }
	@Implementation protected void EnableSpeedCameraVoiceWarning(boolean b) { settings.put("SpeedCameraVoiceWarning", b); }
	@Implementation protected boolean IsEnabledSpeedCameraVoiceWarning() { return bool("SpeedCameraVoiceWarning"); }
	@Implementation protected void SetSpeedCameraAlertSound(String s) { settings.put("SpeedCameraAlertSound", s); }
	@Implementation protected String GetSpeedCameraAlertSound() { return text("SpeedCameraAlertSound"); }
	@Implementation protected void SetSpeedCameraAlertDistance(float f) { settings.put("SpeedCameraAlertDistance", f); }
	@Implementation protected float GetSpeedCameraAlertDistance() { return number("SpeedCameraAlertDistance"); }
	@Implementation protected void speedCameraAlertMode(int i) { settings.put("SpeedCameraAlertMode", i); }
	@Implementation protected int getSpeedCameraAlertMode() { return (int) number("SpeedCameraAlertMode"); }
	@Implementation protected void EnableAlertOnSpeeding(boolean b) { settings.put("AlertOnSpeeding", b); }
	@Implementation protected boolean IsEnabledAlertOnSpeeding() { return bool("AlertOnSpeeding"); }
	@Implementation protected void EnableVoiceGuidanceInBackground(boolean b) { settings.put("VoiceGuidanceInBackground", b); }
	@Implementation protected boolean IsEnabledVoiceGuidanceInBackground() { return bool("VoiceGuidanceInBackground"); }
	@Implementation protected void AutozoomAtDirections(boolean b) { settings.put("AutozoomAtDirections", b); }
	@Implementation protected boolean IsAutozoomAtDirections() { return bool("AutozoomAtDirections"); }
	@Implementation protected void AutozoomOnSpeed(boolean b) { settings.put("AutozoomOnSpeed", b); }
	@Implementation protected boolean IsAutozoomOnSpeed() { return bool("AutozoomOnSpeed"); }
	@Implementation protected void AutoDayNightEnabled(boolean b) { settings.put("AutoDayNight", b); }
	@Implementation protected boolean IsAutoDayNightEnabled() { return bool("AutoDayNight"); }
	@Implementation protected void LowBrightnesForNightMode(boolean b) { settings.put("LowBrightnesForNightMode", b); }
	@Implementation protected boolean IsLowBrightnesForNightMode() { return bool("LowBrightnesForNightMode"); }
	@Implementation protected void mapHorizonPosition(int i) { settings.put("MapHorizonPosition", i); }
	@Implementation protected int getMapHorizonPosition() { return (int) number("MapHorizonPosition"); }
	@Implementation protected void DrawTrafficOnMap(boolean b) { settings.put("DrawTrafficOnMap", b); }
	@Implementation protected boolean IsDrawTrafficOnMap() { return bool("DrawTrafficOnMap"); }
	@Implementation protected void UseTrafficInRouting(boolean b) { settings.put("UseTrafficInRouting", b); }
	@Implementation protected boolean IsUseTrafficInRouting() { return bool("UseTrafficInRouting"); }
	@Implementation protected void SetWalkingMode(boolean b) { settings.put("WalkingMode", b); }
	@Implementation protected boolean IsWalkingMode() { return bool("WalkingMode"); }
	@Implementation protected void SetVehicleType(int i) { settings.put("VehicleType", i); }
	@Implementation protected int GetVehicleType() { return (int) number("VehicleType"); }

	/**
	 * The engine keeps the name and hands it to the Java side's TTS, as the real one does.
	 */
	@Implementation
	protected void SetTextToSpeechVoice(String name) {
		settings.put("TextToSpeechVoice", name);
		ReflectionHelpers.callInstanceMethod(NavigationSystem.getInstance(), "setTTSVoice", ClassParameter.from(String.class, name));
	}

	/**
	 * One pack per "spec,display name,extra" entry of the voices the Java side last answered; the
	 * first pack of a spec is its default.
	 */
	@Implementation
	protected Object[] getVoicePacks() {
		List<VoicePack> packs = new ArrayList<VoicePack>();
		List<String> specs = new ArrayList<String>();
		for (String entry : ShadowNavigationSystem.ttsVoices.split(";")) {
			String[] fields = entry.split(",", -1);
			if (fields.length < 2)
				continue;
			packs.add(new VoicePack(fields[1], fields[0], fields[1], !specs.contains(fields[0]), false));
			specs.add(fields[0]);
		}
		return packs.toArray(new VoicePack[0]);
	}
}
