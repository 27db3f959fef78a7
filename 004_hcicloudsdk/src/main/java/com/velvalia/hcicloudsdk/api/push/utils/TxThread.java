/*
 * Base thread whose work loop ends once Close clears running; Close also wakes a SleepInterval
 * that is waiting.
 */
package com.velvalia.hcicloudsdk.api.push.utils;

/**
 * 推送与广告的工作线程：running 为 false 时退出循环，Close 唤醒正在休眠的线程
 */
public class TxThread extends Thread {

	protected volatile boolean running = true;

	private final Object sleepLock = new Object();

	/**
	 * 休眠 millis 毫秒，Close 时提前返回
	 */
	public void SleepInterval(long millis) {
		long end = System.currentTimeMillis() + millis;
		synchronized (sleepLock) {
			long left = millis;
			while (running && left > 0) {
				try {
					sleepLock.wait(left);
				} catch (InterruptedException e) {
					return;
				}
				// The time left is taken from the fixed end time, so after an early wakeup the
				// wait goes on for only the remaining time, not a fresh millis.
				left = end - System.currentTimeMillis();
			}
		}
	}

	public void Close() {
		running = false;
		synchronized (sleepLock) {
			sleepLock.notifyAll();
		}
	}
}
