/*
 * Uploads stored events on a background message loop. The private constructor starts
 * MessageLoopThread, which creates the static mHandler on its own Looper. Each MESSAGE_PING builds
 * a payload from the database events, posts it through sendPayload and schedules the next ping
 * after IMAppUtils.getTimeinterval(). onNetworkAvailable starts the loop, and a ping stops it when
 * it finds no connection or nothing to send; IMAppUtils's start-handle flag marks whether a ping
 * is pending, so that only one chain runs. IMLTVPEvents.getInstance calls startInstance on every
 * call, so startInstance creates each part only when it is missing.
 */
package com.inmobi.ltvp.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.inmobi.commons.internal.IMLog;
import com.inmobi.ltvp.db.IMAppDatabaseManager;
import com.inmobi.ltvp.util.IMAppUtils;
import com.inmobi.ltvp.util.IMPingQueue;
import com.inmobi.ltvp.util.SessionInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class NetworkManager {

	public static final int MESSAGE_PING = 1001;

	private static NetworkManager instance = null;

	/**
	 * Stays null until MessageLoopThread has run Looper.prepare and created it, which is why
	 * onNetworkAvailable checks it before use.
	 */
	public static Handler mHandler = null;

	/**
	 * Counts consecutive non-200 replies across calls to sendPayload; only the loop thread touches
	 * it, since sendPayload is called only from handleMessage.
	 */
	private int failureCount = 0;

	private IMAppConnectivityReceiver connectivityReceiver;

	private PayloadBuilder payloadBuilder = null;

	class MessageLoopThread extends Thread {
		public void run() {
			Looper.prepare();

			mHandler = new Handler(new Handler.Callback() {

				public boolean handleMessage(Message msg) {
					IMLog.debug("InMobiLTVPSDK_1.0.1",
							"NetworkManager->handleMessag: msg:" + msg);

					switch (msg.what) {

					case MESSAGE_PING:
						// Stays true unless a payload was actually posted; a post that fails still
						// counts as sent and keeps the loop going.
						boolean nothingSent = true;

						if ((connectivityReceiver != null)
								&& connectivityReceiver.isConnected()) {
							if (payloadBuilder != null) {
								IMPayload imPayload = payloadBuilder
										.getPayloadList(IMAppDatabaseManager
												.getInstance().getEvents(),
												IMAppUtils.getContext());

								// A null complete payload means there were no events to send.
								if (imPayload.getCompletePayload() != null) {
									sendPayload(
											imPayload,
											SessionInfo
													.getAppId(IMAppUtils
															.getContext()));
									nothingSent = false;
								}
							}
						}
						if (!nothingSent) {
							mHandler.sendEmptyMessageDelayed(MESSAGE_PING,
									IMAppUtils.getTimeinterval());
						} else {
							// Clearing the flag lets the next onNetworkAvailable start a fresh
							// ping chain.
							IMAppUtils.setStartHandle(false);
						}
						break;
					default:
						break;
					}
					return true;
				}
			});
			Looper.loop();

		}
	}

	public static synchronized NetworkManager startInstance() {
		if (instance == null) {
			instance = new NetworkManager();

		}
		if (instance.payloadBuilder == null) {
			instance.payloadBuilder = new PayloadBuilder();
		}
		if (instance.connectivityReceiver == null) {
			instance.connectivityReceiver = new IMAppConnectivityReceiver(
					IMAppUtils.getContext(),
					new IMAppConnectivityReceiver.OnNetworkAvailableListener() {

						@Override
						public void onNetworkUnavailable() {
							Log.v("InMobiLTVPSDK_1.0.1", "Connectivity gone");

						}

						@Override
						public void onNetworkAvailable() {
							Log.v("InMobiLTVPSDK_1.0.1", "Connectivity came");

							// The flag stops a second chain from starting while a ping is already
							// pending.
							if ((mHandler != null)
									&& !IMAppUtils.getStartHandle()) {

								IMAppUtils.setStartHandle(true);
								mHandler.sendEmptyMessageDelayed(MESSAGE_PING,
										IMAppUtils.getTimeinterval());
							}

						}

					});
		}
		return instance;
	}

	private NetworkManager() {
		new MessageLoopThread().start();
		IMLog.debug("InMobiLTVPSDK_1.0.1", "NetworkManager-> Constructor ");
	}

	/**
	 * Posts the payload to the event URL; on success, or after five failed
	 * attempts in a row, its events are deleted from the database.
	 */
	private void sendPayload(IMPayload imPayload, String appId) {

		HttpURLConnection connection = null;
		try {
			IMLog.debug("InMobiLTVPSDK_1.0.1",
					"Ping URL: " + IMPingQueue.getInstance().getEventUrl());

			String userData = buildPostBody(
					imPayload.getCompletePayload(), appId);

			Log.v("InMobiLTVPSDK_1.0.1", imPayload.getCompletePayload());

			IMNetworkCommon imNetworkCommon = new IMNetworkCommon();
			connection = imNetworkCommon
					.setupConnection(IMPingQueue.getInstance().getEventUrl());
			imNetworkCommon.postData(connection, userData);

			BufferedReader bufferedReader = null;
			IMLog.debug("InMobiLTVPSDK_1.0.1",
					"Http Status Code: " + connection.getResponseCode());
			// Exceptions such as a failed connection leave failureCount unchanged, so only server
			// replies with another status count towards the limit.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				failureCount = 0;
				IMAppDatabaseManager.getInstance().deleteEvents(
						imPayload.getTableIdList());
			} else {
				Log.v("InMobiLTVPSDK_1.0.1",
						"Server return" + connection.getResponseCode());
				failureCount++;
				// Example: after five non-200 replies in a row, the fifth deletes the batch, so
				// those events are dropped rather than retried without end.
				if (failureCount >= 5) {
					failureCount = 0;
					IMAppDatabaseManager.getInstance().deleteEvents(
							imPayload.getTableIdList());
				}

			}

			// The body is read only for the log; for an error status getInputStream throws, and
			// the outer catch logs that after the count has already been updated.
			try {
				bufferedReader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "UTF-8"));
				StringBuilder str = new StringBuilder();
				String line = null;

				while ((line = bufferedReader.readLine()) != null) {
					str.append(line + "\n");
				}

				String response = str.toString();
				IMLog.debug("InMobiLTVPSDK_1.0.1", "Ping Response: " + response);

			} finally {

				imNetworkCommon.closeResource(bufferedReader);
			}

		} catch (Exception e) {
			IMLog.debug("InMobiLTVPSDK_1.0.1", "Exception Pinging", e);
		} finally {
			// One disconnect on every way out, a failure before the response is read included.
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	/**
	 * Builds "payload=<URL-encoded payload>&app_id=<appId>", with appId appended unencoded; a null
	 * part is left out, so a null payload gives a body that starts with "&app_id=".
	 */
	private String buildPostBody(String payload, String appId) {
		StringBuilder str = new StringBuilder();

		if (payload != null) {
			str.append("payload=");
			str.append(IMNetworkCommon.getURLEncoded(payload));

		}

		if (appId != null) {
			str.append("&app_id=");
			str.append(appId);

		}

		return str.toString();

	}

}
