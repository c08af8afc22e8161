package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subscribes a client to the custom events of the classes of a query. Rather than the list, the
 * client is told that it must refresh, with the descriptions and values of the events that caused
 * it.
 */
public class ListSubscriberNew extends ListModel implements DatabaseObserver {

	protected int optimizations = 0;

	protected List<ClassRefBase> observedClasses = null;
	protected boolean hasChildObservers = false;
	protected DatabaseNotificationMessage notificationMsg = null;

	/**
	 * Results of handleEvent: any NOTIFY in a batch makes handleDBEvents answer.
	 */
	protected static final int NO_NOTIFY = 0;
	protected static final int NOTIFY = 1;

	public ListSubscriberNew(long sessionId, DatabaseNotificationMessage notifMsg, int optimizations) {
		super(sessionId);
		this.notificationMsg = notifMsg;
		this.optimizations = optimizations;
	}

	private void addObservers(LunaARService service) {
		if (!hasChildObservers) {
			if (builder != null && builder.sqlFind != null) {
				observedClasses = ((SqlFindStatement.Full<? extends ActiveRow>) builder.sqlFind).getClassList();
				for (ClassRefBase classRefBase : observedClasses)
					ActiveRecord.addClassObserverForCustomEvents(classRefBase.getType(), service, notificationMsg);
			}
			hasChildObservers = true;
		}
	}

	private void removeObservers(LunaARService service) {
		if (hasChildObservers) {
			if (observedClasses != null) {
				for (ClassRefBase classRefBase : observedClasses)
					ActiveRecord.removeClassObserverForCustomEvents(classRefBase.getType(), service, notificationMsg);
			}
			observedClasses = null;
			hasChildObservers = false;
		}
	}

	/**
	 * @return {"subscriberId":S, "eventDescriptions":[...], "eventValues":[...]} when an event asks
	 *         the client to refresh, else null
	 */
	public String handleDBEvents(List<Event> events) throws ActiveRecordException {
		boolean notify = false;
		List<String> eventDescriptions = new ArrayList<String>();
		List<String> eventValues = new ArrayList<String>();

		for (Event event : events) {
			if (handleEvent(event, false, eventDescriptions, eventValues) == NOTIFY)
				notify = true;
		}
		if (!notify)
			return null;

		JSONObject json = new JSONObject();
		json.put("subscriberId", sessionId);
		json.put("eventDescriptions", new JSONArray(eventDescriptions));
		json.put("eventValues", new JSONArray(eventValues));
		return json.toString();
	}

	/**
	 * A refresh request notifies, and so does an (un)association when
	 * ListObserverNew.NOTIFY_ALL_ASSOCIATE_EVENTS is set; the description and value of a notifying
	 * event are collected, at the same index.
	 */
	protected int handleEvent(Event event, boolean alreadyResetQuery, List<String> eventDescriptions, List<String> eventValues) throws ActiveRecordException {
		Event.Type type = event.getType();
		boolean notify = type.equals(Event.Type.CLASS_REFRESH_NEEDED)
				|| ((type.equals(Event.Type.ASSOCIATED) || type.equals(Event.Type.UNASSOCIATED))
						&& (optimizations & ListObserverNew.NOTIFY_ALL_ASSOCIATE_EVENTS) != 0);
		if (!notify)
			return NO_NOTIFY;
		if (event.description != null && event.description.length() != 0) {
			eventDescriptions.add(event.description);
			eventValues.add(event.value);
		}
		return NOTIFY;
	}

	public void subscribe(LunaARService service) {
		addObservers(service);
	}

	public void unsubscribe(LunaARService service) {
		removeObservers(service);
	}

	public long getSessionId() {
		return sessionId;
	}
}
