/*
 * Tests IMLTVPEvents end to end. Each call stores an event in IMAppDatabaseManager, and the
 * uploader posts the stored events to /storm/v1/event once the device is connected. The payload
 * field of a post is a JSON array of sessions; each session has a session object (ss id, uid, p)
 * and its events, written with short keys such as t for the type. The helpers connect, wait for
 * the store to empty, then read back the posts sent since the test began and pick out the current
 * session's events. Bad arguments throw IllegalArgumentException with fixed messages.
 */
package com.inmobi.ltvp.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.SystemClock;

import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.ltvp.EngageTestCase;
import com.inmobi.ltvp.db.IMAppDatabaseManager;
import com.inmobi.ltvp.events.IMLTVPEvents.IMItemType;
import com.inmobi.ltvp.events.IMLTVPEvents.IMSectionStatus;
import com.inmobi.ltvp.net.NetworkManager;
import com.inmobi.ltvp.util.IMAppUtils;
import com.inmobi.ltvp.util.SessionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubserver.EngageServer;

public class IMLTVPEventsTest extends EngageTestCase {

	/**
	 * These are the posts already logged when the test starts. Later counts and the subList in
	 * uploadedSessions start from this number, so only this test's posts are seen.
	 */
	private int postsBefore;

	@Before
	public void countPosts() {
		postsBefore = requests("/storm/v1/event").size();
	}

	/** Connects the device and waits until every stored event is gone. */
	private void upload() throws Exception {
		setConnected(true);
		// This returns only once the store is empty, whether the events were sent or a refused
		// batch was dropped.
		await(() -> IMAppDatabaseManager.getInstance().getEvents().isEmpty());
	}

	/** Uploads; returns the sessions that this test's uploads sent, oldest first. */
	private List<JSONObject> uploadedSessions() throws Exception {
		upload();
		List<JSONObject> sessions = new ArrayList<JSONObject>();
		List<EngageServer.Request> posts = requests("/storm/v1/event");
		for (EngageServer.Request request : posts.subList(postsBefore, posts.size())) {
			JSONArray payload = new JSONArray(request.form.get("payload"));
			for (int i = 0; i < payload.length(); i++) {
				sessions.add(payload.getJSONObject(i));
			}
		}
		return sessions;
	}

	/** The events of the current session that reached the server. */
	private List<JSONObject> uploadedEvents() throws Exception {
		// The session id is read before uploading, and events of earlier sessions are skipped by
		// matching each session's ss against it.
		String sessionId = SessionInfo.getSessionId(IMAppUtils.getContext());
		List<JSONObject> sent = new ArrayList<JSONObject>();
		for (JSONObject session : uploadedSessions()) {
			if (session.getJSONObject("session").getString("ss").equals(sessionId)) {
				JSONArray list = session.getJSONArray("events");
				for (int i = 0; i < list.length(); i++) {
					sent.add(list.getJSONObject(i));
				}
			}
		}
		return sent;
	}

	/**
	 * fail throws an AssertionError, which this catch lets through; any other exception type also
	 * fails the test.
	 */
	private static void assertRejected(String message, Runnable call) {
		try {
			call.run();
			fail("accepted");
		} catch (IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void getInstanceKeepsTheAppContextFetchesTheConfigAndStartsTheUploader() throws Exception {
		assertSame(events, IMLTVPEvents.getInstance(activity));
		assertTrue(IMAppUtils.getContext() instanceof Application);
		// The served config's timeinterval of 1 arrives as 1000 ms, and maxdbcount as 50.
		await(() -> IMAppUtils.getTimeinterval() == 1000 && IMAppUtils.getMaxdbcount() == 50);
		assertEquals(1, requests("/iae-1.0-config/config").size());
		// A handler that has been set shows that the uploader has started.
		assertNotNull(NetworkManager.mHandler);
	}

	@Test
	public void sessionStartAndEndReachTheServerWithTheAppId() throws Exception {
		events.startSession("app-sessions", Collections.singletonMap("mode", "easy"));
		events.endSession(null);
		List<JSONObject> sent = uploadedEvents();

		assertEquals(2, sent.size());
		// The ss event carries the session's attributes under am; the es event carries ts in
		// milliseconds, which is checked to be within a minute of now.
		assertEquals("ss", sent.get(0).getString("t"));
		assertEquals("easy", sent.get(0).getJSONObject("am").getString("mode"));
		assertEquals("es", sent.get(1).getString("t"));
		assertTrue(Math.abs(System.currentTimeMillis() - sent.get(1).getLong("ts")) < 60000);
		List<EngageServer.Request> posts = requests("/storm/v1/event");
		// The app id travels in the app_id form field of the post.
		assertEquals("app-sessions", posts.get(posts.size() - 1).form.get("app_id"));
		// The store is already empty, so this second read needs no further upload and sees the
		// same posts.
		JSONObject session = uploadedSessions().get(0).getJSONObject("session");
		assertEquals(InternalSDKUtil.getODIN1("device-1"), session.getString("uid"));
		assertEquals("android", session.getString("p"));

		// An id made only of whitespace counts as empty, just as null does.
		assertRejected("appid cannot be null or empty", () -> events.startSession(" ", null));
		assertRejected("appid cannot be null or empty", () -> events.startSession(null, null));
	}

	@Test
	public void sectionsCarryLevelNameAndStatus() throws Exception {
		events.startSession("app-sections", null);
		// A blank name is left out: the lb event has ld but no ln, and it has no ls because
		// beginSection takes no status.
		events.beginSection(3, " ", null);
		events.endSection(3, "Forest", IMSectionStatus.FAILED, null);
		events.endSection(4, "Cave", IMSectionStatus.CANCELED, null);
		List<JSONObject> sent = uploadedEvents();

		assertEquals("lb", sent.get(1).getString("t"));
		assertEquals(3, sent.get(1).getInt("ld"));
		assertFalse(sent.get(1).has("ln"));
		assertFalse(sent.get(1).has("ls"));
		assertEquals("le", sent.get(2).getString("t"));
		assertEquals("Forest", sent.get(2).getString("ln"));
		// FAILED is sent as status 2 and CANCELED as 3; an endSection with no matching begin is
		// still sent.
		assertEquals(2, sent.get(2).getInt("ls"));
		assertEquals(3, sent.get(3).getInt("ls"));

		assertRejected("arguments cannot be null",
				() -> events.endSection(3, "Forest", null, null));
	}

	@Test
	public void itemsCarryNameTypeCountsAndCurrency() throws Exception {
		events.startSession("app-items", null);
		// Item types are coded as CONSUMABLE 1, DURABLE 2 and PERSONALIZATION 3; the arguments
		// land under in, it, ic, ca, ct and ld in order.
		events.acquireItem("sword", IMItemType.DURABLE, 2, 9.5, "gold", 4, null);
		// A count and cost of zero are accepted, and the blank currency is left out.
		events.acquireItem("hat", IMItemType.PERSONALIZATION, 0, 0, " ", 4, null);
		events.consumeItem("potion", IMItemType.CONSUMABLE, 1, 5, null);
		events.exchangeItem("gem", IMItemType.CONSUMABLE, 3, "shield", IMItemType.DURABLE, 1, 6,
				null);
		List<JSONObject> sent = uploadedEvents();

		JSONObject acquire = sent.get(1);
		assertEquals("ai", acquire.getString("t"));
		assertEquals("sword", acquire.getString("in"));
		assertEquals(2, acquire.getInt("it"));
		assertEquals(2, acquire.getInt("ic"));
		assertEquals(9.5, acquire.getDouble("ca"), 0);
		assertEquals("gold", acquire.getString("ct"));
		assertEquals(4, acquire.getInt("ld"));
		assertEquals(3, sent.get(2).getInt("it"));
		assertFalse(sent.get(2).has("ct"));
		JSONObject consume = sent.get(3);
		assertEquals("ci", consume.getString("t"));
		assertEquals(1, consume.getInt("it"));
		assertEquals(1, consume.getInt("ic"));
		// A consume event is sent with no ca key.
		assertFalse(consume.has("ca"));
		JSONObject exchange = sent.get(4);
		// The first item of the exchange goes under icn, ict and icc, and the second under ian,
		// iat and iac.
		assertEquals("ei", exchange.getString("t"));
		assertEquals("gem", exchange.getString("icn"));
		assertEquals(1, exchange.getInt("ict"));
		assertEquals(3, exchange.getInt("icc"));
		assertEquals("shield", exchange.getString("ian"));
		assertEquals(2, exchange.getInt("iat"));
		assertEquals(1, exchange.getInt("iac"));
		assertEquals(6, exchange.getInt("ld"));
	}

	@Test
	public void itemArgumentsAreChecked() {
		String empty = "arguments cannot be null or empty";
		String negative = "arguments cannot be negative";
		assertRejected(empty, () -> events.acquireItem(null, IMItemType.DURABLE, 1, 1, "gold", 1, null));
		assertRejected(empty, () -> events.acquireItem("sword", null, 1, 1, "gold", 1, null));
		// Both the name and the count are bad here, and the empty message wins, so emptiness is
		// checked first.
		assertRejected(empty, () -> events.acquireItem(" ", IMItemType.DURABLE, -1, 1, "gold", 1, null));
		assertRejected(negative, () -> events.acquireItem("sword", IMItemType.DURABLE, -1, 1, "gold", 1, null));
		// The cost is checked too: -0.5 is rejected.
		assertRejected(negative, () -> events.acquireItem("sword", IMItemType.DURABLE, 1, -0.5, "gold", 1, null));
		assertRejected(empty, () -> events.consumeItem("", IMItemType.DURABLE, 1, 1, null));
		assertRejected(negative, () -> events.consumeItem("potion", IMItemType.DURABLE, -1, 1, null));
		assertRejected(empty, () -> events.exchangeItem("gem", IMItemType.DURABLE, 1, " ", IMItemType.DURABLE, 1, 1, null));
		assertRejected(empty, () -> events.exchangeItem("gem", IMItemType.DURABLE, 1, "shield", null, 1, 1, null));
		assertRejected(negative, () -> events.exchangeItem("gem", IMItemType.DURABLE, 1, "shield", IMItemType.DURABLE, -1, 1, null));
	}

	@Test
	public void customEventCarriesItsNameAndParams() throws Exception {
		events.startSession("app-custom", null);
		events.trackCustomEvent("boss_beaten", Collections.singletonMap("hp", "3"));
		List<JSONObject> sent = uploadedEvents();

		assertEquals("ce", sent.get(1).getString("t"));
		assertEquals("boss_beaten", sent.get(1).getString("en"));
		assertEquals("3", sent.get(1).getJSONObject("am").getString("hp"));
		assertRejected("arguments cannot be null or empty", () -> events.trackCustomEvent(" ", null));
	}

	@Test
	public void uploadWaitsForAConnectionAndSendsEachSessionInOneBatch() throws Exception {
		setConnected(false);
		events.startSession("app-upload", null);
		String first = SessionInfo.getSessionId(IMAppUtils.getContext());
		events.trackCustomEvent("first", null);
		events.startSession("app-upload", null);
		events.trackCustomEvent("second", null);
		// Repeated waits give the uploader its chances to run while the device is offline; the
		// checks below show that nothing was posted.
		for (int i = 0; i < 30; i++) {
			await(() -> true);
		}
		assertEquals(postsBefore, requests("/storm/v1/event").size());
		// Two sessions, each a start plus one custom event, make four stored rows.
		assertEquals(4, IMAppDatabaseManager.getInstance().getEvents().size());

		List<JSONObject> sessions = uploadedSessions();
		// A single post carries both sessions, oldest first.
		assertEquals(postsBefore + 1, requests("/storm/v1/event").size());
		assertEquals(2, sessions.size());
		assertEquals(first, sessions.get(0).getJSONObject("session").getString("ss"));
		assertEquals("first", sessions.get(0).getJSONArray("events").getJSONObject(1).getString("en"));
		assertEquals("second", sessions.get(1).getJSONArray("events").getJSONObject(1).getString("en"));
	}

	@Test
	public void storeKeepsTheNewestRowsAndUploadSendsThemInBatchesOfTheConfiguredSize() throws Exception {
		await(() -> IMAppUtils.getMaxdbcount() == 50);
		setConnected(false);
		events.startSession("app-batches", null);
		for (int i = 0; i < 60; i++) {
			events.trackCustomEvent("e" + i, null);
		}
		// Only 20 rows come back from getEvents here, even though 50 are sent below. The 61 events
		// (the start plus e0 to e59) are trimmed to the newest 50, so the start and e0 to e9 are
		// dropped and e10 to e59 go out in three posts.
		assertEquals(20, IMAppDatabaseManager.getInstance().getEvents().size());
		List<JSONObject> sent = uploadedEvents();
		assertEquals(postsBefore + 3, requests("/storm/v1/event").size());
		assertEquals(50, sent.size());
		assertEquals("e10", sent.get(0).getString("en"));
		assertEquals("e59", sent.get(49).getString("en"));
	}

	@Test
	public void aBatchRefusedFiveTimesInARowIsDropped() throws Exception {
		events.startSession("app-refused", null);
		events.trackCustomEvent("say \"hi\"", null);
		long start = SystemClock.uptimeMillis();
		// While the server refuses, every post of the one batch fails.
		server.setRefusingEvents(true);
		try {
			upload();
		} finally {
			server.setRefusingEvents(false);
		}
		// The fifth refusal drops the batch, which is what empties the store and ends upload.
		assertEquals(postsBefore + 5, requests("/storm/v1/event").size());
		// one try a second, as the served config's timeinterval=1 says
		long took = SystemClock.uptimeMillis() - start;
		assertTrue(took + " ms", took >= 5000 && took < 8000);
	}
}
