/*
 * Static holder for SDK-wide state and helpers. It keeps the app context, a start flag, and
 * tunable limits that begin at fixed defaults and can be replaced from a server config. It also
 * looks up device and app details used in the session JSON, maps enums to numeric codes, and sends
 * one-shot HTTP GETs. The limits are read and written under the class lock, so values written by
 * the config thread are seen by readers. updateConfigFromServer fetches the config on its own
 * thread, parses key=value pairs joined by &, and hands them to applyConfig.
 */
package com.inmobi.ltvp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.inmobi.commons.internal.IMLog;
import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.ltvp.events.IMLTVPEvents;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IMAppUtils {
	
	/** BUILD_VERSION is suffixed to APPENGAGE_LOGGING_TAG */
    public static final String BUILD_VERSION = "1.0.1";
    /**
     * Gives "AppEngageSDK_1.0.1", the tag used for every log line here and in PayloadBuilder.
     */
    public static final String APPENGAGE_LOGGING_TAG = "AppEngageSDK_"+BUILD_VERSION;
    
	private static Context appContext;
	private static String udid=null;
	private static long maxDbCount = 1000;
	/**
	 * Kept as a String, unlike the other limits, and returned as-is by getMaxevents.
	 */
	private static String maxEvents = "100";
	/**
	 * Held in milliseconds, while the config gives seconds (see applyConfig).
	 */
	private static long timeInterval = 3000;
	private static int paramsCount = 100;
	private static int maxParamsKey = 20;
	private static int maxString = 50;
	public static String WEBVIEW_USERAGENT;

	private static boolean startHandle;
	  
	public static void setContext(Context context) {
		appContext = context;
	}

	public static Context getContext() {
		return appContext;
	}

	public static synchronized void setStartHandle(boolean startHandle) {
		IMAppUtils.startHandle = startHandle;
	}
	
	public static synchronized boolean getStartHandle() {
		return IMAppUtils.startHandle;
	}
	
	/**
	 * Keys must match exactly in lower case, and unknown keys are ignored. A non-numeric value
	 * throws NumberFormatException out of the loop, leaving earlier keys applied; HashMap order
	 * decides which keys those were. Example: timeinterval=5 sets timeInterval to 5000.
	 */
	private static synchronized void applyConfig(Map<String, String> keyValMap) {
		for (String key : keyValMap.keySet()) {
			if(key.equals("timeinterval")) {
				timeInterval = Long.parseLong(keyValMap.get(key)) * 1000;
			}
			else if(key.equals("paramscount")) {
				paramsCount = Integer.parseInt(keyValMap.get(key));
			}
			else if(key.equals("maxparamskey")) {
				maxParamsKey = Integer.parseInt(keyValMap.get(key));
			}
			else if(key.equals("maxstring")) {
				maxString = Integer.parseInt(keyValMap.get(key));
			}
			else if(key.equals("maxevents")) {
				maxEvents = keyValMap.get(key);
			} 
			else if(key.equals("maxdbcount")) {
				maxDbCount = Long.parseLong(keyValMap.get(key));
			}
		}
	}
	
	
	public static synchronized long getMaxdbcount() {
		return maxDbCount;
	}

	public static synchronized String getMaxevents() {
		return maxEvents;
	}

	public static synchronized int getMaxstring() {
		return maxString;
	}

	public static synchronized int getMaxparamskey() {
		return maxParamsKey;
	}

	public static synchronized int getParamscount() {
		return paramsCount;
	}

	public static synchronized long getTimeinterval() {
		return timeInterval;
	}

	//to get the application name
	public static String getApplicationName(Context context)  {
		
		// Any lookup failure, including a label that is not a String, leaves this null, and the
		// session JSON then omits "an".
		String applicationName = null;
		try {
			final PackageManager packageManager = context.getPackageManager();

			final ApplicationInfo applicationInfo;

			applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(), 0);

			applicationName = (String) packageManager
					.getApplicationLabel(applicationInfo);
		} catch (Exception e) {
			//Do Nothing
		}

		return applicationName;
	}
	
	//to get the application version for eg:version number
	public static String getAppVersion(final Context context) {
		// Stays null when the package info cannot be read, so "av" is left out.
		String appVersion = null;
		try {
			appVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			//Do Nothing
		}
		return appVersion;
	}
	
	public static Object getCountryISO(final Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String countryIso = tm.getNetworkCountryIso();
		// When the network reports an empty country code, this falls back to the locale's country
		// code. That one comes from getISO3Country, the three-letter form, whereas the network
		// code is normally two letters.
		return countryIso.equals("") ? context.getResources()
				.getConfiguration().locale.getISO3Country() : tm
				.getNetworkCountryIso();
	}

	public static String convertToJSON(Map<String,String> attributeMap) {

		String attributeJSON = null;
		// A map with more entries than paramsCount is rejected whole and returns null.
		if(attributeMap.size() > getParamscount())
			return null;
		
		
		try {
			JSONObject attributeJSONObject = new JSONObject();
			
			for (String attributeKey : attributeMap.keySet()) {
				// Keys must be at least 1 and strictly less than maxParamsKey characters long.
				// With the default 20, a 19-character key is kept and a 20-character key is
				// silently dropped.
				if(attributeKey.length() > 0 && attributeKey.length() < getMaxparamskey())
					attributeJSONObject.put(attributeKey,attributeMap.get(attributeKey));
			}
			// If no key survives, the result is null rather than "{}".
			if(attributeJSONObject.length() > 0 )
				attributeJSON = attributeJSONObject.toString();
		} catch (Exception e) {
			//Do Nothing
		}
		return attributeJSON;
	}
	
	//to convert the level status that could be 1, 2, 3 or null
	public static String convertLevelStatus(IMLTVPEvents.IMSectionStatus levelStatus) {
		
		// COMPLETED maps to 1, FAILED to 2 and CANCELED to 3. Any other value, including null,
		// gives null.
		String levelStatusConverted = null;

		if (levelStatus == IMLTVPEvents.IMSectionStatus.COMPLETED) {
			levelStatusConverted = "1";
		} else if (levelStatus == IMLTVPEvents.IMSectionStatus.FAILED) {
			levelStatusConverted = "2";
		} else if (levelStatus == IMLTVPEvents.IMSectionStatus.CANCELED) {
			levelStatusConverted = "3";
		}

		return levelStatusConverted;
	}
	
	//to convert the item type that could be 1, 2, 3 or null
	public static String convertItemType(IMLTVPEvents.IMItemType itemType)
	{
		
		// CONSUMABLE maps to 1, DURABLE to 2 and PERSONALIZATION to 3. Anything else gives null.
		String convertedItemType = null;
		
		if(itemType == IMLTVPEvents.IMItemType.CONSUMABLE)
		{
			convertedItemType = "1";
		}
		else if (itemType == IMLTVPEvents.IMItemType.DURABLE)
		{
			convertedItemType = "2";
		}
		else if (itemType == IMLTVPEvents.IMItemType.PERSONALIZATION)
		{
			convertedItemType = "3";
		}
		 
		
		return convertedItemType;
		
	}

	public static long getUTCdatetime() {
		// Milliseconds since the epoch, which is UTC-based whatever the device time zone.
		return System.currentTimeMillis();
	}
	
	//To get the height and width of the device.
	public static String getScreenWidth(Context context) {
		final int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		return displayWidth+"";
	} 
	
	public static String getScreenHeight(Context context) {
		final int displayHeight = context.getResources().getDisplayMetrics().heightPixels;
		return displayHeight+"";
	} 
	
	public static float getDeviceDensity(Context context) {
		 return context.getResources().getDisplayMetrics().density;
	}
	
	public static String getUDID(Context context) {
		// While udid is null, the id is recomputed from the Android id on every call.
		if (udid == null)
			return InternalSDKUtil.getODIN1(InternalSDKUtil
					.getAndroidId(context));
		else
			return udid;
	}
	
	/**
	 * Blocks the calling thread despite its name; IMPingQueue calls it from its own worker thread.
	 * Failures are only logged, and the connection is always disconnected.
	 */
	public static void asyncPingInternal(final String url) {
		// Asynchronous ping call
		HttpURLConnection pingConnection = null;
		try {
			// Turns each "%25" back into "%" before the URL is opened.
			String pingUrl = url.replaceAll("%25", "%");
			IMLog.debug(IMAppUtils.APPENGAGE_LOGGING_TAG, "Pinging URL: " + pingUrl);
			pingConnection = (HttpURLConnection) new URL(pingUrl).openConnection();
			// 20000 ms, that is 20 seconds, to connect.
			pingConnection.setConnectTimeout(20000);
			pingConnection.setRequestMethod("GET");

			if(WEBVIEW_USERAGENT != null) {
				pingConnection.setRequestProperty("user-agent", WEBVIEW_USERAGENT);
			}
			// Reading the response code is what makes the request go out; the body is never read.
			IMLog.debug(IMAppUtils.APPENGAGE_LOGGING_TAG, "Async Ping Connection Response Code: "+ pingConnection.getResponseCode());
		} catch (Exception e) {
			IMLog.debug(IMAppUtils.APPENGAGE_LOGGING_TAG, "Error doing async Ping. ", e);
		} finally {
			if (pingConnection != null) {
				pingConnection.disconnect();
			}
		}
		
	}
	
	public static void updateConfigFromServer(){
		
		// Returns at once, and the fetch and apply happen on the new thread. The limits change
		// only if the server answers 200 and the body parses.
		new Thread() {
			
			@Override
			public void run() {
		HttpURLConnection updateConnection = null;
		BufferedReader reader = null;
		Map<String,String> keyValMap = new HashMap<String,String>();
		try {
			String updateUrl = "http://config.example/iae-1.0-config/config";
			IMLog.debug(IMAppUtils.APPENGAGE_LOGGING_TAG, "Update URL: " + updateUrl);
			updateConnection = (HttpURLConnection) new URL(updateUrl).openConnection();
			updateConnection.setConnectTimeout(20000);
			updateConnection.setRequestMethod("GET");

			IMLog.debug(IMAppUtils.APPENGAGE_LOGGING_TAG, "Update Connection Response Code: "+ updateConnection.getResponseCode());
			
			if(updateConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
				reader = new BufferedReader(new InputStreamReader(
						updateConnection.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
				   }
				String keyString = sb.toString();
				
				IMLog.debug(IMAppUtils.APPENGAGE_LOGGING_TAG, "Update string "+keyString);
				
				// the config is a list of key=value pairs separated by &
				keyString = keyString.replaceAll("\n", "").trim();
				String[] keyValPairs = keyString.split("&");
				
				for (int i = 0; i< keyValPairs.length; i++){
					// Each pair is split on "=" into a key and a value, and a later duplicate key
					// overwrites an earlier one in the map.
					String[] keyValPair = keyValPairs[i].split("=");
					if(keyValPair[0] != null && keyValPair[1] != null)
						keyValMap.put(keyValPair[0],keyValPair[1]);
				}
				// Runs under the class lock, so readers of the getters never see a limit
				// half-written.
				applyConfig(keyValMap);
				
			} else {
				IMLog.debug(IMAppUtils.APPENGAGE_LOGGING_TAG, "Update server did not return 200 ");
			}
		} catch (Exception e) {
			IMLog.debug(IMAppUtils.APPENGAGE_LOGGING_TAG, "Error updating the config", e);
		} finally {
			if (updateConnection != null) {
				updateConnection.disconnect();
			}
		}
		
			}
		}.start();
	}
}
