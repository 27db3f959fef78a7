/*
 * Tests the mind intent API through a single session. A recognise call before session start is
 * rejected. A sentence with two requests gives two items in sentence order. A confirmed item
 * becomes the context for a follow-up, while an item that was never returned cannot be confirmed.
 * Stopping the session a second time fails. Each test ends with the mind engine and the SDK
 * released.
 */
package com.velvalia.hcicloudsdk.common.mind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.api.mind.HciCloudMind;
import com.velvalia.hcicloudsdk.common.HciErrorCode;
import com.velvalia.hcicloudsdk.common.Session;

import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

public class HciCloudMindTest {

	static String describe(MindRecogResultItem item) {
		// The TreeMap sorts the parameters by key, so date comes before location and the strings
		// compare reliably.
		return item.getArea() + "/" + item.getIntent() + " " + new TreeMap<String, String>(item.getRecogResultIntentParamMap());
	}

	@Test
	public void recognisesIntentsAndConfirmsOne() {
		assertEquals(0, HciCloudSys.hciInit("appKey=test", null));
		assertEquals(0, HciCloudMind.hciMindInit("capKey=mind.cloud"));
		Session session = new Session();
		MindRecogResult result = new MindRecogResult();
		// A Session object that was never started is rejected with HCI_ERR_SESSION_INVALID.
		assertEquals(HciErrorCode.HCI_ERR_SESSION_INVALID, HciCloudMind.hciMindRecog(session, null, "call Bob", result));
		assertEquals(0, HciCloudMind.hciMindSessionStart("capKey=mind.cloud", session));

		assertEquals(0, HciCloudMind.hciMindRecog(session, null, "What is the weather in New York tomorrow and call Alice", result));
		ArrayList<MindRecogResultItem> items = result.getRecogResultList();
		assertEquals(2, items.size());
		assertEquals("weather/query {date=tomorrow, location=New York}", describe(items.get(0)));
		assertEquals("telephone/call {name=Alice}", describe(items.get(1)));

		// a confirmed item is the context of what follows
		assertEquals(0, HciCloudMind.hciMindConfirmItem(session, items.get(0)));
		assertEquals(0, HciCloudMind.hciMindRecog(session, null, "and in London?", result));
		// The follow-up names only a place, yet comes back as weather/query through the confirmed
		// item.
		assertEquals("[weather/query {location=London}]", result.getRecogResultList().stream().map(HciCloudMindTest::describe).toList().toString());
		MindRecogResultItem other = new MindRecogResultItem();
		other.setArea("music");
		other.setIntent("play");
		// An item built by hand, which recognition never returned, cannot be confirmed.
		assertNotEquals(0, HciCloudMind.hciMindConfirmItem(session, other));

		assertEquals(0, HciCloudMind.hciMindSessionStop(session));
		// A stopped session is invalid again.
		assertEquals(HciErrorCode.HCI_ERR_SESSION_INVALID, HciCloudMind.hciMindSessionStop(session));
	}

	@After
	public void release() {
		assertEquals(0, HciCloudMind.hciMindRelease());
		assertEquals(0, HciCloudSys.hciRelease());
	}
}
