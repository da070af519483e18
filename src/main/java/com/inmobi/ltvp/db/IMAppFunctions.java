/*
 * Holds the arguments of one event call as plain fields, tagged with a FunctionName that selects
 * which fields IMAppEventsQueue copies into the stored event. Fields that a name does not use are
 * ignored. Unset int fields read as 0 and unset double fields as 0.0, so these are stored as "0"
 * or "0.0" rather than left empty.
 */
package com.inmobi.ltvp.db;

import com.inmobi.ltvp.events.IMLTVPEvents.IMItemType;
import com.inmobi.ltvp.events.IMLTVPEvents.IMSectionStatus;

import java.util.Map;

/**
 * The record of one IMLTVPEvents call, queued until IMAppEventsQueue stores it as an IMAppEvents.
 */
public class IMAppFunctions {

	/** One name for each IMAppEvents type code. */
	public enum FunctionName {
		/**
		 * The tags are ordered pairs: SS and ES are session start and end, LB and LE are level
		 * begin and end, then acquire, consume and exchange item, then the custom event.
		 */
		SS(IMAppEvents.TYPE_START_SESSION), ES(IMAppEvents.TYPE_END_SESSION),
		LB(IMAppEvents.TYPE_LEVEL_BEGIN), LE(IMAppEvents.TYPE_LEVEL_END),
		AI(IMAppEvents.TYPE_ACQUIRE_ITEM), CI(IMAppEvents.TYPE_CONSUME_ITEM),
		EI(IMAppEvents.TYPE_EXCHANGE_ITEM), CE(IMAppEvents.TYPE_CUSTOM_EVENT);

		/**
		 * The code written into the event's type column.
		 */
		private final String eventType;

		FunctionName(String eventType) {
			this.eventType = eventType;
		}

		public String getEventType() {
			return eventType;
		}
	}

	/**
	 * This field is final, so a record cannot change its kind after creation.
	 */
	private final FunctionName functionName;
	/**
	 * Optional for every kind. It is stored as JSON only when non-null.
	 */
	private Map<String, String> attributeMap;
	/**
	 * Read only for SS, where it is saved with the new session.
	 */
	private String appId;
	/**
	 * Used by LB, LE, AI, CI and EI. When it is never set, 0 is stored.
	 */
	private int levelId;
	private String levelName;
	/**
	 * Read only for LE.
	 */
	private IMSectionStatus levelStatus;
	/**
	 * The item fields are read for AI and CI.
	 */
	private String itemName;
	private IMItemType itemType;
	private int itemCount;
	/**
	 * The currency amount and type are read only for AI.
	 */
	private double currencyAmount;
	private String currencyType;
	/**
	 * The consume and acquire fields are read only for EI, which describes both sides of an
	 * exchange.
	 */
	private String consumeName;
	private IMItemType consumeType;
	private int consumeCount;
	private String acquireName;
	private IMItemType acquireType;
	private int acquireCount;
	/**
	 * Read only for CE, as the custom event's name.
	 */
	private String eventName;

	public IMAppFunctions(FunctionName functionName) {
		this.functionName = functionName;
	}

	public FunctionName getFunctionName() {
		return functionName;
	}

	public Map<String, String> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<String, String> attributeMap) {
		this.attributeMap = attributeMap;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getLevelId() {
		return levelId;
	}

	public void setLevelId(int levelId) {
		this.levelId = levelId;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public IMSectionStatus getLevelStatus() {
		return levelStatus;
	}

	public void setLevelStatus(IMSectionStatus levelStatus) {
		this.levelStatus = levelStatus;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public IMItemType getItemType() {
		return itemType;
	}

	public void setItemType(IMItemType itemType) {
		this.itemType = itemType;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public double getCurrencyAmount() {
		return currencyAmount;
	}

	public void setCurrencyAmount(double currencyAmount) {
		this.currencyAmount = currencyAmount;
	}

	public String getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public String getConsumeName() {
		return consumeName;
	}

	public void setConsumeName(String consumeName) {
		this.consumeName = consumeName;
	}

	public IMItemType getConsumeType() {
		return consumeType;
	}

	public void setConsumeType(IMItemType consumeType) {
		this.consumeType = consumeType;
	}

	public int getConsumeCount() {
		return consumeCount;
	}

	public void setConsumeCount(int consumeCount) {
		this.consumeCount = consumeCount;
	}

	public String getAcquireName() {
		return acquireName;
	}

	public void setAcquireName(String acquireName) {
		this.acquireName = acquireName;
	}

	public IMItemType getAcquireType() {
		return acquireType;
	}

	public void setAcquireType(IMItemType acquireType) {
		this.acquireType = acquireType;
	}

	public int getAcquireCount() {
		return acquireCount;
	}

	public void setAcquireCount(int acquireCount) {
		this.acquireCount = acquireCount;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
}
