// Stand-in for the device's speech engine (see README.md): Robolectric's TextToSpeech never
// speaks, so here an utterance lasts a fixed real time per character. Real time is read through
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

	@Override
	@Implementation
	protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
		int result = super.speak(text, queueMode, params, utteranceId);
		// Unlike a real engine, queueMode is ignored: a QUEUE_ADD utterance restarts the end time
		// from now rather than queuing after the current one.
		speakingUntil = Clock.systemUTC().millis() + text.length() * MILLIS_PER_CHARACTER;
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
		return Clock.systemUTC().millis() < speakingUntil;
	}
}
