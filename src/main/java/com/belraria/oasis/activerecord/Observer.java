package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * Gets the events of its classes once per committed transaction.
 */
public interface Observer {
	public void onEvent(List<Event> events);
}
