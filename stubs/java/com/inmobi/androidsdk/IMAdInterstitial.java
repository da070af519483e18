/*
 * Stand-in for the ad SDK's full-screen ad (the maker's own ad service is not rebuilt): it reports
 * its load and shows the ad's screen of AdScreen.
 */
package com.inmobi.androidsdk;

import android.app.Activity;

public class IMAdInterstitial {

	private final Activity activity;
	private final String appId;
	private IMAdInterstitialListener listener;
	private boolean testMode;

	public IMAdInterstitial(Activity activity, String appId) {
		this.activity = activity;
		this.appId = appId;
	}

	public void setIMAdInterstitialListener(IMAdInterstitialListener listener) {
		this.listener = listener;
	}

	public void loadNewAd(IMAdRequest request) {
		testMode = request.testMode;
		AdScreen.load(activity, appId, new Runnable() {
			public void run() {
				listener.onAdRequestLoaded(IMAdInterstitial.this);
			}
		}, new Runnable() {
			public void run() {
				listener.onAdRequestFailed(IMAdInterstitial.this,
						IMAdRequest.ErrorCode.INVALID_REQUEST);
			}
		});
	}

	public void show() {
		AdScreen.open(activity, testMode, new AdScreen.Events() {
			public void shown() {
				listener.onShowAdScreen(IMAdInterstitial.this);
			}

			public void dismissed() {
				listener.onDismissAdScreen(IMAdInterstitial.this);
			}

			public void left() {
				listener.onLeaveApplication(IMAdInterstitial.this);
			}
		});
	}
}
