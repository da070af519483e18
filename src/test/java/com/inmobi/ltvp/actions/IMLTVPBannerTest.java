/*
 * Tests IMLTVPBanner against served action XML. An ad action loads an IMAdView sized by its slot.
 * Failed loads report their code, and a non-ad action fails. Refresh fires on each interval only
 * while the banner is attached and stops when switched off. Ad-screen clicks and dismissals reach
 * the listener. A new ActionRecorder per test records the listener calls.
 */
package com.inmobi.ltvp.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.inmobi.androidsdk.IMAdView;
import com.inmobi.ltvp.EngageTestCase;
import com.inmobi.ltvp.actions.IMLTVPAction.IMActionState;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class IMLTVPBannerTest extends EngageTestCase {

	/**
	 * JUnit creates a new instance for each test, so each test starts with an empty record.
	 */
	private final ActionRecorder recorder = new ActionRecorder();

	private void awaitSeen(String call) throws Exception {
		await(() -> recorder.seen.contains(call));
	}

	private IMLTVPBanner banner(long slot) {
		IMLTVPBanner banner = new IMLTVPBanner(activity, "app-banner", slot);
		banner.setIMLTVPBannerListener(recorder);
		return banner;
	}

	@Test
	public void adActionLoadsAnAdViewSizedByItsSlot() throws Exception {
		// The slot is given in dp, so with density 2 a 300 by 250 slot becomes 600 by 500 pixels.
		serveAction(41, "ad", "<slot w=\"300\" h=\"250\"/><param key=\"nwid\">net-41</param>");
		IMLTVPBanner banner = banner(41);
		banner.setDisplayAdTestMode(true);
		banner.loadAction();
		awaitSeen("loaded");

		IMAdView ad = (IMAdView) banner.getChildAt(0);
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals((int) (300 * density), ad.getMinimumWidth());
		assertEquals((int) (250 * density), ad.getMinimumHeight());
		assertEquals("Test ad", ad.getText().toString());
	}

	@Test
	public void failedLoadsAreReportedWithTheirCode() throws Exception {
		IMLTVPBanner banner = banner(44);
		banner.loadAction();
		// The second call comes while the first is still loading, so it fails at once. The first
		// then fails because nothing was served for slot 44.
		banner.loadAction();
		awaitSeen("failed ACTION_DOWNLOAD_IN_PROGRESS");
		awaitSeen("failed NO_FILL");

		// a banner shows only ads: another action fails, and the next load may start
		serveAction(45, IMLTVPAction.REWARD, "<page><![CDATA[<html/>]]></page>");
		IMLTVPBanner html = banner(45);
		html.loadAction();
		awaitSeen("failed INTERNAL_ERROR");
		html.loadAction();
		// After a failure a new load is allowed, so the server sees a second request.
		await(() -> actionRequests(45) == 2);
	}

	@Test
	public void refreshReloadsAfterEachIntervalWithoutAListenerUntilTurnedOff() throws Exception {
		serveAction(42, "ad", "<param key=\"nwid\">net-42</param>");
		IMLTVPBanner banner = new IMLTVPBanner(activity, "app-banner", 42);
		// attached to a window, it starts its refresh at the default 60 seconds
		activity.setContentView(banner);
		// This is looper time only. The request itself runs on another thread, which the following
		// await gives time to finish.
		idleSeconds(60);
		await(() -> actionRequests(42) == 1);
		banner.setRefreshInterval(20);
		idleSeconds(20);
		await(() -> actionRequests(42) == 2);
		idleSeconds(20);
		// INIT means the load has finished, so the next refresh can start.
		await(() -> actionRequests(42) == 3 && banner.actionState == IMActionState.INIT);

		// detached, it stops, also when a load ends after; attached again, it starts again
		activity.setContentView(new View(activity));
		assertRequestsAMinuteLater(42, 3);
		activity.setContentView(banner);
		// After 20 seconds attached the refresh starts a load, and the banner is detached while
		// that load is still running.
		idleSeconds(20);
		activity.setContentView(new View(activity));
		await(() -> actionRequests(42) == 4 && banner.actionState == IMActionState.INIT);
		assertRequestsAMinuteLater(42, 4);

		activity.setContentView(banner);
		banner.setRefreshInterval(IMLTVPBanner.REFRESH_OFF);
		assertRequestsAMinuteLater(42, 4);
		try {
			// 20 was accepted earlier and 19 is rejected, so 20 seconds is the minimum.
			banner.setRefreshInterval(19);
			fail("accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("Refresh Interval cannot be less than 20 seconds.", e.getMessage());
		}
	}

	private static void idleSeconds(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Lets a minute pass, and the time a request would take, then counts the slot's requests. */
	private static void assertRequestsAMinuteLater(long slot, int expected) throws Exception {
		idleSeconds(60);
		// The real one-second sleep gives any background request time to reach the server before
		// counting.
		Thread.sleep(1000);
		assertEquals(expected, actionRequests(slot));
	}

	@Test
	public void adScreenShownLeftAndDismissedReachTheListener() throws Exception {
		serveAction(43, "ad", "<param key=\"nwid\">net-43</param>");
		IMLTVPBanner banner = banner(43);
		banner.loadAction();
		awaitSeen("loaded");

		// Clicking the ad opens its screen, clicking that screen leaves the app, and dismissing it
		// closes the screen.
		banner.getChildAt(0).performClick();
		awaitSeen("show");
		ActionRecorder.adScreen().performClick();
		awaitSeen("leave");
		ShadowDialog.getLatestDialog().dismiss();
		awaitSeen("dismiss");
	}
}
