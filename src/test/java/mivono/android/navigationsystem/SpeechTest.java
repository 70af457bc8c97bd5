/*
 * Exercises text-to-speech. It covers the CHECK_TTS_DATA round trip that lists and chooses voices,
 * the cases where that check cannot go ahead, spoken prompts and raw audio clips. Host installs a
 * fake engine, starts the activity and finishes TextToSpeech initialisation with a chosen status.
 * Check results are fed back through the activity's shadow, so they reach the control through
 * onActivityResult. voicesAsked reads the count ShadowNavigationSystem keeps of how often the
 * engine was asked for voices; null means never.
 */
package mivono.android.navigationsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import mivono.android.navigationsystem.example.ExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	/**
	 * The package of the fake engine, which the check intent is expected to target.
	 */
	private static final String ENGINE = "com.example.tts";

	private static Object voicesAsked() {
		return ShadowNavigationSystem.reported.get("voicesAsked");
	}

	@Test
	public void voicesAreCheckedListedAndChosen() {
		Host.installTtsEngine(ENGINE);
		ExampleActivity host = Host.start();
		NavigationSystem control = Host.control();
		TextToSpeech tts = Host.initTts(TextToSpeech.SUCCESS);

		control.checkTTSLanguages();
		ShadowActivity.IntentForResult check = shadowOf(host).getNextStartedActivityForResult();
		assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.intent.getAction());
		assertEquals(ENGINE, check.intent.getPackage());
		Intent voices = new Intent().putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES,
				new ArrayList<String>(Arrays.asList("fr-FR", "en-US", "en-GB")));
		// CHECK_VOICE_DATA_PASS is the result code for a passed check, so the voice names in the
		// extras are used.
		shadowOf(host).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, voices);

		// The engine asks for the culture's language: both English voices, the first the default.
		NavmiiSettings.VoicePack[] packs = NavmiiControl.GetSettings().GetVoicePacks();
		assertEquals(2, packs.length);
		assertEquals("English (United States)", packs[0].name);
		assertTrue(packs[0].isDefaultForLocale && !packs[1].isDefaultForLocale);
		// getTTSVoices takes ';'-separated language codes and returns each matching voice as code,
		// display name and an empty field, ended by ';', in the engine's order. fra matches fr-FR
		// here although it is not the culture's language.
		assertEquals("fra,Fran\u00e7ais (France),;eng,English (United States),;eng,English (United Kingdom),", control.getTTSVoices("fra;eng"));

		// Marks UK English as available in the shadow before that voice is chosen, so setting it
		// on the engine can succeed.
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		NavmiiControl.GetSettings().SetTextToSpeechVoice("English (United Kingdom)");
		// The voice switch reaches the engine only once queued work has run.
		Host.idle(50);
		assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());

		control.showSystemTTSPreferences();
		Host.idle(50);
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(host).getNextStartedActivity().getAction());

		// The data-installed broadcast makes the control check again, which brings the count to 2.
		host.sendBroadcast(new Intent(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
		Host.idle(50);
		assertEquals(2, voicesAsked());
	}

	@Test
	public void voiceCheckDeadEndsAskTheEngineOrWait() {
		Host.installTtsEngine(ENGINE);
		ExampleActivity host = Host.start();
		NavigationSystem control = Host.control();

		// Not initialised yet: checked again later.
		control.checkTTSLanguages();
		// Nothing is asked while TextToSpeech has not yet reported its initialisation.
		assertNull(voicesAsked());
		Host.initTts(TextToSpeech.ERROR);
		// Even an ERROR initialisation leads, within the 600 ms idled here, to one request for
		// voices.
		Host.idle(600);
		assertEquals(1, voicesAsked());

		// Another default engine: the helper restarts and checks again.
		Host.installTtsEngine("com.other.tts");
		control.checkTTSLanguages();
		Host.initTts(TextToSpeech.SUCCESS);
		Host.idle(600);
		ShadowActivity.IntentForResult check = shadowOf(host).getNextStartedActivityForResult();
		// The new check targets the package of the engine that is now the default.
		assertEquals("com.other.tts", check.intent.getPackage());

		// A cancelled check with no data still counts as a voice request but yields no voices, so
		// eng gets an empty list.
		shadowOf(host).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, voicesAsked());
		assertEquals("", control.getTTSVoices("eng"));
	}

	@Test
	public void pronounceTextSpeaksOnceTheEngineIsReadyAndReturns() throws InterruptedException {
		Host.start();
		NavigationSystem control = Host.control();
		// Spoken before the engine is ready, so it is dropped: nothing has been spoken even after
		// initialisation.
		control.pronounceText("Too early", "", 0, false);
		TextToSpeech tts = Host.initTts(TextToSpeech.SUCCESS);
		assertNull(shadowOf(tts).getLastSpokenText());

		control.setVoicesVolumeLevel(0.25f);
		long started = Clock.systemUTC().millis();
		control.pronounceText("Turn left", "", 0, false);
		// pronounceText blocks until speech ends; the device shadow takes MILLIS_PER_CHARACTER for
		// each of the 9 characters of "Turn left".
		assertTrue(Clock.systemUTC().millis() - started >= 9 * ShadowTextToSpeechDevice.MILLIS_PER_CHARACTER);
		assertEquals("Turn left", shadowOf(tts).getLastSpokenText());
		// The voices volume set above is passed as the utterance's volume parameter.
		assertEquals(0.25f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);

		// Nothing to say is never heard speaking, and the call still returns.
		Thread empty = new Thread(() -> control.pronounceText("", "", 0, false));
		// A daemon thread cannot keep the JVM alive if the call never returns, and join waits at
		// most 5 s for it.
		empty.setDaemon(true);
		empty.start();
		empty.join(5000);
		assertFalse(empty.isAlive());
	}

	@Test
	public void playAudioPlaysTheClipAtTheVoicesVolumeAndReturns() {
		Host.start();
		NavigationSystem control = Host.control();
		control.setVoicesVolumeLevel(0.5f);
		// 0.1 s of 16-bit stereo at 8000 Hz.
		long started = Clock.systemUTC().millis();
		// 800 frames × 2 channels × 2 bytes gives 3200 bytes, and 800 frames at 8000 Hz last 0.1
		// s. Since playAudio blocks until the clip ends, at least 100 ms pass.
		control.playAudio(new byte[800 * 4], 1, 2, 8000, 16, false);
		assertTrue(Clock.systemUTC().millis() - started >= 100);
		// The clip plays at the volume set for voices.
		assertEquals(0.5f, ShadowAudioTrackDevice.lastVolume, 0);
	}
}
