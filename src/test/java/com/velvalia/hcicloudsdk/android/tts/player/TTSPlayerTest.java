/*
 * Tests the Android TTSPlayer playing synthesised speech through Robolectric's AudioTrack. setUp
 * registers an audio-data listener that collects every byte written, together with the
 * volume-control stream of the track that wrote it. The PlayerLog records the player's events. A
 * test plays text, waits for the END event and checks the events, the bytes and the streams.
 * tearDown removes the listener, releases the player unless it is NOT_INIT, and releases the SDK.
 * The tests cover mixed English and Chinese text, routing between speaker and Bluetooth SCO, and
 * errors both before init and from a capability the engine lacks.
 */
package com.velvalia.hcicloudsdk.android.tts.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;

import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.player.PlayerLog;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/** The Android player plays through Robolectric's AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class TTSPlayerTest {
	/**
	 * 16 kHz 16-bit audio is 32 bytes per ms, so 50 ms per character is 1600 bytes.
	 */
	private static final String CONFIG = "capKey=tts.local.synth,audioFormat=pcm16k16bit";
	private final TTSPlayer player = new TTSPlayer();
	private final PlayerLog log = new PlayerLog();
	/** What reached the AudioTracks, and the stream each write went to. */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final List<Integer> streams = new ArrayList<Integer>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, data, format) -> {
		played.write(data, 0, data.length);
		// The stream is read from the track's audio attributes, which is how the routing test
		// tells voice-call output from music output.
		streams.add(audioTrack.getAudioAttributes().getVolumeControlStream());
	};

	@Before
	public void setUp() {
		assertEquals(0, HciCloudSys.hciInit("", RuntimeEnvironment.getApplication()));
		// ShadowAudioTrack's listeners are static, so tearDown removes this one before the next
		// test registers its own.
		ShadowAudioTrack.addAudioDataListener(track);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(track);
		if (player.getPlayerState() != TTSCommonPlayer.PLAYER_STATE_NOT_INIT) {
			player.release();
		}
		HciCloudSys.hciRelease();
	}

	@Test
	public void speaksTextThroughAudioTrack() throws Exception {
		String text = "Good morning, sunny world. 你好，世界。";
		player.init("dataPath=.", log);
		player.play(text, CONFIG);
		// Blocks until the END event has arrived, so all audio has been written before it is
		// checked.
		log.awaitEnd();

		// A progress event per piece of text, the pieces end to end over the whole text.
		assertEquals("[BEGIN, 0-5, 5-14, 14-20, 20-27, 27-30, 30-33, END]", log.seen().toString());
		// 50 ms of 16 kHz 16-bit audio per character, a tone, not silence.
		byte[] audio = played.toByteArray();
		// The text has 33 characters, matching the last progress piece 30-33: 33 * 1600 = 52800
		// bytes.
		assertEquals(text.length() * 1600, audio.length);
		int loudest = 0;
		for (int i = 0; i < audio.length; i += 2) {
			// Rebuilds a little-endian signed sample: the low byte is masked to 0..255 and the
			// high byte is shifted; bytes 0x10, 0xEC give -5104, so 5104 counts as loudness.
			loudest = Math.max(loudest, Math.abs((short) ((audio[i] & 0xff) | audio[i + 1] << 8)));
		}
		assertTrue(loudest > 5000);
	}

	@Test
	public void routeChoosesSpeakerOrBluetoothSco() throws Exception {
		// Robolectric keeps the SCO state but brings no link up or down: this AudioManager does.
		final AudioManager audioManager = new AudioManager(RuntimeEnvironment.getApplication()) {
			@Override
			public void startBluetoothSco() {
				setBluetoothScoOn(true);
			}

			@Override
			public void stopBluetoothSco() {
				setBluetoothScoOn(false);
			}
		};
		// The wrapper returns the overridden AudioManager for AUDIO_SERVICE and passes every other
		// service through; it is set before init.
		player.setContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Object getSystemService(String name) {
				return Context.AUDIO_SERVICE.equals(name) ? audioManager : super.getSystemService(name);
			}
		});
		player.init("dataPath=.", log);

		// With the Bluetooth headset flag, SCO ends up on and the last write goes to the
		// voice-call stream.
		player.setPlayerRouteFlag(TTSCommonPlayer.PLAYER_FLAG_BLUETOOTH_HEADSET);
		player.play("Over the headset.", CONFIG);
		log.awaitEnd();
		assertTrue(audioManager.isBluetoothScoOn());
		// Only the last write is checked, because earlier writes from a previous play may use
		// another stream.
		assertEquals(AudioManager.STREAM_VOICE_CALL, (int) streams.get(streams.size() - 1));

		// Switching back to the speaker turns SCO off and sends the audio to the music stream.
		player.setPlayerRouteFlag(TTSCommonPlayer.PLAYER_FLAG_SPEAKER);
		player.play("On the speaker.", CONFIG);
		log.awaitEnd();
		assertFalse(audioManager.isBluetoothScoOn());
		assertEquals(AudioManager.STREAM_MUSIC, (int) streams.get(streams.size() - 1));
	}

	@Test
	public void errorsReachTheCallerAndTheListener() throws Exception {
		// play before init throws to the caller instead of reporting through the listener.
		assertThrows(IllegalStateException.class, () -> player.play("Too soon.", CONFIG));

		// The engine has no such capability: the synthesis fails, and playback ends without audio.
		player.init("dataPath=.", log);
		player.play("No such voice.", "capKey=asr.cloud.freetalk,audioFormat=pcm16k16bit");
		log.awaitEnd();
		// BEGIN and END still arrive around the engine's error code, and nothing is written to a
		// track.
		assertEquals("[BEGIN, ERROR 12, END]", log.seen().toString());
		assertEquals(0, played.size());
	}
}
