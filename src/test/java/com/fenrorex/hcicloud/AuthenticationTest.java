/*
 * Checks under Robolectric that a refused licence leaves the app unverified after two attempts,
 * and that the engine is released each time so it can be inited again. It also checks that the
 * engine's auth file in the cache is deleted on the first start but not on the second.
 */
package com.fenrorex.hcicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvalia.hcicloudsdk.api.HciCloudSys;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

	@Test
	public void signInIsRefusedReleasedAndRetried() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File stale = new File(context.getCacheDir(), "HCI_auth");
		File other = new File(context.getCacheDir(), "kept");
		// A second file lets the test tell a delete of that one file from a wiped folder.
		assertTrue(stale.createNewFile() && other.createNewFile());

		Authentication.INSTANCE.start(context);
		assertFalse(Authentication.INSTANCE.checkAndGetAuth());
		// both attempts inited the engine and had the licence refused; each released the engine
		assertEquals(2, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("hcicloud check auth failure : 113")).count());
		// A fresh init and release that both return 0 show that no earlier session was left open.
		assertEquals(0, HciCloudSys.hciInit("authPath=" + context.getCacheDir(), context));
		assertEquals(0, HciCloudSys.hciRelease());

		// the engine's old auth files are cleared once
		assertFalse(stale.exists());
		assertTrue(other.exists());
		assertTrue(stale.createNewFile());
		Authentication.INSTANCE.start(context);
		// The file outlasts the second start, which shows the clearing happens only once.
		assertTrue(stale.exists());
	}
}
