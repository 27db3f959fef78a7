/*
 * Drives the desktop player and its Java Sound variant through play, pause, resume, stop and
 * release on the local synthesis engine. Playback is written to a temp file, and the file's length
 * shows how much audio reached the device. setUp starts the SDK system before the player, and
 * tearDown releases them in reverse order. PlayerLog collects the listener calls; its awaitBegin
 * and awaitEnd block until the player thread reports them. A reflective helper checks that the
 * track searches return null for a position before the first track.
 */
package com.velvalia.hcicloudsdk.pc.tts.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.player.PlayerLog;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The desktop player, in a plain JVM, plays to the sound device stand-in at real-time pace. */
public class TTSPlayerTest {
	/**
	 * 8 kHz 16-bit audio is 16000 bytes a second, so the 50 ms per character noted below is 800
	 * bytes.
	 */
	private static final String CONFIG = "capKey=tts.local.synth,audioFormat=pcm8k16bit";
	/**
	 * 36 characters: 1.8 s of audio, or 28800 bytes at 800 a character.
	 */
	private static final String TEXT = "Played on the desktop, at real time.";
	private final TTSPlayer player = new TTSPlayer();
	private final PlayerLog log = new PlayerLog();
	private File speaker;

	@Before
	public void setUp() throws Exception {
		// The system init must return 0 before the player can init on it.
		assertEquals(0, HciCloudSys.hciInit("", null));
		speaker = File.createTempFile("speaker", ".pcm");
		speaker.deleteOnExit();
		System.setProperty("stubs.sound.playback", speaker.getPath());
		player.init("dataPath=.", log);
	}

	@After
	public void tearDown() {
		// Releases the player only if it is still initialised, since
		// stopEndsEarlyAndReleaseFreesTheEngine releases it itself.
		if (player.getPlayerState() != TTSCommonPlayer.PLAYER_STATE_NOT_INIT) {
			player.release();
		}
		HciCloudSys.hciRelease();
		System.clearProperty("stubs.sound.playback");
	}

	@Test
	public void speaksTextToTheSoundDevice() throws Exception {
		player.play(TEXT, CONFIG);
		log.awaitEnd();

		// Progress goes forward in half-second reads, and the last piece ends the text.
		List<String> seen = log.seen();
		assertEquals("BEGIN", seen.get(0));
		// The last progress piece ends at 36, the length of TEXT, so the whole text was spoken.
		assertEquals("31-36", seen.get(seen.size() - 2));
		assertEquals("END", seen.get(seen.size() - 1));
		// Starts at index 2 because index 1 is the first progress, with nothing before it. start
		// and end give 0 for event entries, so a non-progress entry always passes.
		for (int i = 2; i < seen.size() - 1; i++) {
			assertTrue(seen.toString(), start(seen.get(i)) >= end(seen.get(i - 1)));
		}
		// 50 ms of 8 kHz 16-bit audio per character.
		assertEquals(TEXT.length() * 800, speaker.length());
	}

	@Test
	public void pausesAndResumes() throws Exception {
		player.play(TEXT + TEXT, CONFIG);
		log.awaitBegin();
		// Timing starts at BEGIN. 72 characters are 3.6 s of audio, and the 1.5 s pause must push
		// the total past 4400 ms.
		long begin = System.nanoTime();
		player.pause();
		// A paused player still counts as stoppable.
		assertTrue(player.canStop());
		Thread.sleep(1500);
		player.resume();
		log.awaitEnd();
		// 3.6 s of audio, and the pause held it for 1.5 s less the half-second read it was playing.
		assertTrue((System.nanoTime() - begin) / 1000000 > 4400);
		// Dropping every entry with "-" removes the progress pieces; an ERROR entry has no "-", so
		// it would stay and fail the test.
		assertEquals("[BEGIN, PAUSE, RESUME, END]", log.seen().stream().filter(e -> !e.contains("-")).toList().toString());
		assertEquals(2 * TEXT.length() * 800, speaker.length());
	}

	@Test
	public void stopEndsEarlyAndReleaseFreesTheEngine() throws Exception {
		assertFalse(player.canStop());
		player.play(TEXT + TEXT, CONFIG);
		log.awaitBegin();
		assertTrue(player.canStop());
		player.stop();
		// No awaitEnd here: END must already be logged when stop returns. The file must then hold
		// less than the 57600 bytes of both texts.
		assertFalse(player.canStop());
		List<String> seen = log.seen();
		assertEquals("END", seen.get(seen.size() - 1));
		assertTrue(speaker.length() < 2 * TEXT.length() * 800);

		player.release();
		assertEquals(TTSCommonPlayer.PLAYER_STATE_NOT_INIT, player.getPlayerState());
		// NOT_INIT from the engine's own release shows that the player's release already freed it.
		assertEquals(HciErrorCode.HCI_ERR_TTS_NOT_INIT, HciCloudTts.hciTtsRelease());
	}

	@Test
	public void eightBitAudioPlaysAtItsRate() throws Exception {
		// Wraps JavaSoundPlayer directly. 8-bit audio is 400 bytes a character: 14400 bytes for
		// TEXT, taking at least 36 × 50 = 1800 ms.
		TTSCommonPlayer javaSound = new TTSCommonPlayer(new JavaSoundPlayer());
		javaSound.init("dataPath=.", log);
		try {
			long begin = System.nanoTime();
			javaSound.play(TEXT, "capKey=tts.local.synth,audioFormat=pcm8k8bit");
			log.awaitEnd();
			// 50 ms of 8 kHz 8-bit audio per character, played in no less time.
			assertTrue((System.nanoTime() - begin) / 1000000 >= TEXT.length() * 50);
			assertEquals(TEXT.length() * 400, speaker.length());
		} finally {
			javaSound.release();
		}
	}

	@Test
	public void soundDeviceFailureIsReported() throws Exception {
		// The device cannot open: its file's folder does not exist.
		System.setProperty("stubs.sound.playback", new File(speaker.getPath() + ".none", "out.pcm").getPath());
		// With the device unable to open, the log holds only ERROR 1 and END, with no BEGIN, and
		// the player returns to IDLE.
		player.play(TEXT, CONFIG);
		log.awaitEnd();
		assertEquals("[ERROR 1, END]", log.seen().toString());
		assertEquals(TTSCommonPlayer.PLAYER_STATE_IDLE, player.getPlayerState());

		PlayerLog javaSoundLog = new PlayerLog();
		// A separate log keeps this player's entries apart. The playback property still names the
		// missing folder.
		TTSCommonPlayer javaSound = new TTSCommonPlayer(new JavaSoundPlayer());
		javaSound.init("dataPath=.", javaSoundLog);
		try {
			javaSound.play(TEXT, CONFIG);
			javaSoundLog.awaitEnd();
			assertEquals("[ERROR 1, END]", javaSoundLog.seen().toString());
		} finally {
			javaSound.release();
		}
	}

	/**
	 * The timeout fails the test instead of letting it hang if a search never returns.
	 */
	@Test(timeout = 10000)
	public void progressBeforeTheFirstTrackMatchesNone() throws Exception {
		// The tracks' searches, given a byte count before the first track's start.
		assertNull(search("TextTrack", "setVoiceStartPosition", "search"));
		assertNull(search("TrackEntry", "setStart", "findTrack"));
	}

	/**
	 * Builds one track through its no-argument constructor with its start at byte 800. It then
	 * calls the static search with null as the target, asking for byte 400, which lies before that
	 * start.
	 */
	private static Object search(String className, String setStart, String search) throws Exception {
		Class<?> type = Class.forName("com.velvalia.hcicloudsdk.player." + className);
		Constructor<?> create = type.getDeclaredConstructor();
		create.setAccessible(true);
		Object track = create.newInstance();
		Method set = type.getMethod(setStart, int.class);
		set.setAccessible(true);
		set.invoke(track, 800);
		ArrayList<Object> tracks = new ArrayList<Object>();
		tracks.add(track);
		Method find = type.getMethod(search, ArrayList.class, int.class);
		find.setAccessible(true);
		return find.invoke(null, tracks, 400);
	}

	/**
	 * Gives the "start" of a "start-end" progress entry, or 0 for any other entry.
	 */
	private static int start(String progress) {
		return progress.contains("-") ? Integer.parseInt(progress.split("-")[0]) : 0;
	}

	private static int end(String progress) {
		return progress.contains("-") ? Integer.parseInt(progress.split("-")[1]) : 0;
	}
}
