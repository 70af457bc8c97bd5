// Stand-in for the device's audio output (see README.md): Robolectric's AudioTrack head never
// moves, so here it advances with real time at the track's sample rate, up to the frames written.
package mivono.android.navigationsystem;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.time.Clock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioTrackDevice extends ShadowAudioTrack {
	@RealObject private AudioTrack audioTrack;
	private long bytesWritten;
	private long playStartedMillis = -1;
	/** The gain last set on a track. */
	public static float lastVolume = 1;

	@Override
	@Implementation
	protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
		int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
		bytesWritten += Math.max(written, 0);
		return written;
	}

	@Override
	@Implementation
	protected void play() {
		super.play();
		playStartedMillis = Clock.systemUTC().millis();
	}

	@Override
	@Implementation
	protected int getPlaybackHeadPosition() {
		if (playStartedMillis < 0)
			return 0;
		// Any encoding other than 16-bit PCM counts as one byte per sample, whereas float PCM
		// really takes four.
		int frameSize = audioTrack.getChannelCount() * (audioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1);
		long played = (Clock.systemUTC().millis() - playStartedMillis) * audioTrack.getSampleRate() / 1000;
		return (int) Math.min(played, bytesWritten / frameSize);
	}

	@Implementation
	protected void native_setVolume(float left, float right) {
		// The right gain is dropped, whereas AudioTrack applies both gains.
		lastVolume = left;
	}
}
