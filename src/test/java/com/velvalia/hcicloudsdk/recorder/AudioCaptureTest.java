/*
 * Tests the capture path's parts directly: AudioBuffer's capacity and whole-frame reads,
 * AudioRecorder.stop from another thread, and Volume's reading of 8-bit near silence. Each test
 * builds its own objects and needs no sound device.
 */
package com.velvalia.hcicloudsdk.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The capture path's parts: the audio buffer, the recording loop and the volume meter. */
public class AudioCaptureTest {
	/**
	 * Flags 0, shared by the buffers built here.
	 */
	private static final IAudioBufferHandler HANDLER = new IAudioBufferHandler.Skeleton() {
		@Override
		public int getFlags() {
			return 0;
		}
	};

	@Test
	public void bufferHoldsSixtySecondsAt44kHz() {
		// Mono 16-bit at 44100 Hz for 60000 ms: 44100 × 2 × 60 = 5292000 bytes, which must fit and
		// leave the buffer full.
		AudioBuffer buffer = new AudioBuffer(1, 44100, 16, 60000, HANDLER);
		assertTrue(buffer.putDataNB(new byte[44100 * 2 * 60]));
		assertTrue(buffer.isFull());
	}

	@Test
	public void getTakesWholeFramesOfTheLengthAsked() {
		// A mono 16-bit frame is 2 bytes, so asking for 3 bytes throws. Asking for 2 at offset 1
		// gives {0, 1, 2} and leaves out[0] zero.
		AudioBuffer buffer = new AudioBuffer(1, 16000, 16, 100, HANDLER);
		assertTrue(buffer.putDataNB(new byte[] {1, 2, 3, 4}));
		assertThrows(IllegalArgumentException.class, () -> buffer.getDataNB(new byte[4], 0, 3));
		byte[] out = new byte[3];
		assertEquals(2, buffer.getDataNB(out, 1, 2));
		assertArrayEquals(new byte[] {0, 1, 2}, out);
	}

	@Test
	public void stopFromAnotherThreadEndsTheRecording() throws Exception {
		// prepare and finish do nothing and every read returns 0 bytes, so the recording loop runs
		// with no data until it is stopped.
		AudioRecorder recorder = new AudioRecorder() {
			@Override
			protected void prepare(IRecordAudioSink output) {
			}

			@Override
			protected void finish() {
			}

			@Override
			protected int readAudio(byte[] buffer) {
				return 0;
			}
		};
		IRecordAudioSink sink = new IRecordAudioSink() {
			public int sampleBits() {
				return 16;
			}

			public int sampleRate() {
				return 16000;
			}

			public int channels() {
				return 1;
			}

			public void write(byte[] data, int offset, int length) {
			}
		};
		// Daemon threads, so that a recording that never ends cannot hold the test run.
		Thread starter = new Thread(() -> recorder.start(sink));
		starter.setDaemon(true);
		starter.start();
		// join waits without a limit, so start must return while the recording goes on; the
		// one-second sleep lets the recording run.
		starter.join();
		Thread.sleep(1000);
		Thread stopper = new Thread(recorder::stop);
		stopper.setDaemon(true);
		stopper.start();
		// If the stopper is still alive after 5 s, stop has hung.
		stopper.join(5000);
		assertFalse(stopper.isAlive());
	}

	@Test
	public void eightBitNearSilenceHasNoVolume() {
		byte[] quiet = new byte[320];
		for (int i = 0; i < quiet.length; i++) {
			// 127 and 128 alternate, one step apart around the unsigned 8-bit midpoint of 128, and
			// this must read as volume 0.
			quiet[i] = (byte) (i % 2 == 0 ? 127 : 128);
		}
		assertEquals(0, Volume.calculateVolume(quiet, 8));
	}
}
