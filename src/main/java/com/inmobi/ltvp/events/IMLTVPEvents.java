package com.inmobi.ltvp.events;

import android.content.Context;

import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.ltvp.db.IMAppEventsQueue;
import com.inmobi.ltvp.db.IMAppFunctions;
import com.inmobi.ltvp.net.NetworkManager;
import com.inmobi.ltvp.util.IMAppUtils;

import java.util.Map;

/**
 * Entry point for event tracking. Each event method checks its arguments, builds one
 * IMAppFunctions record, queues it and then calls processFunctions in the same call.
 */
public class IMLTVPEvents {

	private static IMLTVPEvents instance;
	/**
	 * The application context is stored instead of the caller's context, so this static field
	 * never holds a short-lived activity.
	 */
	private static Context appContext;

	private IMAppEventsQueue eventsQueue;

	// Private Constructor for singleton
	private IMLTVPEvents() {

	}

	/**
	 * An Enum which gives a list of Item Types.
	 */
	public enum IMItemType {
		/**
		 * 1. Item that can be used only once. 2. Item that depletes during use
		 * or consumption. 3. Generally desirable and valued as any currency.
		 */
		CONSUMABLE,
		/**
		 * 1. Item that can be used repeatedly. 2. Item that does not deplete
		 * during use or consumption. 3. Generally desirable but considered less
		 * valuable than a currency.
		 */
		DURABLE,
		/**
		 * 1.Personalization item means, that item is used only for
		 * improving/customizing character or world/environment
		 */
		PERSONALIZATION;

	}

	/**
	 * An Enum for SectionStatus.
	 */
	public enum IMSectionStatus {
		/** The event denoting successful completion of a section */
		COMPLETED,
		/** The event denoting failure of some section */
		FAILED,
		/** The event denoting canceling of a section */
		CANCELED;
	}

	/**
	 * The static initialization method for this module.
	 * 
	 * @param context
	 *            Mandatory parameter to describe the activity context.
	 */
	public static synchronized IMLTVPEvents getInstance(Context context) {
		// Saving appcontext for future use
		if (appContext == null) {
			// Only the first caller's context is kept. Later calls with a different context do not
			// replace it.
			appContext = context.getApplicationContext();
			IMAppUtils.setContext(appContext);
		}

		// The user agent is fetched once and cached in a shared static field for later requests.
		if (IMAppUtils.WEBVIEW_USERAGENT == null) {
			IMAppUtils.WEBVIEW_USERAGENT = InternalSDKUtil
					.getUserAgent(appContext);
		}

		// Create a new instance if it is null
		if (instance == null) {
			instance = new IMLTVPEvents();
			// These two steps run only when the singleton is first created. Resetting the start
			// handle lets the next onNetworkAvailable callback schedule a ping.
			IMAppUtils.updateConfigFromServer();

			IMAppUtils.setStartHandle(false);

		}
		// These lines run on every call, not just the first. startInstance creates its manager and
		// thread only once, so repeated calls do not start more threads.
		instance.eventsQueue = IMAppEventsQueue.getInstance();
		NetworkManager.startInstance();

		return instance;
	}

	/**
	 * Start Session event
	 * 
	 * @param appId
	 *            this is the mandatory app id for that particular
	 *            application.
	 * @param additionalParams
	 *            Map that contains additional parameter that publisher wants to
	 *            send to server
	 */
	public void startSession(String appId,
			Map<String, String> additionalParams) {

		// A whitespace-only app id counts as empty and is rejected before anything is queued.
		if (appId == null || appId.trim().equals("")) {
			throw new IllegalArgumentException(
					"appid cannot be null or empty");
		}
		IMAppFunctions function = new IMAppFunctions(
				IMAppFunctions.FunctionName.SS);

		function.setAttributeMap(additionalParams);
		function.setAppId(appId);
		// The record is added before processing is triggered, and both happen on the caller's
		// thread.
		eventsQueue.addElement(function);
		eventsQueue.processFunctions();

	}

	/**
	 * End Session event
	 * 
	 * @param additionalParams
	 *            Map that contains additional parameter that publisher wants to
	 *            send to server
	 */
	public void endSession(Map<String, String> additionalParams) {

		// No argument is checked here, since this event carries only the map.
		IMAppFunctions function = new IMAppFunctions(
				IMAppFunctions.FunctionName.ES);
		function.setAttributeMap(additionalParams);
		eventsQueue.addElement(function);
		eventsQueue.processFunctions();

	}

	/**
	 * Begin Section event
	 * 
	 * @param levelId
	 *            Begin section meta data parameter. Id of the level being
	 *            started
	 * @param levelName
	 *            Begin section meta data parameter. String defining the name of
	 *            the level being started; an empty name is sent as none
	 * @param additionalParams
	 *            Map that contains additional parameter that publisher wants to
	 *            send to server
	 */
	public void beginSection(int levelId, String levelName,
			Map<String, String> additionalParams) {

		IMAppFunctions function = new IMAppFunctions(
				IMAppFunctions.FunctionName.LB);

		function.setAttributeMap(additionalParams);
		function.setLevelId(levelId);

		// A blank or whitespace-only name is stored as null. levelName must be non-null because
		// trim is called on it.
		if (levelName.trim().equals("")) {
			function.setLevelName(null);
		} else {
			function.setLevelName(levelName);
		}

		eventsQueue.addElement(function);
		eventsQueue.processFunctions();

	}

	/**
	 * End Section event
	 * 
	 * @param levelId
	 *            End section meta data parameter. Id of the level being ended
	 * @param levelName
	 *            End section meta data parameter. String defining the name of
	 *            the level being ended
	 * @param levelStatus
	 *            End section meta data parameter. Status of the level being
	 *            ended
	 * @param additionalParams
	 *            Map that contains additional parameter that publisher wants to
	 *            send to server
	 */
	public void endSection(int levelId, String levelName,
			IMSectionStatus levelStatus, Map<String, String> additionalParams) {

		// Only the status is checked. levelId and the map are passed through unchanged.
		if (levelStatus == null) {
			throw new IllegalArgumentException("arguments cannot be null");
		}

		IMAppFunctions function = new IMAppFunctions(
				IMAppFunctions.FunctionName.LE);
		function.setAttributeMap(additionalParams);
		function.setLevelId(levelId);

		// Same rule as beginSection: a blank name becomes null, and levelName must be non-null.
		if (levelName.trim().equals("")) {
			function.setLevelName(null);
		} else {
			function.setLevelName(levelName);
		}

		function.setLevelStatus(levelStatus);
		eventsQueue.addElement(function);
		eventsQueue.processFunctions();
	}

	/**
	 * Acquire Item event
	 * 
	 * @param itemName
	 *            acquire item meta data parameter. name of the item.
	 * @param itemType
	 *            An Enum that gathers information about items like
	 *            IMItemType.CONSUMABLE etc.
	 * @param itemCount
	 *            acquire item meta data parameter. item count
	 * @param currencyAmount
	 *            acquire item meta data parameter. currency amount
	 * @param currencyType
	 *            acquire item meta data parameter. Currency type
	 * 
	 * @param levelId
	 *            acquire item meta data parameter. level at which item is
	 *            acquired.
	 * @param additionalParams
	 *            Map that contains additional parameter that publisher wants to
	 *            send to server.
	 */
	public void acquireItem(String itemName, IMItemType itemType,
			int itemCount, double currencyAmount, String currencyType,
			int levelId, Map<String, String> additionalParams) {

		// Null or blank names and a null type are checked first. A call with both a blank name and
		// a negative count gets the "null or empty" message.
		if (itemName == null || itemType == null
				|| itemName.trim().equals("")) {
			throw new IllegalArgumentException(
					"arguments cannot be null or empty");
		}

		else if (itemCount < 0 || currencyAmount < 0)

		{
			// Zero is accepted for both count and amount; only negatives are rejected. levelId has
			// no range check.
			throw new IllegalArgumentException("arguments cannot be negative");
		} else {

			IMAppFunctions function = new IMAppFunctions(
					IMAppFunctions.FunctionName.AI);

			function.setAttributeMap(additionalParams);
			function.setItemName(itemName);
			function.setItemType(itemType);
			function.setItemCount(itemCount);
			function.setCurrencyAmount(currencyAmount);

			// A blank currency type is stored as null. currencyType must be non-null here.
			if (currencyType.trim().equals("")) {
				function.setCurrencyType(null);
			} else {
				function.setCurrencyType(currencyType);
			}

			function.setLevelId(levelId);
			eventsQueue.addElement(function);
			eventsQueue.processFunctions();
		}

	}

	/**
	 * Consume Item event
	 * 
	 * @param itemName
	 *            consume item meta data parameter. name of the item.
	 * @param itemType
	 *            An Enum that gathers information about items like
	 *            IMItemType.CONSUMABLE etc.
	 * @param itemCount
	 *            consume item meta data parameter. item count
	 * @param levelId
	 *            consume item meta data parameter. level at which item is
	 *            consumed.
	 * @param additionalParams
	 *            Map that contains additional parameter that publisher wants to
	 *            send to server
	 */
	public void consumeItem(String itemName, IMItemType itemType,
			int itemCount, int levelId, Map<String, String> additionalParams) {

		// Same order of checks as acquireItem, without a currency amount.
		if (itemName == null || itemType == null
				|| itemName.trim().equals("")) {
			throw new IllegalArgumentException(
					"arguments cannot be null or empty");
		}

		else if (itemCount < 0) {
			throw new IllegalArgumentException("arguments cannot be negative");

		} else {

			IMAppFunctions function = new IMAppFunctions(
					IMAppFunctions.FunctionName.CI);

			function.setAttributeMap(additionalParams);
			function.setItemName(itemName);
			function.setItemType(itemType);
			function.setItemCount(itemCount);
			function.setLevelId(levelId);
			eventsQueue.addElement(function);
			eventsQueue.processFunctions();
		}
	}

	/**
	 * Exchange Item event
	 * 
	 * @param consumeItemName
	 *            exchange item meta data parameter. consume item name.
	 * @param consumeItemType
	 *            exchange item meta data parameter. consume item type.
	 * @param consumeItemCount
	 *            exchange item meta data parameter. consume item count.
	 * @param acquireItemName
	 *            exchange item meta data parameter. acquire item name.
	 * @param acquireItemType
	 *            exchange item meta data parameter. acquire item type.
	 * @param acquireItemCount
	 *            exchange item meta data parameter. acquire item count.
	 * @param onLevel
	 *            exchange item meta data parameter. level at which this is
	 *            performed.
	 * @param additionalParams
	 *            Map that contains additional parameter that publisher wants to
	 *            send to server
	 */
	public void exchangeItem(String consumeItemName,
			IMItemType consumeItemType, int consumeItemCount,
			String acquireItemName, IMItemType acquireItemType,
			int acquireItemCount, int onLevel,
			Map<String, String> additionalParams) {

		// Both sides of the exchange need a type and a non-blank name. A failure on either side
		// rejects the whole call.
		if ((consumeItemName == null)
				|| (consumeItemType == null)
				|| (acquireItemType == null)
				|| (acquireItemName == null)
				|| (consumeItemName.trim().equals("") || acquireItemName.trim()
						.equals(""))) {
			throw new IllegalArgumentException(
					"arguments cannot be null or empty");
		} else if ((consumeItemCount < 0) || (acquireItemCount < 0)) {
			throw new IllegalArgumentException("arguments cannot be negative");
		}

		else {

			IMAppFunctions function = new IMAppFunctions(
					IMAppFunctions.FunctionName.EI);

			function.setAttributeMap(additionalParams);
			function.setConsumeName(consumeItemName);
			function.setConsumeType(consumeItemType);
			function.setConsumeCount(consumeItemCount);
			function.setAcquireName(acquireItemName);
			function.setAcquireType(acquireItemType);
			function.setAcquireCount(acquireItemCount);
			function.setLevelId(onLevel);
			eventsQueue.addElement(function);
			eventsQueue.processFunctions();
		}
	}

	/**
	 * Track Custom Event
	 * 
	 * @param eventName
	 *            Name of the event.
	 * @param additionalParams
	 *            Map that contains additional parameter that publisher wants to
	 *            send to server
	 */
	public void trackCustomEvent(String eventName,
			Map<String, String> additionalParams) {

		// Whitespace-only event names are rejected like null ones.
		if (eventName == null || eventName.trim().equals("")) {
			throw new IllegalArgumentException(
					"arguments cannot be null or empty");

		}

		else {
			IMAppFunctions function = new IMAppFunctions(
					IMAppFunctions.FunctionName.CE);

			function.setAttributeMap(additionalParams);
			function.setEventName(eventName);
			eventsQueue.addElement(function);
			eventsQueue.processFunctions();
		}
	}
}
