/*
 * Drives HcicloudRecognizer end to end under Robolectric. Each test feeds generated 16 kHz tone
 * and silence in 100 ms chunks, then waits for the single recognition thread to drain. It then
 * compares the callback events, recorded as strings, against the expected order. license() puts
 * the engine and the sign-in flag in the licensed state, and tearDown undoes this.
 */
package com.fenrorex.hcicloud.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fenrorex.hcicloud.Authentication;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.speech.IRecognitionCallback;
import com.fenrorex.universal.speech.RecognitionResult;
import com.fenrorex.universal.speech.RecognizeConfig;
import com.fenrorex.universal.thread.ExecutorManager;
import com.velvalia.hcicloudsdk.api.HciCloudSys;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HcicloudRecognizerTest {

	private static final Language ZH = new Language("zh");

	/**
	 * Copy-on-write lists, because callbacks may be added off the test thread while the assertions
	 * read them.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final List<Integer> volumes = new CopyOnWriteArrayList<>();
	private Context context;
	private HcicloudRecognizer recognizer;
	/**
	 * Set only by license(), so tearDown releases the engine and clears the flag only in tests
	 * that inited it.
	 */
	private boolean licensed;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// signs in: the stand-in refuses the licence
		recognizer = new HcicloudRecognizer(context);
		recognizer.callback(new IRecognitionCallback() {
			public void onBeginSpeech(int id) { events.add("begin " + id); }
			public void onEndSpeech(int id) { events.add("end " + id); }
			public void onVolume(int id, int volume) { volumes.add(volume); }
			public void onResult(RecognitionResult r) { events.add("result " + r.getSessionId() + " " + r.getText()); }
			public void onError(int id, int code) { events.add("error " + id + " " + code); }
			public void onFinished(int id) { events.add("finished " + id); }
		});
	}

	@After
	public void tearDown() throws Exception {
		recognizer.destroy();
		// Destroy work queued on the recognition thread must finish before the engine is released
		// below.
		idle();
		if (licensed) {
			HciCloudSys.hciRelease();
			setVerified(false);
		}
	}

	/** Test only: leaves the engine and Authentication as a licensed sign-in would. */
	private void license() throws Exception {
		assertEquals(0, HciCloudSys.hciInit("authPath=" + context.getCacheDir(), context));
		setVerified(true);
		licensed = true;
	}

	private static void setVerified(boolean verified) throws Exception {
		// Reached by reflection and set with a null target, which works only because isVerify is
		// static.
		Field isVerify = Authentication.class.getDeclaredField("isVerify");
		isVerify.setAccessible(true);
		isVerify.set(null, verified);
	}

	/** Waits until the recognition thread has no task left. */
	private static void idle() throws InterruptedException {
		ThreadPoolExecutor thread = ExecutorManager.Companion.build().getRecognitionThread();
		for (int i = 0; i < 300; i++) {
			CountDownLatch done = new CountDownLatch(1);
			// The pool has one thread, so a marker task runs only after everything queued before
			// it. The queue is checked as well, because earlier tasks may have queued more. There
			// are at most 300 tries of 100 ms each, about 30 s.
			thread.execute(done::countDown);
			if (done.await(100, TimeUnit.MILLISECONDS) && thread.getQueue().isEmpty()) {
				return;
			}
		}
		fail("recognition thread busy");
	}

	/** 16 kHz 16-bit PCM: (milliseconds, amplitude) pairs of a 440 Hz tone; amplitude 0 is silence. */
	private static byte[] pcm(int... parts) {
		int ms = 0;
		for (int p = 0; p < parts.length; p += 2) {
			ms += parts[p];
		}
		// 16 samples per ms at 2 bytes each gives 32 bytes per ms, e.g. 200 ms of silence takes
		// 6400 bytes.
		byte[] audio = new byte[ms * 32];
		int n = 0;
		for (int p = 0; p < parts.length; p += 2) {
			for (int i = 0; i < parts[p] * 16; i++, n += 2) {
				// The phase restarts with each part, and the low byte is stored first, so samples
				// are little-endian.
				short v = (short) (parts[p + 1] * Math.sin(2 * Math.PI * 440 * i / 16000));
				audio[n] = (byte) v;
				audio[n + 1] = (byte) (v >> 8);
			}
		}
		return audio;
	}

	/** Writes audio in 100 ms chunks. */
	private void write(byte[] audio) {
		// 3200 bytes is 100 ms; the realtime test expects one volume callback per chunk.
		for (int off = 0; off < audio.length; off += 3200) {
			recognizer.writeAudio(Arrays.copyOfRange(audio, off, Math.min(audio.length, off + 3200)));
		}
	}

	@Test
	public void realtimeGivesOneResultPerUtterance() throws Exception {
		license();
		assertEquals(-1, recognizer.getRecognitionMode());
		assertFalse(recognizer.isRecognition());
		recognizer.startRecognition(new RecognizeConfig(ZH, 1, 7));
		// 2300 ms in all, 73600 bytes, 23 chunks: tones of 600 and 300 ms, each followed by 600 ms
		// of silence that the test expects to close the utterance.
		write(pcm(200, 0, 600, 8000, 600, 0, 300, 8000, 600, 0));
		idle();
		assertEquals(1, recognizer.getRecognitionMode());
		assertTrue(recognizer.isRecognition());
		// Begin carries the config's session 7, while both realtime results carry session 0.
		assertEquals(List.of("begin 7", "result 0 [speech 600 ms]", "result 0 [speech 300 ms]"), events);
		assertEquals(23, volumes.size());
		assertEquals(0, (int) volumes.get(0));
		// Chunk 0 is silence, volume 0; chunk 3 covers 300 to 400 ms, inside the first tone of
		// amplitude 8000.
		assertEquals(5, (int) volumes.get(3));

		recognizer.destroy();
		idle();
		assertFalse(recognizer.isRecognition());
		assertEquals("end 0", events.get(3));
	}

	@Test
	public void shortRecognitionGivesAllTheTextWhenStopped() throws Exception {
		license();
		recognizer.startRecognition(new RecognizeConfig(ZH, 0, 3));
		write(pcm(200, 0, 600, 8000, 600, 0, 300, 8000));
		// The last tone has no trailing silence, so only the stop ends it, and a single result
		// joins both utterances in order.
		recognizer.stopRecognition();
		idle();
		assertEquals(List.of("begin 3", "end 3", "result 3 [speech 600 ms][speech 300 ms]", "finished 3"), events);
	}

	@Test
	public void updateConfigRestartsARunningRealtimeSession() throws Exception {
		license();
		recognizer.startRecognition(new RecognizeConfig(ZH, 1, 1));
		write(pcm(300, 8000));
		// An update in the middle of speech ends session 1 and begins session 2 before the later
		// audio arrives.
		recognizer.updateConfig(new RecognizeConfig(ZH, 1, 2));
		idle();
		write(pcm(200, 8000, 600, 0));
		idle();
		// the speech heard before the restart is not in the new session's result
		assertEquals(List.of("begin 1", "end 0", "begin 2", "result 0 [speech 200 ms]"), events);
	}

	@Test
	public void startFailsWithoutLicenceOrCapabilityKey() throws Exception {
		recognizer.startRecognition(new RecognizeConfig(ZH, 0, 4));
		// Unlicensed, the short start reports error, end and finished, while the realtime start
		// reports only error.
		recognizer.startRecognition(new RecognizeConfig(ZH, 1, 5));
		idle();
		assertFalse(recognizer.isRecognition());
		license();
		Language unknown = new Language("xx");
		recognizer.startRecognition(new RecognizeConfig(unknown, 0, 6));
		// Licensed, but with a language id that has no capability key: the realtime start reports
		// 5012 instead of 5001.
		recognizer.startRecognition(new RecognizeConfig(unknown, 1, 7));
		idle();
		assertFalse(recognizer.isRecognition());
		// a failed start leaves nothing running for the next start or a stop to end
		recognizer.stopRecognition();
		idle();
		// The stop after the failed starts adds no event, so the list ends at error 7.
		assertEquals(List.of("error 4 5001", "end 4", "finished 4", "error 5 5001",
				"error 6 5001", "end 6", "finished 6", "error 7 5012"), events);
	}

	@Test
	public void aStartDuringOrRightAfterASessionKeepsItsAudioAndStop() throws Exception {
		license();
		recognizer.startRecognition(new RecognizeConfig(ZH, 1, 1));
		write(pcm(300, 8000));
		// Starts a short session while realtime session 1 is still open; the test expects session
		// 2 still to get its own 400 ms result.
		recognizer.startRecognition(new RecognizeConfig(ZH, 0, 2));
		write(pcm(400, 8000, 600, 0));
		recognizer.stopRecognition();
		recognizer.startRecognition(new RecognizeConfig(ZH, 0, 3));
		write(pcm(200, 8000, 600, 0));
		recognizer.stopRecognition();
		idle();
		// containsAll checks that the events are present, not their order; the message prints the
		// full list when it fails.
		assertTrue(events.toString(), events.containsAll(List.of("result 2 [speech 400 ms]", "finished 2",
				"begin 3", "result 3 [speech 200 ms]", "finished 3")));
	}
}
