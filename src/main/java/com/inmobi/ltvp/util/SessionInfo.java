/*
 * Keeps the app id, session id and session start time in private SharedPreferences, and replaces
 * all three together when a session starts. Reads are null until the first start. A new session
 * gets a random UUID as its id and the current UTC time as its start.
 */
package com.inmobi.ltvp.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app id, the current session's id and that session's start time, kept in the app's
 * SharedPreferences so that an upload after a restart still has them.
 */
public class SessionInfo {

	private static final String PREFERENCES = "IMLTVPSessionInfo";
	private static final String APP_ID = "appid";
	private static final String SESSION_ID = "sessionid";
	private static final String SESSION_TIMESTAMP = "sessionts";

	/** Starts a new session of the app, from now. */
	public static synchronized void startSession(Context context, String appId) {
		// commit writes synchronously, so a getSessionId right after this already returns the new
		// id.
		preferences(context).edit().putString(APP_ID, appId)
				.putString(SESSION_ID, UUID.randomUUID().toString())
				.putString(SESSION_TIMESTAMP, Long.toString(IMAppUtils.getUTCdatetime()))
				.commit();
	}

	public static synchronized String getAppId(Context context) {
		return preferences(context).getString(APP_ID, null);
	}

	/** The current session's id, null before the first session. */
	public static synchronized String getSessionId(Context context) {
		return preferences(context).getString(SESSION_ID, null);
	}

	public static synchronized String getSessionTimeStamp(Context context) {
		return preferences(context).getString(SESSION_TIMESTAMP, null);
	}

	/**
	 * MODE_PRIVATE limits the file to this app.
	 */
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
