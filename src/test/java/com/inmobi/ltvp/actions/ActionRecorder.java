/*
 * Records every listener and callback call as a string in arrival order, so tests can wait for a
 * given call and check the sequence. Banner and interstitial calls write the same strings, so one
 * awaited string works for either.
 */
package com.inmobi.ltvp.actions;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.inmobi.ltvp.actions.IMLTVPAction.IMErrorCode;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Plays the app's listeners and callbacks, and notes each call it gets in order. */
class ActionRecorder implements IMLTVPInterstitialListener, IMLTVPBannerListener, IMLTVPCallback {

	/**
	 * Calls are appended in the order they arrive.
	 */
	final List<String> seen = new ArrayList<String>();

	public void onActionLoaded(IMLTVPInterstitial interstitial) {
		seen.add("loaded");
	}

	public void onActionFailed(IMLTVPInterstitial interstitial, IMErrorCode errorCode) {
		seen.add("failed " + errorCode);
	}

	public void onShowActionScreen(IMLTVPInterstitial interstitial) {
		seen.add("show");
	}

	public void onDismissActionScreen(IMLTVPInterstitial interstitial) {
		seen.add("dismiss");
	}

	public void onLeaveApplication(IMLTVPInterstitial interstitial) {
		seen.add("leave");
	}

	public void onCustomActionLoaded(IMLTVPInterstitial interstitial, String cData) {
		seen.add("custom " + cData);
	}

	public void onActionLoaded(IMLTVPBanner banner) {
		seen.add("loaded");
	}

	public void onActionFailed(IMLTVPBanner banner, IMErrorCode errorCode) {
		seen.add("failed " + errorCode);
	}

	public void onShowActionScreen(IMLTVPBanner banner) {
		seen.add("show");
	}

	public void onDismissActionScreen(IMLTVPBanner banner) {
		seen.add("dismiss");
	}

	public void onLeaveApplication(IMLTVPBanner banner) {
		seen.add("leave");
	}

	public void onAcceptAction(IMLTVPActionResponse response) {
		// The string includes the action type and the response JSON, so an await can match a
		// specific payload.
		seen.add("accept " + response.getActionType() + " " + response.getJson());
	}

	public void onRejectAction(IMLTVPActionResponse response) {
		seen.add("reject " + response.getActionType() + " " + response.getJson());
	}

	/** The content of the ad's screen that the ad SDK shows last. */
	static TextView adScreen() {
		// Uses the most recent dialog and takes the first view in its content as a TextView.
		Dialog screen = ShadowDialog.getLatestDialog();
		return (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}
}
