/*
 * Tests the Android ASRRecorder by replacing the source of Robolectric's AudioRecord with
 * generated PCM, which speak hands out at real-time pace followed by endless silence. Each test
 * gets a fresh recorder and RecorderLog. setUp inits the SDK and the recorder with the log as
 * listener, and tearDown undoes both and clears the AudioRecord source. A test starts the recorder
 * and blocks on log.await until a named event arrives, then compares the ordered event names the
 * log collected. The tests cover realtime mode, voice check mode, an early stopAndRecog, cancel,
 * and starts that must fail.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;
import com.velvalia.hcicloudsdk.recorder.RecorderLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The Android recorder records from Robolectric's AudioRecord, fed with PCM made here. */
@RunWith(RobolectricTestRunner.class)
public class ASRRecorderTest {
	/**
	 * The tests append realtime=yes to pick realtime mode or leave it off for voice check mode;
	 * pcm16k16bit is the rate speak's pacing assumes.
	 */
	private static final String CONFIG = "capKey=asr.cloud.freetalk,audioFormat=pcm16k16bit,vadTail=300";
	private final ASRRecorder recorder = new ASRRecorder();
	private final RecorderLog log = new RecorderLog();

	@Before
	public void setUp() {
		assertEquals(0, HciCloudSys.hciInit("", null));
		recorder.init("initCapKeys=asr.cloud.freetalk", log);
	}

	@After
	public void tearDown() {
		// The realtime test releases the recorder itself, so the state is checked before releasing
		// again.
		if (recorder.getRecorderState() != ASRCommonRecorder.RECORDER_STATE_NOT_INIT) {
			recorder.release();
		}
		HciCloudSys.hciRelease();
		// Clears the source speak installed, so it does not carry over into a later test.
		ShadowAudioRecord.clearSource();
	}

	/** The microphone hears pcm, then silence, at 16 kHz 16-bit real-time pace. */
	private static void speak(byte[] pcm) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long start;
			private int pos;

			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				// The clock starts at the first read, not at the speak call, so timing follows the
				// recorder's own reads.
				start = start == 0 ? System.currentTimeMillis() : start;
				try {
					// (pos + len) / 32 turns bytes into milliseconds at 32 bytes per ms: after
					// 3200 bytes, a 640-byte read returns no earlier than 120 ms after the first
					// read.
					Thread.sleep(Math.max(0, start + (pos + len) / 32 - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					// An interrupted sleep reports -1 instead of data.
					return -1;
				}
				// The buffer is zeroed first, and only what remains of pcm is copied over it: with
				// 1000 bytes of pcm, pos 800 and len 640, 200 bytes are copied and 440 stay
				// silent. Past the end, Math.min keeps the source index in range and the copy
				// length drops to 0.
				Arrays.fill(b, off, off + len, (byte) 0);
				System.arraycopy(pcm, Math.min(pos, pcm.length), b, off, Math.max(0, Math.min(len, pcm.length - pos)));
				pos += len;
				return len;
			}
		});
	}

	@Test
	public void realtimeRecognisesWhenSpeechEnds() throws Exception {
		speak(RecorderLog.pcm(300, 600, 1000));
		recorder.start(CONFIG + ",realtime=yes", null);
		log.await("RESULT");
		// Realtime mode logs no HAVING_VOICE or END_RECORD, unlike the voice check sequence in the
		// next test.
		assertEquals(List.of("BEGIN_RECORD", "BEGIN_RECOGNIZE", "RECOGNIZE_COMPLETE", "RESULT [speech 600 ms]"), log.seen);
		// The volumes must include a silent 0 as well as a level above 3 from the speech.
		assertTrue(log.volumes.contains(0) && Collections.max(log.volumes) > 3);
		// release returns the recorder to NOT_INIT, so tearDown skips its own release.
		recorder.release();
		assertEquals(ASRCommonRecorder.RECORDER_STATE_NOT_INIT, recorder.getRecorderState());
	}

	@Test
	public void voiceCheckFindsSpeechAndStopAndRecogEndsEarly() throws Exception {
		speak(RecorderLog.pcm(300, 600, 1000));
		recorder.start(CONFIG, null);
		log.await("RESULT");
		assertEquals(List.of("BEGIN_RECORD", "HAVING_VOICE", "END_RECORD", "BEGIN_RECOGNIZE", "RECOGNIZE_COMPLETE",
				"RESULT [speech 600 ms]"), log.seen);

		log.seen.clear();
		speak(RecorderLog.pcm(200, 10000));
		recorder.start(CONFIG, null);
		log.await("HAVING_VOICE");
		// Recording is stopped by hand once voice is heard, rather than waiting for the recording
		// to end by itself.
		recorder.stopAndRecog();
		String heard = log.await("RESULT");
		// Only the first five events are compared, because the RESULT text depends on where the
		// stop fell.
		assertEquals(List.of("BEGIN_RECORD", "HAVING_VOICE", "END_RECORD", "BEGIN_RECOGNIZE", "RECOGNIZE_COMPLETE"),
				log.seen.subList(0, 5));
		// Removing every non-digit leaves the duration: "RESULT [speech 1234 ms]" gives 1234.
		int ms = Integer.parseInt(heard.replaceAll("\\D", ""));
		assertTrue(heard, ms > 0 && ms < 5000);
	}

	@Test
	public void cancelDeliversNoResult() throws Exception {
		speak(RecorderLog.pcm(100, 300, 1000));
		recorder.start(CONFIG + ",realtime=yes", null);
		log.await("BEGIN_RECORD");
		recorder.cancel();
		// No further event within the wait, and cancel leaves the recorder IDLE rather than
		// NOT_INIT.
		assertNull(log.next(2000));
		assertEquals(ASRCommonRecorder.RECORDER_STATE_IDLE, recorder.getRecorderState());
	}

	@Test
	public void startBeforeInitAndARecorderThatCannotOpen() throws Exception {
		// A recorder that was never initialised rejects start by throwing.
		assertThrows(IllegalStateException.class, () -> new ASRRecorder().start(CONFIG, null));
		// Under Robolectric's AudioRecord this format cannot be opened, and the failure reaches
		// the listener as an ERROR event rather than an exception.
		recorder.start("capKey=asr.cloud.freetalk,audioFormat=pcm16k8bit", null);
		assertEquals("ERROR DEVICE_ERROR " + ASRCommonRecorder.DEVICE_ERROR_INIT_RECORDER_FAIL, log.await("ERROR"));
	}
}
