package com.belraria.oasis.activerecord;

import com.belraria.luna.message.SimpleMessage;

/**
 * The message a service registers its class observers under; they post it to the service's
 * thread with the events in its payload.
 */
public class DatabaseNotificationMessage extends SimpleMessage<DatabaseNotification> {

	public DatabaseNotificationMessage() {
		setPayload(new DatabaseNotification());
	}
}
