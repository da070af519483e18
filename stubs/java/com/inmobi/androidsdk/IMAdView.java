/*
 * Stand-in for the ad SDK's banner view (the maker's own ad service is not rebuilt): a plain
 * placeholder block, sized by its ad unit, that reports its loads and opens the ad's screen when
 * tapped (see AdScreen).
 */
package com.inmobi.androidsdk;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class IMAdView extends TextView {

	private final Activity activity;
	private final String appId;
	private IMAdListener listener;
	private boolean testMode;

	public IMAdView(Activity activity, int adUnit, String appId) {
		super(activity);
		this.activity = activity;
		this.appId = appId;
		AdScreen.paint(this, false);
		// the ad unit's size in dp: 9 320x48, 10 300x250, 11 728x90, 12 468x60, 13 120x600
		int[][] sizes = { { 320, 48 }, { 300, 250 }, { 728, 90 }, { 468, 60 }, { 120, 600 } };
		if (adUnit >= 9 && adUnit <= 13) {
			float density = activity.getResources().getDisplayMetrics().density;
			setMinimumWidth((int) (sizes[adUnit - 9][0] * density));
			setMinimumHeight((int) (sizes[adUnit - 9][1] * density));
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AdScreen.open(IMAdView.this.activity, testMode, new AdScreen.Events() {
					public void shown() {
						listener.onShowAdScreen(IMAdView.this);
					}

					public void dismissed() {
						listener.onDismissAdScreen(IMAdView.this);
					}

					public void left() {
						listener.onLeaveApplication(IMAdView.this);
					}
				});
			}
		});
	}

	public void setIMAdListener(IMAdListener listener) {
		this.listener = listener;
	}

	/** This stand-in never reloads by itself, whatever the interval. */
	public void setRefreshInterval(int refreshInterval) {
	}

	public void loadNewAd(final IMAdRequest request) {
		AdScreen.load(activity, appId, new Runnable() {
			public void run() {
				testMode = request.testMode;
				AdScreen.paint(IMAdView.this, testMode);
				listener.onAdRequestCompleted(IMAdView.this);
			}
		}, new Runnable() {
			public void run() {
				listener.onAdRequestFailed(IMAdView.this, IMAdRequest.ErrorCode.INVALID_REQUEST);
			}
		});
	}
}
