package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * A query subscription of a service: it registers class observers posting to the service, and
 * turns the events of a posted message into what its client must get (null for nothing).
 */
public interface DatabaseObserver {
	public String handleDBEvents(List<Event> events) throws ActiveRecordException;

	public void subscribe(LunaARService service);

	public void unsubscribe(LunaARService service);

	public long getSessionId();
}
