/*
 * Presents navigation preferences to Java code whose values are read and written by native
 * methods. Enum-valued settings go through private native int accessors. Public wrappers convert
 * them with ToInt on the way in and the clamping FromInt on the way out. Vehicle types are integer
 * bit flags combined into one int. Voice packs come back from native code as an Object array that
 * is cast to VoicePack[].
 */
package mivono.android.navigationsystem;

public final class NavmiiSettings {
	/**
	 * Codes equal ordinals; FromInt clamps, so 5 maps to Always.
	 */
	static public enum SpeedCameraAlertMode {
		Never(0), WhenSpeedingOnly(1), Always(2);
		
		private int value;

		SpeedCameraAlertMode(int value) {
			this.value = value;
		}

		public int ToInt() {
			return value;
		}

		public static SpeedCameraAlertMode FromInt(int newValue) {
			return SpeedCameraAlertMode.values()[Math.min(Math.max(newValue, 0), SpeedCameraAlertMode.values().length - 1)];
		}
	};
	
	/**
	 * Codes 0 through 4 run from VeryHigh to VeryLow; FromInt clamps, so 9 maps to VeryLow.
	 */
	static public enum MapHorizonPosition {
		VeryHigh(0), High(1), Medium(2), Low(3), VeryLow(4);
		
		private int value;

		MapHorizonPosition(int value) {
			this.value = value;
		}

		public int ToInt() {
			return value;
		}

		public static MapHorizonPosition FromInt(int newValue) {
			return MapHorizonPosition.values()[Math.min(Math.max(newValue, 0), MapHorizonPosition.values().length - 1)];
		}
	};
	
	/**
	 * The non-zero flags are distinct powers of two, so they combine with OR; for example,
	 * PassengerCars | Taxi is 5. VehicleType_All sets every bit except the sign bit.
	 */
	static public final int VehicleType_None = 0;
	static public final int VehicleType_PassengerCars = 1;
	static public final int VehicleType_ResidentialVehicles = 2;
	static public final int VehicleType_Taxi = 4;
	static public final int VehicleType_PublicBus = 8;
	static public final int VehicleType_Bicycle = 16;
	static public final int VehicleType_All = 0x7FFFFFFF;
	
	/**
	 * Plain data holder describing one voice pack, filled by the constructor.
	 */
	static public final class VoicePack {
		public VoicePack(String name, String locale, String dictorName, boolean isDefaultForLocale, boolean isFemaleVoice) {
			super();
			this.name = name;
			this.locale = locale;
			this.dictorName = dictorName;
			this.isDefaultForLocale = isDefaultForLocale;
			this.isFemaleVoice = isFemaleVoice;
		}
		public String name;
		public String locale;
		public String dictorName;
		public boolean isDefaultForLocale;
		public boolean isFemaleVoice;
	};
	
	native public void SetAvoidTollRoads(boolean avoid);
	native public boolean IsAvoidTollRoads();
	native public void SetAvoidMotorways(boolean avoid);
	native public boolean IsAvoidMotorways();
	
	native private Object[] getVoicePacks();
	/**
	 * The cast only succeeds if the native side creates the array with component type VoicePack.
	 * An array created as plain Object[] would throw ClassCastException even if every element were
	 * a VoicePack.
	 */
	public VoicePack[] GetVoicePacks() {
		return (VoicePack[])getVoicePacks();
	}
	native public void SetTextToSpeechEnabled(boolean ttsEnabled);
	native public boolean IsTextToSpeechEnabled();
	native public void SetTextToSpeechLanguage(String iso639);
	native public String GetTextToSpeechLanguage();
	native public void SetTextToSpeechVoice(String ttsVoiceName);
	native public String GetTextToSpeechVoice();
	native public void EnableSpeedCameraBeepSound(boolean enableSpeedCameraBeepSound);
	native public boolean IsEnabledSpeedCameraBeepSound();
	native public void EnableSpeedCameraVoiceWarning(boolean b);
	native public boolean IsEnabledSpeedCameraVoiceWarning();
	native public void SetSpeedCameraAlertSound(String fileName);
	native public String GetSpeedCameraAlertSound();
	native public void SetSpeedCameraAlertDistance(float meters);
	native public float GetSpeedCameraAlertDistance();
	/**
	 * Sends the mode's integer code to native code; a null mode throws NullPointerException.
	 */
	public void SetSpeedCameraAlertMode(SpeedCameraAlertMode mode) {
		this.speedCameraAlertMode(mode.ToInt());
	}
	/**
	 * Converts the stored code back through the clamping FromInt, so an out-of-range native value
	 * still yields a valid mode.
	 */
	public SpeedCameraAlertMode GetSpeedCameraAlertMode() {
		return SpeedCameraAlertMode.FromInt(this.getSpeedCameraAlertMode());
	}
	native private void speedCameraAlertMode(int value);
	native private int getSpeedCameraAlertMode();
	native public void EnableAlertOnSpeeding(boolean b);
	native public boolean IsEnabledAlertOnSpeeding();
	native public void EnableVoiceGuidanceInBackground(boolean b);
	native public boolean IsEnabledVoiceGuidanceInBackground();
	native public void AutozoomAtDirections(boolean b);
	native public boolean IsAutozoomAtDirections();
	native public void AutozoomOnSpeed(boolean b);
	native public boolean IsAutozoomOnSpeed();
	native public void AutoDayNightEnabled(boolean b);
	native public boolean IsAutoDayNightEnabled();
	native public void LowBrightnesForNightMode(boolean b);
	native public boolean IsLowBrightnesForNightMode();
	/**
	 * Same int round trip as the speed camera mode; a null position throws NullPointerException.
	 */
	public void SetMapHorizonPosition(MapHorizonPosition position) {
		this.mapHorizonPosition(position.ToInt());
	}
	public MapHorizonPosition GetMapHorizonPosition() {
		return MapHorizonPosition.FromInt(this.getMapHorizonPosition());
	}
	native private void mapHorizonPosition(int value);
	native private int getMapHorizonPosition();
	native public void DrawTrafficOnMap(boolean b);
	native public boolean IsDrawTrafficOnMap();
	native public void UseTrafficInRouting(boolean b);
	native public boolean IsUseTrafficInRouting();
	native public void SetWalkingMode(boolean b);
	native public boolean IsWalkingMode();
	/**
	 * Takes a combination of the VehicleType_ flags rather than a single enum value.
	 */
	native public void SetVehicleType(int vehicleType);
	native public int GetVehicleType();
}
