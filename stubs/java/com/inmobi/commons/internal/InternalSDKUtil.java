/*
 * Stand-in for the ad SDK's device helpers (the maker's own, served by no registry): only the
 * members that the library calls, each doing its work from the device through Android's own API.
 */
package com.inmobi.commons.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.webkit.WebSettings;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public class InternalSDKUtil {

	private static int baseUrlCount = 0;

	/** A new number each call, for the base URL of each action's page. */
	public static synchronized int incrementBaseUrl() {
		return ++baseUrlCount;
	}

	/** The web view's default user agent. */
	public static String getUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/** SHA-1 of the id, in hex; null for a null id. */
	public static String getODIN1(String id) {
		if (id == null) {
			return null;
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(id.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** The ids given, as a small JSON object; null when none is given. */
	public static String getUIDMap(String id0, String id1, String odin1, String id3,
			int keyVersion, String key) {
		try {
			JSONObject ids = new JSONObject();
			ids.putOpt("id0", id0);
			ids.putOpt("id1", id1);
			ids.putOpt("O1", odin1);
			ids.putOpt("id3", id3);
			return ids.length() == 0 ? null : ids.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static int getDisplayRotation(Display display) {
		return display.getRotation();
	}

	/** True when the display's natural orientation is landscape. */
	public static boolean getWhetherTablet(int rotation, int width, int height) {
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		return turned ? height > width : width > height;
	}

	/** The active network's type name, such as wifi or mobile; null with no network. */
	public static String getConnectivityType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected() || info.getTypeName() == null) {
			return null;
		}
		return info.getTypeName().toLowerCase(Locale.US);
	}
}
