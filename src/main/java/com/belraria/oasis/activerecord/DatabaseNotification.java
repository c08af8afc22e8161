package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The payload of a database notification message: the events posted with it and not yet taken.
 * A message posted again before it is taken carries the events of both commits.
 */
public class DatabaseNotification {
	private final List<Event> events = new ArrayList<Event>();

	synchronized void addEvents(List<Event> newEvents) {
		events.addAll(newEvents);
	}

	/** Hands over the events posted so far, in order, and clears them. */
	public synchronized List<Event> takeEvents() {
		List<Event> taken = new ArrayList<Event>(events);
		events.clear();
		return taken;
	}
}
