/*
 * Drives IMLTVPInterstitial through whole lifecycles. Each test serves an action for a slot from
 * EngageServer, loads it with the ActionRecorder as both listener and callback, and waits until
 * the recorder has seen the exact call string it expects. HTML actions are answered by the page
 * calling its own web view, ad actions open through IMAdInterstitial, and custom actions go
 * straight to the callback. The checks follow the action state and count the requests that reached
 * the server.
 */
package com.inmobi.ltvp.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.ltvp.EngageTestCase;
import com.inmobi.ltvp.actions.IMLTVPAction.IMActionState;
import com.inmobi.ltvp.actions.IMLTVPAction.IMLTVPPingType;
import com.inmobi.ltvp.container.IMAppEngageActionPrivate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.EngageServer;

public class IMLTVPInterstitialTest extends EngageTestCase {

	/**
	 * JUnit 4 makes a new test object for each method, so every test starts with an empty
	 * recorder.
	 */
	private final ActionRecorder recorder = new ActionRecorder();

	private void awaitSeen(String call) throws Exception {
		// The string must match a recorded call whole, as in "accept reward {\"coins\":50}", which
		// carries both the callback type and the JSON the page sent.
		await(() -> recorder.seen.contains(call));
	}

	private IMLTVPInterstitial load(long slot, String type) {
		IMLTVPInterstitial action = new IMLTVPInterstitial(activity, "app-actions", slot);
		action.setIMLTVPInterstitialListener(recorder);
		action.addIMLTVPCallback(type, recorder);
		action.loadAction();
		return action;
	}

	/** Loads an HTML action of this type, and plays its page finishing to load. */
	private IMLTVPInterstitial loadPage(long slot, String type) throws Exception {
		// The ping URLs are named by slot so that request counts stay apart between tests; slot
		// 31, for example, gives /gs-31 and /gf-31.
		serveAction(slot, type, "<gs>http://pings.example/gs-" + slot + "</gs><gf>http://pings.example/gf-"
				+ slot + "</gf><page><![CDATA[<html><a href=\"http://shop.example/\">Shop</a></html>]]></page>");
		IMLTVPInterstitial action = load(slot, type);
		await(() -> action.mWebView != null);
		WebView page = action.mWebView;
		// Nothing loads the HTML under test, so the view's client is told that the page has
		// finished, and only after that does the recorder see "loaded".
		shadowOf(page).getWebViewClient().onPageFinished(page, action.baseUrlString);
		awaitSeen("loaded");
		return action;
	}

	@Test
	public void htmlActionIsShownAnsweredByItsPageClosedAndPinged() throws Exception {
		IMLTVPInterstitial action = loadPage(31, IMLTVPAction.REWARD);
		assertEquals(IMActionState.READY, action.getActionState());
		// The web view is registered as its own JavaScript interface under the name appengage,
		// which is how the page reaches acceptAction and rejectAction on it.
		assertSame(action.mWebView, shadowOf(action.mWebView).getJavascriptInterface("appengage"));

		action.showAction();
		awaitSeen("show");
		assertEquals(IMActionState.ACTIVE, action.getActionState());
		action.mWebView.acceptAction("{\"coins\":50}");
		awaitSeen("accept reward {\"coins\":50}");
		ShadowDialog.getLatestDialog().dismiss();
		awaitSeen("dismiss");
		// After an accept, closing the screen leaves the action waiting for its goal ping, whereas
		// a rejected action goes back to INIT.
		assertEquals(IMActionState.AWAITING_ACTION, action.getActionState());

		action.registerPing(IMLTVPPingType.GOAL_SUCCESS);
		// The ping is sent off the UI thread, so the request count and the state are awaited
		// together; GOAL_SUCCESS fetches only the gs URL.
		await(() -> requests("/gs-31").size() == 1 && action.getActionState() == IMActionState.INIT);
		assertEquals(0, requests("/gf-31").size());
	}

	@Test
	public void rejectedActionClosesBackToInitAndAnActiveOneRefusesALoad() throws Exception {
		IMLTVPInterstitial action = loadPage(32, IMLTVPAction.VG);
		action.showAction();
		awaitSeen("show");
		// A load made while the action is ACTIVE is refused with INVALID_REQUEST.
		action.loadAction();
		awaitSeen("failed INVALID_REQUEST");

		action.mWebView.rejectAction("{\"why\":\"later\"}");
		awaitSeen("reject vg {\"why\":\"later\"}");
		// An accept that comes after a reject must not reach the callback.
		action.mWebView.acceptAction("{}");
		ShadowDialog.getLatestDialog().dismiss();
		awaitSeen("dismiss");
		assertFalse(recorder.seen.contains("accept vg {}"));
		assertEquals(IMActionState.INIT, action.getActionState());
		assertNull(action.mWebView);

		action.showAction();
		await(() -> true);
		// A show made in INIT must not report a second show.
		assertEquals(1, recorder.seen.stream().filter("show"::equals).count());
	}

	@Test
	public void adActionIsShownThroughTheAdSdk() throws Exception {
		serveAction(33, "ad", "<param key=\"nwid\">net-33</param>");
		IMLTVPInterstitial action = new IMLTVPInterstitial(activity, "app-actions", 33);
		action.setIMLTVPInterstitialListener(recorder);
		// Test mode makes the ad view paint "Test ad" instead of "Ad".
		action.setDisplayAdTestMode(true);
		action.loadAction();
		awaitSeen("loaded");
		assertEquals(IMActionState.READY, action.getActionState());

		action.showAction();
		awaitSeen("show");
		TextView ad = ActionRecorder.adScreen();
		assertEquals("Test ad", ad.getText().toString());
		ad.performClick();
		awaitSeen("leave");
		ShadowDialog.getLatestDialog().dismiss();
		awaitSeen("dismiss");
		assertEquals(IMActionState.INIT, action.getActionState());
	}

	@Test
	public void customActionGoesToTheListenerAndPingsItsUrls() throws Exception {
		StringBuilder pings = new StringBuilder();
		for (String ping : new String[] { "i", "c", "gs", "gf" }) {
			// The & in each query is escaped as &amp; for the XML; the checks below look for a
			// plain &, so they prove that the entity is decoded.
			pings.append("<" + ping + ">http://pings.example/" + ping + "-34?slot=34&amp;at=1</" + ping + ">");
		}
		serveAction(34, "custom", pings + "<data><![CDATA[{\"offer\":\"x\"}]]></data>");
		IMLTVPInterstitial action = load(34, "custom");
		// The custom data reaches the callback without any show, and the action stays at INIT.
		awaitSeen("custom {\"offer\":\"x\"}");
		assertEquals(IMActionState.INIT, action.getActionState());

		for (IMLTVPPingType type : IMLTVPPingType.values()) {
			action.registerPing(type);
		}
		await(() -> requests("/i-34?slot=34&at=1").size() + requests("/c-34?slot=34&at=1").size()
				+ requests("/gs-34?slot=34&at=1").size() + requests("/gf-34?slot=34&at=1").size() == 4);
	}

	@Test
	public void failedLoadsAreReportedWithTheirCode() throws Exception {
		IMLTVPInterstitial none = load(35, IMLTVPAction.REWARD);
		// Nothing is served for slot 35, so this second load meets the running download and fails
		// with ACTION_DOWNLOAD_IN_PROGRESS, while the first load ends with NO_FILL.
		none.loadAction();
		awaitSeen("failed ACTION_DOWNLOAD_IN_PROGRESS");
		awaitSeen("failed NO_FILL");
		assertEquals(IMActionState.INIT, none.getActionState());

		IMLTVPInterstitial refused = new IMLTVPInterstitial(activity, "", 36);
		refused.setIMLTVPInterstitialListener(recorder);
		refused.loadAction();
		awaitSeen("failed NETWORK_ERROR");

		// an HTML action with no page to show fails, and the next load may start
		serveAction(39, IMLTVPAction.REWARD, "<gs>http://pings.example/gs-39</gs>");
		IMLTVPInterstitial empty = load(39, IMLTVPAction.REWARD);
		awaitSeen("failed INTERNAL_ERROR");
		assertEquals(IMActionState.INIT, empty.getActionState());
	}

	@Test
	public void actionRequestCarriesAppSlotDeviceAndCallbackKeys() throws Exception {
		IMLTVPInterstitial action = new IMLTVPInterstitial(activity, "app-actions", 38);
		action.setIMLTVPInterstitialListener(recorder);
		action.addIMLTVPCallback(IMLTVPAction.REWARD, recorder);
		action.addIMLTVPCallback(IMLTVPAction.ANNOUNCEMENT, recorder);
		action.loadAction();
		awaitSeen("failed NO_FILL");
		Map<String, String> form = null;
		// The loop keeps the form of the last action request; if there was none, form stays null
		// and the checks below throw.
		for (EngageServer.Request request : requests("/magneto/v1/action.xml")) {
			form = request.form;
		}
		assertEquals("app-actions", form.get("app_id"));
		assertEquals("38", form.get("slot_id"));
		assertEquals(InternalSDKUtil.getODIN1("device-1"), form.get("uid"));
		// The sa field joins the callback types with commas, so the types are compared as sets,
		// since their order is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("reward", "announcement")),
				new HashSet<String>(Arrays.asList(form.get("sa").split(","))));
	}

	@Test
	public void linkInThePageLeavesTheApplication() throws Exception {
		IMLTVPInterstitial action = loadPage(37, IMLTVPAction.ANNOUNCEMENT);
		WebView page = action.mWebView;
		// Returning true means the view does not load the link itself; its client starts an
		// ACTION_VIEW intent and reports "leave".
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://shop.example/"));
		awaitSeen("leave");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://shop.example/", browser.getDataString());
	}

	@Test
	public void bannerAdUnitFollowsTheSlotSize() {
		// With no size set the unit is 15; 320x48 gives 9 and 120x600 gives 13, which are the two
		// ends of the 9 to 13 range that IMAdView sizes.
		IMAppEngageActionPrivate action = new IMAppEngageActionPrivate();
		assertEquals(15, action.getBannerAdUnit());
		action.setBannerWidth("320");
		action.setBannerHeight("48");
		assertEquals(9, action.getBannerAdUnit());
		action.setBannerWidth("120");
		action.setBannerHeight("600");
		assertEquals(13, action.getBannerAdUnit());
		action.setBannerWidth("320.0");
		// 320.0 by 600 matches no size, so the unit falls back to 15.
		assertEquals(15, action.getBannerAdUnit());
	}
}
