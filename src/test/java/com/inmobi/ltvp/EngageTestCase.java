/*
 * Base for Robolectric tests: each test starts a fresh Activity and IMLTVPEvents against a local
 * EngageServer that receives the SDK's HTTP traffic through a proxy setting. Helpers simulate
 * connectivity changes, drive the main looper until a condition holds, write the action XML the
 * server answers with, and filter the server's recorded requests. The server and the SDK's
 * receiver are static, so they persist across tests in one run.
 */
package com.inmobi.ltvp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.inmobi.ltvp.events.IMLTVPEvents;
import com.inmobi.ltvp.util.IMAppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.EngageServer;

/**
 * Starts the app as a game does: an Activity and IMLTVPEvents.getInstance, with the server
 * stand-in behind the SDK's URLs. The SDK's singletons live on from one test to the next, as in
 * one app process, while each test gets a new Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngageTestCase {

	/**
	 * Shared by all tests so that request history and the action folder persist across them.
	 */
	protected static EngageServer server;
	protected static File actionFolder;
	/** The SDK's connectivity receiver, registered by the first start of the app in this run. */
	private static BroadcastReceiver sdkReceiver;

	protected Activity activity;
	protected IMLTVPEvents events;

	@Before
	public void startApp() throws IOException {
		// Created once per run. The folder is where serveAction writes the action XML the server
		// reads.
		if (server == null) {
			actionFolder = Files.createTempDirectory("actions").toFile();
			server = new EngageServer(actionFolder, "timeinterval=1&maxevents=20&maxdbcount=50");
			// Java's http.proxyHost and http.proxyPort apply to HttpURLConnection, so requests to
			// the SDK's own http URLs reach this local server.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		}
		// Each test gets a new Application, so the device id is set again every time.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-1");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		events = IMLTVPEvents.getInstance(activity);
		// Robolectric drops the uploader's pending ping at the end of each test, as the end of a
		// process would; the SDK's start clears the handle for that case.
		IMAppUtils.setStartHandle(false);
		// Only the first test's Application has the SDK's receiver registered. get(0) takes the
		// first receiver that matches the connectivity action.
		if (sdkReceiver == null) {
			sdkReceiver = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
					new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).get(0);
		}
	}

	/** Sets the device's connectivity and tells the SDK's receiver, as the system does. */
	protected void setConnected(boolean connected) {
		// A null network matches the disconnected case in IMAppConnectivityReceiver.isConnected.
		NetworkInfo network = connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null;
		// The state is set on both the SDK's context and the activity, so whichever one is asked
		// reports the same network.
		for (Context context : new Context[] { IMAppUtils.getContext(), activity }) {
			shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(network);
		}
		// The receiver is called directly instead of through a broadcast.
		sdkReceiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Runs the main looper and the clock, 100 ms a step, until the condition holds, giving the
	 * SDK's threads time to work.
	 */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// At most 300 steps: 30 seconds of looper time but only about 6 seconds of real sleep,
		// which gives background threads time to run. The final check fails the test if the
		// condition still does not hold.
		for (int step = 0; step < 300 && !condition.call(); step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue("condition not met in time", condition.call());
	}

	/** Has the server answer the slot's action request with one action of this type. */
	protected static void serveAction(long slot, String type, String body) throws IOException {
		// The file is named after the slot, and type and body are inserted into the XML without
		// escaping.
		Files.write(new File(actionFolder, slot + ".xml").toPath(), ("<actions><action type=\""
				+ type + "\">" + body + "</action></actions>").getBytes("UTF-8"));
	}

	/** The action requests that the server received for this slot. */
	protected static int actionRequests(long slot) {
		int count = 0;
		for (EngageServer.Request request : requests("/magneto/v1/action.xml")) {
			// The slot is compared as text, for example slot 41 against the form value "41".
			count += request.form.get("slot_id").equals(Long.toString(slot)) ? 1 : 0;
		}
		return count;
	}

	/** What the server received at this path, oldest first. */
	protected static List<EngageServer.Request> requests(String path) {
		List<EngageServer.Request> found = new ArrayList<EngageServer.Request>();
		for (EngageServer.Request request : server.getRequests()) {
			// The match is a substring test, so a path can appear anywhere in the URL.
			if (request.url.contains(path)) {
				found.add(request);
			}
		}
		return found;
	}
}
