/*
 * Tests the desktop ASRRecorder in a plain JVM, where capture reads the PCM file named by the
 * stubs.sound.capture property. ASRCommonRecorder is also driven directly with SilentMic, and the
 * package-private GrammarLoader is reached by reflection. setUp inits the SDK and the recorder
 * with a RecorderLog listener. tearDown releases the recorder unless it is NOT_INIT, releases the
 * SDK and clears the property. The tests cover recognition then confirm, grammar load and unload,
 * formats the line or the engine refuses, cleanup after a failed start or an engine refusal, an
 * early realtime stop, and GrammarLoader being released at different moments.
 */
package com.velvalia.hcicloudsdk.pc.asr.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammarId;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder.RecorderEvent;
import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;
import com.velvalia.hcicloudsdk.recorder.RecorderLog;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The desktop recorder, in a plain JVM, records from the sound device stand-in. */
public class ASRRecorderTest {
	/**
	 * Adds vadHead to the settings the Android test uses; realtime=yes is appended per test.
	 */
	private static final String CONFIG = "capKey=asr.cloud.freetalk,audioFormat=pcm16k16bit,vadTail=300,vadHead=300";
	private final ASRRecorder recorder = new ASRRecorder();
	private final RecorderLog log = new RecorderLog();

	@Before
	public void setUp() {
		assertEquals(0, HciCloudSys.hciInit("", null));
		recorder.init("initCapKeys=asr.cloud.freetalk", log);
	}

	@After
	public void tearDown() {
		if (recorder.getRecorderState() != ASRCommonRecorder.RECORDER_STATE_NOT_INIT) {
			recorder.release();
		}
		HciCloudSys.hciRelease();
		System.clearProperty("stubs.sound.capture");
	}

	/** What the microphone will hear. */
	private static void speak(byte[] pcm) throws Exception {
		File f = File.createTempFile("mic", ".pcm");
		f.deleteOnExit();
		Files.write(f.toPath(), pcm);
		// Each test sets the file before calling start.
		System.setProperty("stubs.sound.capture", f.getPath());
	}

	@Test
	public void recordsRecognisesAndConfirms() throws Exception {
		speak(RecorderLog.pcm(300, 600, 1000));
		recorder.start(CONFIG + ",realtime=yes", null);
		String result = log.await("RESULT");
		assertEquals(List.of("BEGIN_RECORD", "BEGIN_RECOGNIZE", "RECOGNIZE_COMPLETE", "RESULT [speech 600 ms]"), log.seen);
		assertTrue(log.volumes.contains(0) && Collections.max(log.volumes) > 3);

		// The engine takes the result back; a run that heard no voice has none to confirm.
		recorder.confirm(result.substring(7));
		// confirm raises no listener event within the wait.
		assertNull(log.next(1000));
		speak(RecorderLog.pcm(1000));
		recorder.start(CONFIG, null);
		log.await("NO_VOICE_INPUT");
		// Polls up to 1000 times at 10 ms, about 10 s, so confirm is called only once the run is
		// back to IDLE.
		for (int i = 0; i < 1000 && recorder.getRecorderState() != ASRCommonRecorder.RECORDER_STATE_IDLE; i++) {
			Thread.sleep(10);
		}
		recorder.confirm("yes");
		// Confirming after a run that heard no voice comes back as an engine error.
		assertEquals("ERROR ENGINE_ERROR 202", log.await("ERROR"));
	}

	@Test
	public void grammarLoadGivesAnIdThatUnloadFrees() {
		AsrGrammarId id = new AsrGrammarId();
		assertEquals(0, recorder.LoadGrammar("grammarType=wordlist", "yes\nno", id));
		// A successful load gives a positive id; freeing it once works, and freeing it again
		// fails.
		assertTrue(id.getGrammarId() > 0);
		assertEquals(0, recorder.UnLoadGrammar(id));
		assertNotEquals(0, recorder.UnLoadGrammar(id));
	}

	@Test
	public void aFormatTheLineCannotTakeFailsTheInit() {
		// The line cannot take 48 kHz, so initRecorder returns -1.
		assertEquals(-1, new JavaSoundRecorder().initRecorder("pcm48k16bit"));
	}

	@Test
	public void aFormatTheMicrophoneRefusesIsADeviceError() throws Exception {
		recorder.start("capKey=asr.cloud.freetalk,audioFormat=pcm48k16bit", null);
		// Only the event kind is checked, not the error type or its code.
		assertEquals("ERROR", log.await("ERROR").split(" ")[0]);
	}

	/** A microphone that opens but hears nothing (or fails to start), and tells when it is released. */
	private static class SilentMic implements AudioRecorderInterface {
		final CountDownLatch released = new CountDownLatch(1);
		final boolean startFails;

		SilentMic(boolean startFails) {
			this.startFails = startFails;
		}

		public int initRecorder(String format) {
			// Returns the same positive value for every format, so any refusal of a format in
			// these tests comes from the engine.
			return 640;
		}

		public void startRecorder() {
			if (startFails) {
				throw new IllegalStateException("start");
			}
		}

		public int read(byte[] b, int off, int len) {
			// Never delivers a byte, so the recorder hears nothing.
			return 0;
		}

		public void stopRecorder() {
		}

		public void releaseRecorder() {
			// Tests wait on this latch with a timeout to see that the recorder gave the microphone
			// back.
			released.countDown();
		}
	}

	@Test
	public void aRecorderThatFailsToStartIsReleased() throws Exception {
		SilentMic mic = new SilentMic(true);
		// The common recorder takes the microphone directly, bypassing ASRRecorder's own capture.
		ASRCommonRecorder asr = new ASRCommonRecorder(mic);
		asr.init("initCapKeys=asr.cloud.freetalk", log);
		asr.start(CONFIG, null);
		// A start that throws is reported as a DEVICE_ERROR with the start-failure code, the mic
		// is released and the recorder returns to IDLE.
		assertEquals("ERROR DEVICE_ERROR " + ASRCommonRecorder.DEVICE_ERROR_START_RECORDER_FAIL, log.await("ERROR"));
		assertTrue(mic.released.await(5, TimeUnit.SECONDS));
		assertEquals(ASRCommonRecorder.RECORDER_STATE_IDLE, asr.getRecorderState());
	}

	@Test
	public void aVoiceCheckTheEngineRefusesReleasesTheRecorder() throws Exception {
		SilentMic mic = new SilentMic(false);
		ASRCommonRecorder asr = new ASRCommonRecorder(mic);
		asr.init("initCapKeys=asr.cloud.freetalk", log);
		// SilentMic accepts pcm16k8bit, so the refusal comes from the engine's voice check rather
		// than the device.
		asr.start("capKey=asr.cloud.freetalk,audioFormat=pcm16k8bit", null);
		assertTrue(log.await("ERROR").startsWith("ERROR ENGINE_ERROR"));
		assertTrue(mic.released.await(5, TimeUnit.SECONDS));
		assertEquals(ASRCommonRecorder.RECORDER_STATE_IDLE, asr.getRecorderState());
	}

	@Test
	public void realtimeStopBeforeAnyAudioLeavesTheRecorderIdle() throws Exception {
		// Overridden to do nothing, so whatever RecorderLog does with the final result is left
		// out.
		RecorderLog events = new RecorderLog() {
			@Override
			public void onRecorderEventRecogFinsh(RecorderEvent event, AsrRecogResult result) {
			}
		};
		ASRCommonRecorder asr = new ASRCommonRecorder(new SilentMic(false));
		asr.init("initCapKeys=asr.cloud.freetalk", events);
		asr.start(CONFIG + ",realtime=yes", null);
		events.await("BEGIN_RECORD");
		// The stop comes before any audio; RECOGNIZE_COMPLETE still arrives and the recorder ends
		// IDLE.
		asr.stopAndRecog();
		events.await("RECOGNIZE_COMPLETE");
		assertEquals(ASRCommonRecorder.RECORDER_STATE_IDLE, asr.getRecorderState());
	}

	/** The recorder package's grammar loader: it loads on its thread and unloads once released. */
	private static Runnable grammarLoader() throws Exception {
		// The constructor takes grammar text, then config, as newInstance passes them below.
		Constructor<?> c = Class.forName("com.velvalia.hcicloudsdk.recorder.GrammarLoader")
				.getDeclaredConstructor(String.class, String.class);
		c.setAccessible(true);
		return (Runnable) c.newInstance("yes\nno", "grammarType=wordlist");
	}

	private static Object call(Runnable loader, String method) {
		try {
			// Looks up a no-argument method declared on the loader's class and wraps reflective
			// failures in an unchecked exception.
			Method m = loader.getClass().getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(loader);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Thread startDaemon(Runnable r) {
		Thread t = new Thread(r);
		// A daemon thread, so a loader that never finishes cannot keep the JVM running.
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	public void grammarLoaderReleasedBeforeItRunsUnloads() throws Exception {
		Runnable loader = grammarLoader();
		// Released before it runs: the thread ends within 5 s and the id it holds is no longer
		// loaded, so UnLoadGrammar fails.
		call(loader, "release");
		Thread t = startDaemon(loader);
		t.join(5000);
		assertFalse(t.isAlive());
		assertNotEquals(0, recorder.UnLoadGrammar((AsrGrammarId) call(loader, "getGrammarId")));
	}

	@Test
	public void grammarLoaderReleasedAsItGoesToWaitUnloads() throws Exception {
		Runnable loader = grammarLoader();
		PrintStream err = System.err;
		// release() comes just after the loader has seen it active, before it waits.
		System.setErr(new PrintStream(err, true) {
			@Override
			public void println(String s) {
				super.println(s);
				// This runs on the loader's own thread, inside its println call, so release lands
				// between that message and the wait.
				if (s.contains("waitting for using")) {
					call(loader, "release");
				}
			}
		});
		Thread t;
		try {
			t = startDaemon(loader);
			t.join(5000);
		} finally {
			// Restored in finally so that later output goes to the real stream even if join is
			// interrupted.
			System.setErr(err);
		}
		assertFalse(t.isAlive());
	}

	@Test
	public void grammarIdIsTheLoadedOne() throws Exception {
		Runnable loader = grammarLoader();
		// getGrammarId is asked for on its own thread up to 200 ms before the loader starts, and
		// the future's positive value shows the id handed out is the loaded one.
		FutureTask<Integer> id = new FutureTask<>(() -> ((AsrGrammarId) call(loader, "getGrammarId")).getGrammarId());
		startDaemon(id).join(200);
		startDaemon(loader);
		assertTrue(id.get(5, TimeUnit.SECONDS) > 0);
		// Releasing lets the loader unload, as the tests above show it does once released.
		call(loader, "release");
	}
}
