/*
 * Carries one recorded event as plain fields: a type code fixed at construction, a session id,
 * event and session timestamps, a table id, and optional groups of level, item and custom fields.
 * Every value but the table id is held as a String, including counts, amounts and times, so
 * callers convert them themselves. The type has no setter, so an event's kind cannot change after
 * it is built. The other String fields start null until set.
 */
package com.inmobi.ltvp.db;

/**
 * POJO for instances of all game events
 *
 */
public class IMAppEvents {
	private String eventSessionId;
	private String eventType;
	/**
	 * Held as one String rather than a map; any structure inside it is up to the code that writes
	 * and reads it.
	 */
	private String eventAttributeMap;
	private String eventTimeStamp;// timestamp corresponding to each event
	/**
	 * Kept apart from the event's own timestamp; nothing here checks that one comes before the
	 * other.
	 */
	private String eventSessionTimeStamp;
	/**
	 * The only numeric field; it starts at 0, so an unset id and a stored 0 look the same.
	 */
	private long eventTableId;
	// Level Events
	private String eventLevelId;
	/**
	 * Level fields, like the rest, are strings, so an attempt count of 3 is stored as "3" and
	 * nothing checks that it parses.
	 */
	private String eventLevelName;
	private String eventLevelStatus;
	private String eventTimeTaken;
	private String eventAttemptCount;
	private String eventAttemptTime;
	// Item Events
	private String eventItemName;
	/**
	 * Besides a single item name, type and amount, separate consume and acquire triples let one
	 * object hold both sides of an exchange at once.
	 */
	private String eventItemType;
	private String eventItemAmount;
	/**
	 * Stored as text, so this class applies no rounding or currency handling; the currency type
	 * sits in its own field.
	 */
	private String eventDollarAmount;
	private String eventCurrencyType;
	private String eventConsumeName;
	private String eventConsumeType;
	private String eventConsumeAmount;
	private String eventAcquireName;
	private String eventAcquireType;
	private String eventAcquireAmount;
	// Custom Events
	private String eventCustomName;

	// Event types
	public static final String TYPE_LEVEL_BEGIN = "lb";
	/**
	 * These two-letter codes are meant for the constructor, but it does not check its argument, so
	 * any string, including null, is accepted as the type.
	 */
	public static final String TYPE_LEVEL_END = "le";
	public static final String TYPE_ACQUIRE_ITEM = "ai";
	public static final String TYPE_CONSUME_ITEM = "ci";
	public static final String TYPE_EXCHANGE_ITEM = "ei";
	public static final String TYPE_START_SESSION = "ss";
	public static final String TYPE_END_SESSION = "es";
	public static final String TYPE_CUSTOM_EVENT = "ce";

	// Constructor
	public IMAppEvents(String eventType) {
		// The only place the type is assigned; the getter returns it unchanged.
		this.eventType = eventType;
	}

	public String getEventSessionId() {
		return eventSessionId;
	}

	/**
	 * The parameter name differs from the field, but it sets the event's session id.
	 */
	public void setEventSessionId(String sessionId) {
		this.eventSessionId = sessionId;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventAttributeMap(String eventAttributeMap) {
		this.eventAttributeMap = eventAttributeMap;
	}

	public String getEventAttributeMap() {
		return eventAttributeMap;
	}

	public String getEventTimeStamp() {
		return eventTimeStamp;
	}

	public void setEventTimeStamp(String eventTimeStamp) {
		this.eventTimeStamp = eventTimeStamp;
	}

	public String getEventLevelId() {
		return eventLevelId;
	}

	public void setEventLevelId(String eventLevelId) {
		this.eventLevelId = eventLevelId;
	}

	public String getEventLevelName() {
		return eventLevelName;
	}

	public void setEventLevelName(String eventLevelName) {
		this.eventLevelName = eventLevelName;
	}

	public String getEventLevelStatus() {
		return eventLevelStatus;
	}

	public void setEventLevelStatus(String eventLevelStatus) {
		this.eventLevelStatus = eventLevelStatus;
	}

	public String getEventTimeTaken() {
		return eventTimeTaken;
	}

	public void setEventTimeTaken(String eventTimeTaken) {
		this.eventTimeTaken = eventTimeTaken;
	}

	public String getEventAttemptCount() {
		return eventAttemptCount;
	}

	public void setEventAttemptCount(String eventAttemptCount) {
		this.eventAttemptCount = eventAttemptCount;
	}

	public String getEventAttemptTime() {
		return eventAttemptTime;
	}

	public void setEventAttemptTime(String eventAttemptTime) {
		this.eventAttemptTime = eventAttemptTime;
	}

	public String getEventItemName() {
		return eventItemName;
	}

	public void setEventItemName(String eventItemName) {
		this.eventItemName = eventItemName;
	}

	public String getEventItemType() {
		return eventItemType;
	}

	public void setEventItemType(String eventItemType) {
		this.eventItemType = eventItemType;
	}

	public String getEventItemAmount() {
		return eventItemAmount;
	}

	public void setEventItemAmount(String eventItemAmount) {
		this.eventItemAmount = eventItemAmount;
	}

	public String getEventDollarAmount() {
		return eventDollarAmount;
	}

	public void setEventDollarAmount(String eventDollarAmount) {
		this.eventDollarAmount = eventDollarAmount;
	}

	public String getEventCustomName() {
		return eventCustomName;
	}

	public void setEventCustomName(String eventCustomName) {
		this.eventCustomName = eventCustomName;
	}

	public long getEventTableId() {
		return eventTableId;
	}

	/**
	 * Usually filled after the event is stored; until then getEventTableId returns 0.
	 */
	public void setEventTableId(long eventTableId) {
		this.eventTableId = eventTableId;
	}

	public String getEventCurrencyType() {
		return eventCurrencyType;
	}

	public void setEventCurrencyType(String eventCurrencyType) {
		this.eventCurrencyType = eventCurrencyType;
	}

	public String getEventConsumeName() {
		return eventConsumeName;
	}

	public void setEventConsumeName(String eventConsumeName) {
		this.eventConsumeName = eventConsumeName;
	}

	public String getEventConsumeType() {
		return eventConsumeType;
	}

	public void setEventConsumeType(String eventConsumeType) {
		this.eventConsumeType = eventConsumeType;
	}

	public String getEventConsumeAmount() {
		return eventConsumeAmount;
	}

	public void setEventConsumeAmount(String eventConsumeAmount) {
		this.eventConsumeAmount = eventConsumeAmount;
	}

	public String getEventAcquireName() {
		return eventAcquireName;
	}

	public void setEventAcquireName(String eventAcquireName) {
		this.eventAcquireName = eventAcquireName;
	}

	public String getEventAcquireType() {
		return eventAcquireType;
	}

	public void setEventAcquireType(String eventAcquireType) {
		this.eventAcquireType = eventAcquireType;
	}

	public String getEventAcquireAmount() {
		return eventAcquireAmount;
	}

	public void setEventAcquireAmount(String eventAcquireAmount) {
		this.eventAcquireAmount = eventAcquireAmount;
	}

	public String getEventSessionTimeStamp() {
		return eventSessionTimeStamp;
	}

	/**
	 * Set separately from setEventTimeStamp; the two are independent strings.
	 */
	public void setEventSessionTimeStamp(String eventSessionTimeStamp) {
		this.eventSessionTimeStamp = eventSessionTimeStamp;
	}

}
