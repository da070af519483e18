/*
 * Receives IMLTVPInterstitial's events on the UI thread: load, failure with an error code, show,
 * dismiss, leaving the app, and the data block of a custom action.
 */
package com.inmobi.ltvp.actions;

public interface IMLTVPInterstitialListener {
	
	public void onActionLoaded(IMLTVPInterstitial interstitial);
	
	public void onActionFailed(IMLTVPInterstitial interstitial, IMLTVPAction.IMErrorCode errorCode);
	
	public void onShowActionScreen(IMLTVPInterstitial interstitial);
	
	public void onDismissActionScreen(IMLTVPInterstitial interstitial);
	
	public void onLeaveApplication(IMLTVPInterstitial interstitial);
	
	public void onCustomActionLoaded(IMLTVPInterstitial interstitial, String cData);
}
