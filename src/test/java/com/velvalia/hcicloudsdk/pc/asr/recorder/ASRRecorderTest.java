package com.velvalia.hcicloudsdk.pc.asr.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammarId;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;
import com.velvalia.hcicloudsdk.recorder.RecorderLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The desktop recorder, in a plain JVM, records from the sound device stand-in. */
public class ASRRecorderTest {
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
		assertNull(log.next(1000));
		speak(RecorderLog.pcm(1000));
		recorder.start(CONFIG, null);
		log.await("NO_VOICE_INPUT");
		for (int i = 0; i < 1000 && recorder.getRecorderState() != ASRCommonRecorder.RECORDER_STATE_IDLE; i++) {
			Thread.sleep(10);
		}
		recorder.confirm("yes");
		assertEquals("ERROR ENGINE_ERROR 202", log.await("ERROR"));
	}

	@Test
	public void grammarLoadGivesAnIdThatUnloadFrees() {
		AsrGrammarId id = new AsrGrammarId();
		assertEquals(0, recorder.LoadGrammar("grammarType=wordlist", "yes\nno", id));
		assertTrue(id.getGrammarId() > 0);
		assertEquals(0, recorder.UnLoadGrammar(id));
		assertNotEquals(0, recorder.UnLoadGrammar(id));
	}

	@Test
	public void aFormatTheLineCannotTakeFailsTheInit() {
		assertEquals(-1, new JavaSoundRecorder().initRecorder("pcm48k16bit"));
	}

	@Test
	public void aFormatTheMicrophoneRefusesIsADeviceError() throws Exception {
		recorder.start("capKey=asr.cloud.freetalk,audioFormat=pcm48k16bit", null);
		assertEquals("ERROR", log.await("ERROR").split(" ")[0]);
	}
}
