/*
 * Copies the two slots' action XML into the server's folder and runs the example activity. The
 * test plays the page finishing and the player accepting a reward worth 50 coins, then destroys
 * the activity and turns connectivity on so stored events upload. It waits until the database is
 * empty and the reward's goal ping has arrived, prints the requests made during the test, and
 * checks for both slots, the app id and the four session and level event types.
 */
package com.inmobi.ltvp.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.example.game.ExampleGameActivity;
import com.inmobi.androidsdk.IMAdView;
import com.inmobi.ltvp.EngageTestCase;
import com.inmobi.ltvp.db.IMAppDatabaseManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.EngageServer;

/**
 * Runs the example game's screen against the server stand-in, with the action XML of its two slots
 * from stubs/actions, playing the page's and the player's part, and prints what the server received.
 */
public class ExampleGameTest extends EngageTestCase {

	@Test
	public void exampleGamePlaysALevelWithABannerAndARewardAction() throws Exception {
		// REPLACE_EXISTING allows a file left in the shared folder by an earlier test.
		for (long slot : new long[] { ExampleGameActivity.BANNER_SLOT, ExampleGameActivity.REWARD_SLOT }) {
			Files.copy(new File("stubs/actions", slot + ".xml").toPath(),
					new File(actionFolder, slot + ".xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The server keeps requests from earlier tests, so only those after this index are printed
		// and checked.
		int before = server.getRequests().size();
		ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
		ExampleGameActivity screen = game.get();

		// the reward page loads; the game shows it, and the player takes the reward on it
		await(() -> screen.reward.mWebView != null);
		WebView page = screen.reward.mWebView;
		// The page's finish is simulated by calling the WebView client's onPageFinished with the
		// interstitial's base URL.
		shadowOf(page).getWebViewClient().onPageFinished(page, screen.reward.baseUrlString);
		await(() -> screen.reward.getActionState() == IMLTVPAction.IMActionState.ACTIVE);
		// This acts as the page accepting. The JSON reaches the activity's onAcceptAction, which
		// adds 50 coins.
		screen.reward.mWebView.acceptAction("{\"coins\":50}");
		await(() -> screen.coins == 50);
		// Closing the reward screen lets the banner's ad load complete.
		ShadowDialog.getLatestDialog().dismiss();
		await(() -> screen.banner.getChildAt(0) instanceof IMAdView);

		// destroy runs the activity's onDestroy, which queues the level end and the session end.
		game.pause().stop().destroy();
		// Going online is what starts the upload of the stored events.
		setConnected(true);
		// An empty table means every stored event, including the end events, has been sent and
		// deleted.
		await(() -> IMAppDatabaseManager.getInstance().getEvents().isEmpty()
				&& requests("/example/reward/gs").size() > 0);

		System.out.println("The server received:");
		StringBuilder received = new StringBuilder();
		for (EngageServer.Request request : server.getRequests().subList(before, server.getRequests().size())) {
			System.out.println("  " + request);
			received.append(request).append('\n');
		}
		assertTrue(received.toString().contains("slot_id=1001"));
		assertTrue(received.toString().contains("slot_id=1002"));
		assertTrue(received.toString().contains("app_id=example-game"));
		// These are the type codes of session start, level begin, level end and session end in the
		// uploaded JSON.
		String[] types = { "\"t\":\"ss\"", "\"t\":\"lb\"", "\"t\":\"le\"", "\"t\":\"es\"" };
		for (String type : types) {
			assertTrue(type, received.toString().contains(type));
		}
		assertEquals(50, screen.coins);
	}
}
