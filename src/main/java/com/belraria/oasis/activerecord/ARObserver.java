/*
 * Collects database events into one shared message payload, creating the DatabaseNotification on
 * first use, then posts that same message to the message thread after each batch.
 */
package com.belraria.oasis.activerecord;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;

import java.util.List;

public class ARObserver implements Observer {
    MessageThread msgThread;
	SimpleMessage<DatabaseNotification> msg;
	
	public ARObserver(MessageThread msgThread, SimpleMessage<DatabaseNotification> msg) {
		this.msgThread = msgThread;
		this.msg = msg;
	}

	@Override
	public void onEvent(List<Event> events) {
		// Locking the message lets concurrent callers add to one payload without racing to create
		// it.
		synchronized (msg) {
			DatabaseNotification notification = msg.getPayload();
			if (notification == null) {
				notification = new DatabaseNotification();
				msg.setPayload(notification);
			}
			notification.addEvents(events);
		}
		msgThread.postMessage(msg);
	}
}
