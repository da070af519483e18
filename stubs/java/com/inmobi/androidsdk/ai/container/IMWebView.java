/*
 * Stand-in for the ad SDK's web view (the maker's own ad service, served by no registry): a
 * WebView with JavaScript on that tells when its page has loaded, sends the page's links to the
 * browser, shows itself full-screen in a plain Dialog, and pings URLs.
 */
package com.inmobi.androidsdk.ai.container;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.inmobi.commons.internal.IMLog;

import java.net.HttpURLConnection;
import java.net.URL;

public class IMWebView extends WebView {

	public interface IMWebViewListener {
		void onShowAdScreen();

		void onDismissAdScreen();

		void onError();

		void onExpand();

		void onExpandClose();

		void onLeaveApplication();
	}

	private final IMWebViewListener listener;
	private Message pageFinished;
	private Message interstitialShown;
	private Message interstitialClosed;

	public IMWebView(Context context, IMWebViewListener listener, boolean enableClick,
			boolean enableOrientation) {
		super(context);
		this.listener = listener;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				pageFinished = send(pageFinished);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				IMWebView.this.listener.onLeaveApplication();
				return true;
			}
		});
	}

	/** Sends a message once; what is left to send afterwards is nothing. */
	private static Message send(Message message) {
		if (message != null) {
			message.sendToTarget();
		}
		return null;
	}

	public void requestOnPageFinishedCallback(Message message) {
		pageFinished = message;
	}

	public void requestOnInterstitialShown(Message message) {
		interstitialShown = message;
	}

	public void requestOnInterstitialClosed(Message message) {
		interstitialClosed = message;
	}

	/** With true, shows this view full-screen until that screen is closed. */
	public void changeContentAreaForInterstitials(boolean expand) {
		if (!expand) {
			return;
		}
		Dialog screen = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		screen.setContentView(this);
		screen.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				((ViewGroup) getParent()).removeView(IMWebView.this);
				interstitialClosed = send(interstitialClosed);
			}
		});
		screen.show();
		interstitialShown = send(interstitialShown);
	}

	/** A GET of the url, off the UI thread. */
	public void sendasyncPing(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					IMLog.debug("IMWebView", "Ping " + url + ": " + connection.getResponseCode());
					connection.disconnect();
				} catch (Exception e) {
					IMLog.debug("IMWebView", "Ping failed: " + url, e);
				}
			}
		}.start();
	}
}
