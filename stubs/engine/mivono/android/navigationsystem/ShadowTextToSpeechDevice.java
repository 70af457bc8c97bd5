// Stand-in for the device's speech engine (see README.md): Robolectric's TextToSpeech never
// speaks, so here an utterance lasts a fixed real time per character, and is reported as spoken
// at least once after each speak(), however late the caller asks. Real time is read through
// java.time: Robolectric swaps System.currentTimeMillis in this package for its paused clock.
package mivono.android.navigationsystem;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.time.Clock;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class ShadowTextToSpeechDevice extends ShadowTextToSpeech {
	static final long MILLIS_PER_CHARACTER = 10;

	private long speakingUntil;
	private boolean seenSpeaking = true;

	@Override
	@Implementation
	protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
		int result = super.speak(text, queueMode, params, utteranceId);
		speakingUntil = Clock.systemUTC().millis() + (text.length() + 1) * MILLIS_PER_CHARACTER;
		seenSpeaking = false;
		return result;
	}

	/**
	 * The device's engine speaks every language on the device itself.
	 */
	@Implementation
	protected Set<String> getFeatures(Locale locale) {
		return Collections.singleton(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS);
	}

	@Implementation
	protected boolean isSpeaking() {
		boolean speaking = !seenSpeaking || Clock.systemUTC().millis() < speakingUntil;
		seenSpeaking = true;
		return speaking;
	}
}
