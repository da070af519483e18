/*
 * Stand-in for the ad SDK's logger (the maker's own, served by no registry): only the calls that
 * the library makes, handed on to android.util.Log.
 */
package com.inmobi.commons.internal;

import android.util.Log;

public class IMLog {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void debug(String tag, String message, Throwable error) {
		Log.d(tag, message, error);
	}
}
