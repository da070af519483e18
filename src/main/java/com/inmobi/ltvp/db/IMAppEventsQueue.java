/*
 * Turns queued IMAppFunctions records into IMAppEvents rows. It drains oldest first and stamps
 * each event with the session stored in SessionInfo. A start-of-session record opens a new session
 * before its own event is built, so that event and every later one carry the new id. The queue is
 * one process-wide Vector, filled elsewhere and emptied only by processFunctions.
 */
package com.inmobi.ltvp.db;

import android.content.Context;

import com.inmobi.ltvp.util.IMAppUtils;
import com.inmobi.ltvp.util.SessionInfo;

import java.util.Vector;

/**
 * The IMAppFunctions records not stored yet. processFunctions stores them in order, each as one
 * IMAppEvents row of the current session.
 */
public class IMAppEventsQueue extends Vector<IMAppFunctions> {

	private static final long serialVersionUID = 6523618950374016238L;

	private static IMAppEventsQueue instance;

	public static synchronized IMAppEventsQueue getInstance() {
		if (instance == null) {
			instance = new IMAppEventsQueue();
		}
		return instance;
	}

	/**
	 * Vector's own methods lock the same monitor as this method, so other threads' adds wait until
	 * the drain finishes. Records added during the drain still go in order after it. A record that
	 * yields no event is dropped, not kept for later.
	 */
	public synchronized void processFunctions() {
		while (!isEmpty()) {
			IMAppEvents event = toEvent(remove(0));
			if (event != null) {
				IMAppDatabaseManager.getInstance().insertEvent(event);
			}
		}
	}

	/**
	 * A start of session first starts a new session. A call made before any session was started
	 * belongs to none and gives null.
	 */
	private IMAppEvents toEvent(IMAppFunctions function) {
		Context context = IMAppUtils.getContext();
		// The start has to happen before the read below, otherwise the start event would carry the
		// previous session's id.
		if (function.getFunctionName() == IMAppFunctions.FunctionName.SS) {
			SessionInfo.startSession(context, function.getAppId());
		}
		String sessionId = SessionInfo.getSessionId(context);
		// A session id stays in the preferences once set, so this is null only before the first
		// session ever started.
		if (sessionId == null) {
			return null;
		}
		IMAppEvents event = new IMAppEvents(function.getFunctionName().getEventType());
		// The time is taken when the record is processed, not when the call was made, because
		// IMAppFunctions holds no time of its own.
		event.setEventTimeStamp(Long.toString(IMAppUtils.getUTCdatetime()));
		event.setEventSessionId(sessionId);
		event.setEventSessionTimeStamp(SessionInfo.getSessionTimeStamp(context));
		// Without a map the attribute column keeps whatever IMAppEvents starts with.
		if (function.getAttributeMap() != null) {
			event.setEventAttributeMap(IMAppUtils.convertToJSON(function.getAttributeMap()));
		}
		switch (function.getFunctionName()) {
		case LE:
			// Only a level end records a status, converted from the enum by IMAppUtils.
			event.setEventLevelStatus(IMAppUtils.convertLevelStatus(function.getLevelStatus()));
			// and the level, as for a level begin
		case LB:
			event.setEventLevelId(Integer.toString(function.getLevelId()));
			event.setEventLevelName(function.getLevelName());
			break;
		// An acquire also stores the money amount, as its Double text (for example 0.99 becomes
		// "0.99"), before falling through to the item fields.
		case AI:
			event.setEventDollarAmount(Double.toString(function.getCurrencyAmount()));
			event.setEventCurrencyType(function.getCurrencyType());
			// and the item, as for a consume
		case CI:
			event.setEventItemName(function.getItemName());
			event.setEventItemType(IMAppUtils.convertItemType(function.getItemType()));
			event.setEventItemAmount(Integer.toString(function.getItemCount()));
			event.setEventLevelId(Integer.toString(function.getLevelId()));
			break;
		case EI:
			// An exchange records both sides of the trade and the level.
			event.setEventConsumeName(function.getConsumeName());
			event.setEventConsumeType(IMAppUtils.convertItemType(function.getConsumeType()));
			event.setEventConsumeAmount(Integer.toString(function.getConsumeCount()));
			event.setEventAcquireName(function.getAcquireName());
			event.setEventAcquireType(IMAppUtils.convertItemType(function.getAcquireType()));
			event.setEventAcquireAmount(Integer.toString(function.getAcquireCount()));
			event.setEventLevelId(Integer.toString(function.getLevelId()));
			break;
		case CE:
			event.setEventCustomName(function.getEventName());
			break;
		// SS and ES carry only the session, time and attribute fields.
		default:
			break;
		}
		return event;
	}
}
