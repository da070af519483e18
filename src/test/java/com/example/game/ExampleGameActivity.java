/*
 * An activity that starts a session and level 1 on create, and adds a bottom banner that loads an
 * action. It also loads a reward interstitial, shows it as soon as it is loaded, and adds the
 * reward's "coins" to a counter when the player accepts. On destroy it ends the level as completed
 * and then ends the session.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.inmobi.ltvp.actions.IMLTVPAction;
import com.inmobi.ltvp.actions.IMLTVPActionResponse;
import com.inmobi.ltvp.actions.IMLTVPBanner;
import com.inmobi.ltvp.actions.IMLTVPCallback;
import com.inmobi.ltvp.actions.IMLTVPInterstitial;
import com.inmobi.ltvp.actions.IMLTVPInterstitialListener;
import com.inmobi.ltvp.events.IMLTVPEvents;

/**
 * The example: a game's level screen, as a game writes it. It tracks its session and level, shows
 * a banner, and offers a reward action as soon as one is loaded.
 */
public class ExampleGameActivity extends Activity {

	/**
	 * ExampleGameTest copies stubs/actions/<slot>.xml for these two slot ids, so the numbers have
	 * to match those files.
	 */
	public static final String APP_ID = "example-game";
	public static final long BANNER_SLOT = 1001;
	public static final long REWARD_SLOT = 1002;

	private IMLTVPEvents events;
	public IMLTVPBanner banner;
	public IMLTVPInterstitial reward;
	public int coins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		events = IMLTVPEvents.getInstance(this);
		// The session starts before the level begins, so the level-begin event already has a
		// session to belong to.
		events.startSession(APP_ID, null);
		events.beginSection(1, "Meadow", null);

		RelativeLayout layout = new RelativeLayout(this);
		banner = new IMLTVPBanner(this, APP_ID, BANNER_SLOT);
		RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(banner, bottom);
		setContentView(layout);
		// The banner is added to the layout before loading, so its ad view has a parent to appear
		// in.
		banner.loadAction();

		reward = new IMLTVPInterstitial(this, APP_ID, REWARD_SLOT);
		// The callback is registered before loadAction, so an answer cannot arrive before the
		// callback exists.
		reward.addIMLTVPCallback(IMLTVPAction.REWARD, new IMLTVPCallback() {
			public void onAcceptAction(IMLTVPActionResponse response) {
				// optInt gives 0 when "coins" is missing, so a response without that field leaves
				// the counter unchanged.
				coins += response.getJson().optInt("coins");
				// After crediting the reward, a goal-success ping is registered with the
				// interstitial.
				reward.registerPing(IMLTVPAction.IMLTVPPingType.GOAL_SUCCESS);
			}

			public void onRejectAction(IMLTVPActionResponse response) {
			}
		});
		reward.setIMLTVPInterstitialListener(new IMLTVPInterstitialListener() {
			public void onActionLoaded(IMLTVPInterstitial interstitial) {
				// The action is shown as soon as it loads, without waiting for the player.
				interstitial.showAction();
			}

			public void onActionFailed(IMLTVPInterstitial interstitial,
					IMLTVPAction.IMErrorCode errorCode) {
			}

			public void onShowActionScreen(IMLTVPInterstitial interstitial) {
			}

			public void onDismissActionScreen(IMLTVPInterstitial interstitial) {
			}

			public void onLeaveApplication(IMLTVPInterstitial interstitial) {
			}

			public void onCustomActionLoaded(IMLTVPInterstitial interstitial, String cData) {
			}
		});
		reward.loadAction();
	}

	@Override
	protected void onDestroy() {
		// The level ends before the session, so the level-end event still carries the current
		// session id.
		events.endSection(1, "Meadow", IMLTVPEvents.IMSectionStatus.COMPLETED, null);
		events.endSession(null);
		super.onDestroy();
	}
}
