/*
 * Runs the SDK's player and then its recorder on the desktop. For each one, main blocks on a latch
 * that the listener releases when the work ends or fails. The system is inited first and released
 * last, after both components have been released.
 */
package com.velvalia.hcicloudsdk.pc.example;

import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogItem;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.pc.asr.recorder.ASRRecorder;
import com.velvalia.hcicloudsdk.pc.tts.player.TTSPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent;
import com.velvalia.hcicloudsdk.player.TTSPlayerListener;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder.RecorderEvent;
import com.velvalia.hcicloudsdk.recorder.ASRRecorderListener;

import java.util.concurrent.CountDownLatch;

/**
 * The SDK on the desktop: speaks a text through the player, then recognises a sound file (16 kHz
 * 16-bit PCM) through the recorder, and prints what they tell.
 * Usage: SpeakAndRecognize TEXT FILE
 */
public class SpeakAndRecognize {

	public static void main(String[] args) throws InterruptedException {
		// Wrong usage exits with code 2, apart from code 1 for a failed init.
		if (args.length != 2) {
			System.out.println("usage: SpeakAndRecognize TEXT FILE");
			System.exit(2);
		}
		// A null context skips the push and ad startup in hciInit; the auth path is the temp
		// folder.
		int err = HciCloudSys.hciInit("authPath=" + System.getProperty("java.io.tmpdir"), null);
		if (err != 0) {
			System.out.println("init failed: " + HciCloudSys.hciGetErrorInfo(err));
			System.exit(1);
		}

		// The count is 1, so the first end or error releases main, and any later countDown has no
		// effect.
		final CountDownLatch spoken = new CountDownLatch(1);
		TTSPlayer player = new TTSPlayer();
		player.init("initCapKeys=tts.cloud.wangjing", new TTSPlayerListener() {
			public void onPlayerEventStateChange(PlayerEvent event) {
				System.out.println("player: " + event);
				if (event == PlayerEvent.PLAYER_EVENT_END) {
					spoken.countDown();
				}
			}

			public void onPlayerEventProgressChange(PlayerEvent event, int textStart, int textEnd) {
				System.out.println("player: " + event + " " + textStart + " " + textEnd);
			}

			public void onPlayerEventPlayerError(PlayerEvent event, int errorType) {
				System.out.println("player: " + event + " " + HciCloudSys.hciGetErrorInfo(errorType));
				// An error also releases the latch, or main would wait forever when playback
				// fails.
				spoken.countDown();
			}
		});
		player.play(args[0], "capKey=tts.cloud.wangjing,audioFormat=pcm16k16bit");
		spoken.await();
		player.release();

		// The desktop's microphone stand-in (stubs/) hears the file.
		System.setProperty("stubs.sound.capture", args[1]);
		final CountDownLatch recognised = new CountDownLatch(1);
		ASRRecorder recorder = new ASRRecorder();
		recorder.init("initCapKeys=asr.cloud.freetalk", new ASRRecorderListener() {
			public void onRecorderEventStateChange(RecorderEvent event) {
				System.out.println("recorder: " + event);
				// A no-voice event ends the wait just as a result or an error does.
				if (event == RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT) {
					recognised.countDown();
				}
			}

			public void onRecorderEventRecogFinsh(RecorderEvent event, AsrRecogResult result) {
				// Every candidate in the result is printed, not only the first.
				for (AsrRecogItem item : result.getRecogItemList()) {
					System.out.println("recognised: " + item.getRecogResult());
				}
				recognised.countDown();
			}

			public void onRecorderEventError(RecorderEvent event, int error) {
				System.out.println("recorder: " + event + " " + HciCloudSys.hciGetErrorInfo(error));
				recognised.countDown();
			}

			public void onRecorderRecording(byte[] buffer, int volume) {
			}
		});
		// Uses the same capability key as init and the 16 kHz 16-bit format the input file must be
		// in.
		recorder.start("capKey=asr.cloud.freetalk,audioFormat=pcm16k16bit", null);
		recognised.await();
		recorder.release();
		// The system is released last, after both components; this also stops push and ads if they
		// were started.
		HciCloudSys.hciRelease();
	}
}
