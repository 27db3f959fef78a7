/*
 * Tests the push and advertisement features that HciCloudSys.hciInit starts when it is given an
 * Android context, using one local PushAdServer for the whole class. The start helper writes an
 * account file, puts its path in the hci.stub.txAccount property and inits the SDK; after each
 * test, release undoes both. Tests queue an ad or a push on the server and use await to poll until
 * a notification with the expected title appears. click then fires the notification and checks the
 * opened URL and the report line the server received. Other tests cover a missing network, an
 * account without appChannel, and a click report sent to a server that never answers.
 */
package com.velvalia.hcicloudsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.velvalia.stubs.push.PushAdServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push and ads from HciCloudSys.hciInit(config, context) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAdTest {
	private static PushAdServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		// The "ak" and "dk" keys match the appKey and developerKey written into the account file
		// by start.
		server = new PushAdServer("ak", "dk", 0, 0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@After
	public void release() {
		HciCloudSys.hciRelease();
		// Cleared so that a later hciInit does not pick up this test's account file.
		System.clearProperty("hci.stub.txAccount");
	}

	private void start(boolean complete) throws Exception {
		// The same settings serve as both pushJson and advertisementJson, each pointing at the
		// server's URL.
		String json = "{\"switch\":\"1\",\"interval\":\"60\",\"startDelay\":\"0\",\"url\":\"" + server.url() + "\"}";
		File account = File.createTempFile("txaccount", ".txt");
		account.deleteOnExit();
		// complete=false leaves out appChannel; the no-network test shows that such an account
		// starts nothing.
		Files.writeString(account.toPath(), "appKey=ak\ndeveloperKey=dk\ntid=11\neid=22\nserverAddressType=local\n"
				+ (complete ? "appChannel=33\n" : "") + "pushJson=" + json + "\nadvertisementJson=" + json + "\n");
		System.setProperty("hci.stub.txAccount", account.getPath());
		assertEquals(0, HciCloudSys.hciInit("appKey=ak,developerKey=dk", app));
	}

	/**
	 * Polls up to 400 times with 50 ms between tries, about 20 s, and idles the main looper on
	 * each pass so that work posted there runs before the condition is checked.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	private Notification notification(String title) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Matches on the notification's title extra and returns the first match, or null when
			// none is shown.
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				return n;
			}
		}
		return null;
	}

	private Notification awaitNotification(String title) throws InterruptedException {
		await(() -> notification(title) != null);
		return notification(title);
	}

	/** Clicks n: its target is opened and the server gets the report. */
	private void click(Notification n, String url, String report) throws Exception {
		// await idles the main looper on each pass, and the started activity is read only after
		// the report has reached the server.
		n.contentIntent.send();
		await(() -> server.received().contains(report));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(url, opened.getDataString());
	}

	@Test
	public void adIsPulledShownAndItsClickReported() throws Exception {
		server.addAd(new JSONObject().put("ad_id", "7").put("title", "Ad 7").put("content", "seven")
				.put("action_type", 1).put("url", "https://127.0.0.1/ad7"));
		start(true);
		Notification n = awaitNotification("Ad 7");
		assertEquals("seven", n.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(n.getLargeIcon()); // the placeholder asset
		click(n, "https://127.0.0.1/ad7", "31003 7");
	}

	/** With an ad notification up, the push's own click is reported. */
	@Test
	public void pushIsShownAndItsClickReported() throws Exception {
		server.addAd(new JSONObject().put("ad_id", "8").put("title", "Ad 8"));
		// The server outlives single tests, so entries are counted from before start; the push is
		// sent only after this run has added a new one.
		int auths = count("9001");
		start(true);
		awaitNotification("Ad 8");
		await(() -> count("9001") > auths);
		server.push(new JSONObject().put("pushId", "p1").put("title", "Push 1").put("actionType", 1)
				.put("url", "https://127.0.0.1/p1"));
		click(awaitNotification("Push 1"), "https://127.0.0.1/p1", "9002 p1");
	}

	@Test
	public void noNetworkOrUnavailableAccountStartsNothing() throws Exception {
		// Only entries received after this index are checked, leaving out those from earlier
		// tests.
		int before = server.received().size();
		// With no active network the ad thread logs "NetWork InValid" under the AdPullThread tag,
		// and the test waits for that line.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(true);
		await(() -> ShadowLog.getLogsForTag("AdPullThread").stream().anyMatch(l -> l.msg.contains("NetWork InValid")));
		// The second start uses an account without appChannel, with the network still missing.
		HciCloudSys.hciRelease();
		start(false);
		// Gives any started work 500 ms, then runs the main looper, so that anything sent would
		// show up in the checks below.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> received = server.received().subList(before, server.received().size());
		assertFalse(received.toString(), received.contains("31002") || received.contains("9504"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	/** An ad click is reported off the main thread: a server slow to answer doesn't hold it. */
	@Test
	public void adClickReportDoesNotHoldTheMainThread() throws Exception {
		// A backlog of 1 and no accept call: a connection is made but never answered.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Sends the click broadcast directly, with the silent socket as the report URL.
			app.sendBroadcast(new Intent("HciCloudNotifyClick").setPackage(app.getPackageName())
					.putExtra("hci_notify_url", "http://127.0.0.1:" + silent.getLocalPort() + "/")
					.putExtra("hci_notify_post_data", "{}"));
			long start = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idle();
			// Idling the main looper must come back within 5 s (5_000_000_000 ns) even though the
			// report gets no reply.
			assertTrue(System.nanoTime() - start < 5_000_000_000L);
		}
	}

	private static int count(String entry) {
		// Counts exact matches only, so "9001" does not match an entry that merely contains it.
		return (int) server.received().stream().filter(entry::equals).count();
	}
}
