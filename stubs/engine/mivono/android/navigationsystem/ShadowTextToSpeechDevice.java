// Stand-in for the device's speech engine (see README.md): Robolectric's TextToSpeech never
// speaks, so here an utterance lasts a fixed real time per character.
package mivono.android.navigationsystem;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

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
		speakingUntil = System.currentTimeMillis() + (text.length() + 1) * MILLIS_PER_CHARACTER;
		return super.speak(text, queueMode, params, utteranceId);
	}

	@Implementation
	protected boolean isSpeaking() {
		return System.currentTimeMillis() < speakingUntil;
	}
}
