/*
 * Runs the example's main with a text and a file path while capturing standard output. The
 * playback property sends the spoken audio into the temp file, and the same path is the file the
 * example then recognises. The printed lines must show the player's begin and end, then the
 * recorder's begin, then a recognised speech of nonzero length.
 */
package com.velvalia.hcicloudsdk.pc.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** The README's example speaks its text into the speaker stand-in's file, then recognises that file. */
public class SpeakAndRecognizeTest {

	@After
	public void tearDown() {
		// Both sound properties are cleared, so no later test inherits a redirected device.
		System.clearProperty("stubs.sound.playback");
		System.clearProperty("stubs.sound.capture");
	}

	@Test
	public void speaksTheTextAndRecognisesTheFile() throws Exception {
		File file = File.createTempFile("spoken", ".pcm");
		file.deleteOnExit();
		System.setProperty("stubs.sound.playback", file.getPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes each printed line reach the buffer as soon as it is printed.
		System.setOut(new PrintStream(out, true));
		try {
			SpeakAndRecognize.main(new String[] {"Hello from the desktop.", file.getPath()});
		} finally {
			// Restoring in finally keeps System.out from staying captured if main throws.
			System.setOut(stdout);
		}
		String printed = out.toString();
		// (?s) lets .* span lines, so any lines between the events match; [1-9][0-9]* rules out a
		// 0 ms result.
		assertTrue(printed, printed.matches("(?s)player: PLAYER_EVENT_BEGIN\n.*player: PLAYER_EVENT_END\n"
				+ "recorder: RECORDER_EVENT_BEGIN_RECORD\n.*recognised: \\[speech [1-9][0-9]* ms\\]\n"));
	}
}
