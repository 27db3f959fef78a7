/*
 * Records a TTS player's listener calls as strings in arrival order. The methods are synchronized
 * because the calls come from the player's thread. Each BEGIN and each END adds a permit to its
 * own semaphore, so a test can block until each one has happened. seen() returns a copy, so a test
 * can read it while playback goes on.
 */
package com.velvalia.hcicloudsdk.player;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A TTS player's listener calls, in order: event names, "start-end" for progress, "ERROR code".
 * BUFFERING is left out (it comes whenever playback catches up with synthesis).
 */
public class PlayerLog implements TTSPlayerListener {
	private final List<String> seen = new ArrayList<String>();
	private final Semaphore begins = new Semaphore(0);
	private final Semaphore ends = new Semaphore(0);

	public synchronized void onPlayerEventStateChange(TTSCommonPlayer.PlayerEvent event) {
		if (event != TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BUFFERING) {
			// Keeps only the part after the prefix, for example BEGIN.
			seen.add(event.name().substring("PLAYER_EVENT_".length()));
		}
		if (event == TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_BEGIN) {
			// One permit per BEGIN, so each awaitBegin consumes one play's start.
			begins.release();
		}
		if (event == TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_END) {
			ends.release();
		}
	}

	public synchronized void onPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent event, int start, int end) {
		seen.add(start + "-" + end);
	}

	public synchronized void onPlayerEventPlayerError(TTSCommonPlayer.PlayerEvent event, int errorCode) {
		seen.add("ERROR " + errorCode);
	}

	public synchronized List<String> seen() {
		return new ArrayList<String>(seen);
	}

	public void awaitBegin() throws InterruptedException {
		// Fails after 30 s instead of waiting forever when the event never comes.
		assertTrue(begins.tryAcquire(30, TimeUnit.SECONDS));
	}

	public void awaitEnd() throws InterruptedException {
		assertTrue(ends.tryAcquire(30, TimeUnit.SECONDS));
	}
}
