package com.velvalia.hcicloudsdk.recorder;

import static org.junit.Assert.assertNotNull;

import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder.RecorderEvent;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The recorders' tests' listener: what the recorder told, and 16 kHz 16-bit PCM to record. */
public class RecorderLog implements ASRRecorderListener {
	/** Events without their prefix, a result as "RESULT text", an error as "ERROR event code". */
	public final List<String> seen = new CopyOnWriteArrayList<>();
	public final List<Integer> volumes = new CopyOnWriteArrayList<>();
	private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

	private void add(String s) {
		seen.add(s);
		queue.add(s);
	}

	@Override
	public void onRecorderEventStateChange(RecorderEvent event) {
		add(event.name().substring(15));
	}

	@Override
	public void onRecorderEventRecogFinsh(RecorderEvent event, AsrRecogResult result) {
		add("RESULT " + result.getRecogItemList().get(0).getRecogResult());
	}

	@Override
	public void onRecorderEventError(RecorderEvent event, int error) {
		add("ERROR " + event.name().substring(15) + " " + error);
	}

	@Override
	public void onRecorderRecording(byte[] buffer, int volume) {
		volumes.add(volume);
	}

	/** Waits for the next entry starting with prefix (skipping others) and returns it. */
	public String await(String prefix) throws InterruptedException {
		for (String s; (s = queue.poll(20, TimeUnit.SECONDS)) != null;) {
			if (s.startsWith(prefix)) {
				return s;
			}
		}
		assertNotNull("no " + prefix + " in " + seen, null);
		return null;
	}

	/** The next entry within the time given, or null. */
	public String next(long ms) throws InterruptedException {
		return queue.poll(ms, TimeUnit.MILLISECONDS);
	}

	/** Alternate silence and a 440 Hz tone (amplitude 8000), lengths in ms, silence first. */
	public static byte[] pcm(int... ms) {
		int total = 0;
		for (int m : ms) {
			total += m * 16;
		}
		byte[] b = new byte[total * 2];
		for (int i = 0, at = 0; i < ms.length; at += ms[i++] * 16) {
			for (int n = 0; i % 2 == 1 && n < ms[i] * 16; n++) {
				short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000));
				b[2 * (at + n)] = (byte) s;
				b[2 * (at + n) + 1] = (byte) (s >> 8);
			}
		}
		return b;
	}
}
