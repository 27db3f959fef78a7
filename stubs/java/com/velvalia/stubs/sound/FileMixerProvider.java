/*
 * Stand-in for the desktop's sound devices (microphone and speaker behind javax.sound.sampled).
 * Registered through META-INF/services/javax.sound.sampled.spi.MixerProvider; the build makes it the
 * default for TargetDataLine and SourceDataLine (surefire's javax.sound.sampled.* properties), and in
 * a JVM without sound devices it is the only mixer with these lines.
 */
package com.velvalia.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Hands out the one {@link FileMixer}. */
public class FileMixerProvider extends MixerProvider {

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { FileMixer.INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info != null && !FileMixer.INFO.equals(info)) {
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		}
		return FileMixer.INSTANCE;
	}
}
