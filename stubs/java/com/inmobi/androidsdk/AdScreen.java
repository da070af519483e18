/*
 * Part of the ad SDK's stand-in (the maker's own ad service is not rebuilt): what IMAdView and
 * IMAdInterstitial share. An ad fills when it is asked for with an app id, and shows as a plain
 * placeholder block; its screen is a plain Dialog, and a tap on that screen's content leaves the
 * application.
 */
package com.inmobi.androidsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

class AdScreen {

	interface Events {
		void shown();

		void dismissed();

		void left();
	}

	/** Answers on the UI thread: loaded for a non-blank app id, failed for a blank or null one. */
	static void load(Activity activity, String appId, Runnable loaded, Runnable failed) {
		boolean fill = appId != null && appId.trim().length() > 0;
		activity.runOnUiThread(fill ? loaded : failed);
	}

	/** A solid block with a word on it, white on blue. */
	static void paint(TextView view, boolean testMode) {
		view.setText(testMode ? "Test ad" : "Ad");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.rgb(21, 101, 192));
	}

	/** Opens the ad's screen. */
	static void open(Activity activity, boolean testMode, final Events events) {
		TextView content = new TextView(activity);
		paint(content, testMode);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				events.left();
			}
		});
		Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		screen.setContentView(content);
		screen.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				events.dismissed();
			}
		});
		screen.show();
		events.shown();
	}
}
