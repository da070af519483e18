/*
 * Stand-in for the ad SDK's interstitial listener (the maker's own ad service): the calls that
 * the library implements. Each comes on the UI thread.
 */
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {

	void onAdRequestLoaded(IMAdInterstitial interstitial);

	void onAdRequestFailed(IMAdInterstitial interstitial, IMAdRequest.ErrorCode errorCode);

	void onShowAdScreen(IMAdInterstitial interstitial);

	void onDismissAdScreen(IMAdInterstitial interstitial);

	void onLeaveApplication(IMAdInterstitial interstitial);
}
