/*
 * Watches connectivity broadcasts and turns each one into a single listener call that reports
 * whether the device is connected at that moment.
 */
package com.inmobi.ltvp.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registers itself for connectivity changes and tells its listener whether the device is
 * connected after each one.
 */
public class IMAppConnectivityReceiver extends BroadcastReceiver {

	public interface OnNetworkAvailableListener {
		void onNetworkAvailable();

		void onNetworkUnavailable();
	}

	private final Context context;
	private final OnNetworkAvailableListener listener;

	public IMAppConnectivityReceiver(Context context, OnNetworkAvailableListener listener) {
		this.context = context;
		this.listener = listener;
		// Registration happens in the constructor, so every new instance adds another registered
		// receiver.
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Whether the device is connected now. */
	public boolean isConnected() {
		NetworkInfo network = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network counts as disconnected.
		return network != null && network.isConnected();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's extras are ignored. The state is read again from ConnectivityManager, so
		// each broadcast yields exactly one of the two calls.
		if (isConnected()) {
			listener.onNetworkAvailable();
		} else {
			listener.onNetworkUnavailable();
		}
	}
}
