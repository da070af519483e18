/*
 * Turns a list of stored in-app events into one JSON array string, grouping neighbouring events
 * that share a session id. getPayloadList walks the list once and cuts it into runs of equal
 * session id. For each run, buildEventsPayload writes the "events" member and buildSessionJson
 * writes the "session" member. wrapWithSession joins the two into one object, and joinPayloads
 * puts all those objects into an array. The returned IMPayload carries that string with the table
 * ids of every event read. All JSON is built by hand: only names go through escape, and other
 * values are appended as they are.
 */
package com.inmobi.ltvp.net;

import android.content.Context;
import android.os.Build;

import com.inmobi.commons.internal.IMLog;
import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.ltvp.db.IMAppEvents;
import com.inmobi.ltvp.util.IMAppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This class builds the payloads from the list of in app events
 * This class wraps the built payload within the session
 */
public class PayloadBuilder {
	/**
	 * This method builds the payload from input list of in app events
	 * @param eventList
	 * @param context
	 * @return
	 */
	public IMPayload getPayloadList(List<IMAppEvents> eventList, Context context) {
		IMLog.debug(IMAppUtils.APPENGAGE_LOGGING_TAG, "PayloadBuilder->getPayloadList:");

		// Shared cursor for both loops: only the inner do-while advances it, and the outer while
		// just tests whether events remain.
		int index = 0;
		// complete payload has all the payloads from all the sessions
		List<IMPayload> completePayload = new ArrayList<IMPayload>();
		// Reused for every session and cleared after each run has been turned into text.
		List<IMAppEvents> sessionEvents = new ArrayList<IMAppEvents>();
		// List of event ids
		ArrayList<Long> eventIDs = new ArrayList<Long>();

		String nextEventSessionId = "";
		String sessionTimeStamp = null;
		String eventSessionId = null;
		String completePayloadString = null;
		int totalAppEventList = eventList.size();
		IMAppEvents appEvent = null;

		// With an empty list appEvent stays null and the while never runs. joinPayloads then
		// returns null, so the result has a null complete payload and no ids.
		if (totalAppEventList > 0)
			appEvent = eventList.get(index);

		// Only neighbouring events merge. Session ids A, A, B, A give three session objects (A
		// with two events, B with one, A with one), so A appears twice.
		while ( index < totalAppEventList) {
			// The run's session id comes from its first event; the do-while always takes at least
			// this one event.
			eventSessionId = appEvent.getEventSessionId();
			do {
				// Events for the session
				sessionEvents.add(appEvent);
				// Event ids with the session ids
				eventIDs.add(appEvent.getEventTableId());
				// the session time stamp of the last event of the session is used
				sessionTimeStamp = appEvent.getEventSessionTimeStamp();
				// After taking an event, this peeks at the next one. When the run ends, appEvent
				// already holds the first event of the next run, so the outer loop does not fetch
				// it again.
				index++;

				if (index < totalAppEventList) {
					appEvent = eventList.get(index);
					nextEventSessionId = appEvent.getEventSessionId();
				} else {
					nextEventSessionId = "";
				}
			} while (nextEventSessionId.equals(eventSessionId));
			
			//build events payload for the session
			IMPayload eventsPayload = buildEventsPayload(sessionEvents);
			//wrap the events payload within the session
			completePayload.add(wrapWithSession(buildSessionJson(eventSessionId, sessionTimeStamp, context), eventsPayload));
			// Safe only after buildEventsPayload has copied the events into text and its own id
			// list; the next run refills this same list.
			sessionEvents.clear();
		}

		// construct the complete payload to be sent to server
		completePayloadString = joinPayloads(completePayload);

		// Holds the ids of all events across every session, in list order, next to the joined
		// string. The per-session id lists built in buildEventsPayload are not merged here.
		IMPayload imPayload = new IMPayload(null, eventIDs);
		imPayload.setCompletePayload(completePayloadString);

		return imPayload;
	}

	/**
	 * Join diffrent session payload as a list
	 * @param payload
	 * @return
	 */
	private String joinPayloads(final List<IMPayload> payload) {
	    // Wraps each session's complete payload in one JSON array. For example, two sessions
	    // "{s1}" and "{s2}" give "[{s1},{s2}]".
	    final StringBuilder sb = new StringBuilder();
	    int counter = 0;
	    sb.append("[");
	    for (int i = 0, all = payload.size(); i < all; i++, counter++) {
	    	// counter moves with i, so a comma goes before every element except the first.
	    	if(counter > 0){
	    		sb.append(',');
	    	}
	        final IMPayload sessionPayload = payload.get(i);
	        sb.append(sessionPayload.getCompletePayload());
	    }
	    sb.append("]");

	    // An empty list gives null, not "[]", and getPayloadList passes that null on.
	    return counter > 0 ? sb.toString() : null;
	}

	/**
	 * wrap session payload within session json
	 * 
	 * @param sessionString
	 * @param eventPayload
	 * @return
	 */
	private IMPayload wrapWithSession(final String sessionString,
			final IMPayload eventPayload) {
		// Builds "{" + session member + "," + events member + "}" and stores it back on the same
		// IMPayload. The caller then reads it through getCompletePayload in joinPayloads.
		final StringBuilder sb = new StringBuilder();
		sb.append('{');
		sb.append(sessionString);
		sb.append(',');
		sb.append(eventPayload.getOnlyEvent());
		sb.append('}');
		eventPayload.setCompletePayload(sb.toString());
		return eventPayload;
	}

	/**
	 * build the session level JSON object with application related details
	 * 
	 * @param sessionId
	 * @param sessionTimeStamp
	 * @param context
	 * @return
	 */
	private String buildSessionJson(final String sessionId,
			final String sessionTimeStamp, final Context context) {

		// Returns only the "session":{...} member, with no outer braces; wrapWithSession adds
		// them. Values here are not escaped.
		StringBuilder sessionJSON = new StringBuilder();

		sessionJSON.append("\"session\":{");
		
		// Each optional field is written only when its source is non-null, and each getter is
		// called twice: once to test and once to append.
		if (IMAppUtils.getUDID(context) != null) {
			sessionJSON.append("\"uid\":");
			sessionJSON.append("\"");
			sessionJSON.append(IMAppUtils.getUDID(context));
			sessionJSON.append("\"");
		}
		if (context.getPackageName() != null) {
			sessionJSON.append(",");
			sessionJSON.append("\"a\":");
			sessionJSON.append("\"");
			sessionJSON.append(context.getPackageName());
			sessionJSON.append("\"");
		}
		if (IMAppUtils.getApplicationName(context) != null) {
			sessionJSON.append(",");
			sessionJSON.append("\"an\":");
			sessionJSON.append("\"");
			sessionJSON.append(IMAppUtils.getApplicationName(context));
			sessionJSON.append("\"");
		}

		if (IMAppUtils.getAppVersion(context) != null) {
			sessionJSON.append(",");
			sessionJSON.append("\"av\":");
			sessionJSON.append("\"");
			sessionJSON.append(IMAppUtils.getAppVersion(context));
			sessionJSON.append("\"");
		}

		// "p" is always written and always holds the literal android, unlike the optional fields
		// around it.
		sessionJSON.append(",");
		sessionJSON.append("\"p\":");
		sessionJSON.append("\"");
		sessionJSON.append("android");
		sessionJSON.append("\"");
		// Build.VERSION.RELEASE, MANUFACTURER and MODEL are static platform fields, read directly
		// rather than through the context.
		if (Build.VERSION.RELEASE != null) {
			sessionJSON.append(",");
			sessionJSON.append("\"pv\":");
			sessionJSON.append("\"");
			sessionJSON.append(Build.VERSION.RELEASE);
			sessionJSON.append("\"");
		}
		if (InternalSDKUtil.getConnectivityType(context) != null) {
			sessionJSON.append(",");
			sessionJSON.append("\"ca\":");
			sessionJSON.append("\"");
			sessionJSON.append(InternalSDKUtil.getConnectivityType(context));
			sessionJSON.append("\"");
		}

		if (Build.MANUFACTURER != null) {
			sessionJSON.append(",");
			sessionJSON.append("\"ma\":");
			sessionJSON.append("\"");
			sessionJSON.append(Build.MANUFACTURER);
			sessionJSON.append("\"");
		}
		if (Build.MODEL != null) {
			sessionJSON.append(",");
			sessionJSON.append("\"mo\":");
			sessionJSON.append("\"");
			sessionJSON.append(Build.MODEL);
			sessionJSON.append("\"");
		}
		sessionJSON.append(",");
		sessionJSON.append("\"ss\":");
		sessionJSON.append("\"");
		sessionJSON.append(sessionId);
		sessionJSON.append("\"");

		// sts is appended without quotes, so the stored timestamp text lands in the JSON as a bare
		// value.
		sessionJSON.append(",");
		sessionJSON.append("\"sts\":");
		sessionJSON.append(sessionTimeStamp);
		
		sessionJSON.append(",");
		sessionJSON.append("\"sv\":");
		sessionJSON.append("\"");
		// A fixed string, separate from IMAppUtils.BUILD_VERSION.
		sessionJSON.append("1.0.0");
		sessionJSON.append("\"");

		// getCountryISO returns Object, so its toString text is what gets appended.
		if (IMAppUtils.getCountryISO(context) != null) {
			sessionJSON.append(",");
			sessionJSON.append("\"co\":");
			sessionJSON.append("\"");
			sessionJSON.append(IMAppUtils.getCountryISO(context));
			sessionJSON.append("\"");
		}

		sessionJSON.append("}");

		return sessionJSON.toString();
	}

	/**
	 * Build Events payload list for each session
	 * @param eventList
	 * @return
	 */
	private IMPayload buildEventsPayload(final List<IMAppEvents> eventList) {

		// currentEventCount starts at 1 and counts the events already closed; it only decides
		// where commas go.
		int totalEvents = eventList.size();
		int currentEventCount = 1;

		StringBuilder eventPayloadJSON = new StringBuilder();
		ArrayList<Long> eventIDsList = new ArrayList<Long>();

		// Produces only the "events":[...] member text, which wrapWithSession later places inside
		// the session object.
		eventPayloadJSON.append("\"events\":[");

		for (IMAppEvents appEventsInstance : eventList) {
			// Collects this session's ids in the same order as the events written below.
			eventIDsList.add(appEventsInstance.getEventTableId());
			/*
			 * CASE 1: EMPTY If any of the entries in the json are null then it
			 * is not appended at all to the original string
			 */
			// event array
			eventPayloadJSON.append("{");

			// "t" is the only field written without a leading comma, so it opens each event
			// object.
			if (appEventsInstance.getEventType() != null) {
				eventPayloadJSON.append("\"t\":");
				eventPayloadJSON.append("\"");
				eventPayloadJSON.append(appEventsInstance.getEventType());
				eventPayloadJSON.append("\"");
			}

			// ts, ld, ls, it, ic, ca, ict, icc, iat, iac, tt, ac and at are appended without
			// quotes, so their stored text must already be valid JSON values.
			if (appEventsInstance.getEventTimeStamp() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"ts\":");
				eventPayloadJSON.append(appEventsInstance.getEventTimeStamp());
			}

			if (appEventsInstance.getEventLevelId() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"ld\":");
				eventPayloadJSON.append(appEventsInstance.getEventLevelId());
			}

			// The attribute map text goes in raw, so it must already be a JSON object string.
			if (appEventsInstance.getEventAttributeMap() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"am\":");
				eventPayloadJSON
						.append(appEventsInstance.getEventAttributeMap());
			}

			if (appEventsInstance.getEventLevelStatus() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"ls\":");
				eventPayloadJSON.append(appEventsInstance.getEventLevelStatus());
			}

			if (appEventsInstance.getEventLevelName() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"ln\":");
				eventPayloadJSON.append("\"");
				// Free-text names (ln, in, ct, icn, ian, en) are quoted and passed through escape.
				// Quotes or backslashes in them therefore cannot break the payload.
				eventPayloadJSON.append(escape(appEventsInstance.getEventLevelName()));
				eventPayloadJSON.append("\"");
			}

			if (appEventsInstance.getEventItemName() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"in\":");
				eventPayloadJSON.append("\"");
				eventPayloadJSON.append(escape(appEventsInstance.getEventItemName()));
				eventPayloadJSON.append("\"");
			}
			if (appEventsInstance.getEventItemType() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"it\":");
				eventPayloadJSON.append(appEventsInstance.getEventItemType());
			}

			if (appEventsInstance.getEventItemAmount() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"ic\":");
				eventPayloadJSON.append(appEventsInstance.getEventItemAmount());
			}

			if (appEventsInstance.getEventDollarAmount() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"ca\":");
				eventPayloadJSON.append(appEventsInstance.getEventDollarAmount());
			}

			if (appEventsInstance.getEventCurrencyType() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"ct\":");
				eventPayloadJSON.append("\"");
				eventPayloadJSON
						.append(escape(appEventsInstance.getEventCurrencyType()));
				eventPayloadJSON.append("\"");
			}

			if (appEventsInstance.getEventConsumeName() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"icn\":");
				eventPayloadJSON.append("\"");
				eventPayloadJSON.append(escape(appEventsInstance.getEventConsumeName()));
				eventPayloadJSON.append("\"");
			}

			if (appEventsInstance.getEventConsumeType() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"ict\":");
				eventPayloadJSON.append(appEventsInstance.getEventConsumeType());
			}

			if (appEventsInstance.getEventConsumeAmount() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"icc\":");
				eventPayloadJSON
						.append(appEventsInstance.getEventConsumeAmount());
			}

			if (appEventsInstance.getEventAcquireName() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"ian\":");
				eventPayloadJSON.append("\"");
				eventPayloadJSON.append(escape(appEventsInstance.getEventAcquireName()));
				eventPayloadJSON.append("\"");
			}

			if (appEventsInstance.getEventAcquireType() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"iat\":");
				eventPayloadJSON.append(appEventsInstance.getEventAcquireType());
			}

			if (appEventsInstance.getEventAcquireAmount() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"iac\":");
				eventPayloadJSON.append(appEventsInstance
						.getEventAcquireAmount());
			}

			if (appEventsInstance.getEventTimeTaken() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"tt\":");
				eventPayloadJSON.append(appEventsInstance.getEventTimeTaken());
			}

			if (appEventsInstance.getEventAttemptCount() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"ac\":");
				eventPayloadJSON
						.append(appEventsInstance.getEventAttemptCount());
			}

			if (appEventsInstance.getEventAttemptTime() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"at\":");
				eventPayloadJSON
						.append(appEventsInstance.getEventAttemptTime());
			}

			if (appEventsInstance.getEventCustomName() != null) {
				eventPayloadJSON.append(",");
				eventPayloadJSON.append("\"en\":");
				eventPayloadJSON.append("\"");
				eventPayloadJSON
						.append(escape(appEventsInstance.getEventCustomName()));
				eventPayloadJSON.append("\"");
			}

			// close the event object
			eventPayloadJSON.append("}");

			// Puts a comma after every event but the last. With three events, commas follow the
			// first and second, and the array closes after the third.
			if (currentEventCount < totalEvents) {
				// increment the counter
				currentEventCount++;
				eventPayloadJSON.append(",");
			}

		}
		eventPayloadJSON.append("]");

		// The events text and this session's ids form the IMPayload that wrapWithSession later
		// fills in.
		return new IMPayload(eventPayloadJSON.toString(), eventIDsList);
	}

	/**
	 * The text as it stands inside a JSON string: quotes, backslashes and control characters in a
	 * name are escaped, so the payload stays readable.
	 */
	private static String escape(String text) {
		// JSONObject.quote returns the text wrapped in quotes with special characters escaped. The
		// substring drops those outer quotes because the caller writes its own. For example, He
		// said "hi" becomes He said \"hi\".
		String quoted = JSONObject.quote(text);
		return quoted.substring(1, quoted.length() - 1);
	}
}
