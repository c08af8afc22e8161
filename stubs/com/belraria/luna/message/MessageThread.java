package com.belraria.luna.message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the message bus's message thread (the bus host does not exist on these machines):
 * postMessage queues a message; the host side takes the posted messages in order.
 */
public class MessageThread {
	private final LinkedBlockingQueue<SimpleMessage<?>> queue = new LinkedBlockingQueue<SimpleMessage<?>>();

	public void postMessage(SimpleMessage<?> msg) {
		queue.add(msg);
	}

	/** Takes the next posted message, waiting up to the given time; null when none came. */
	public SimpleMessage<?> takeMessage(long timeoutMillis) throws InterruptedException {
		return queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
