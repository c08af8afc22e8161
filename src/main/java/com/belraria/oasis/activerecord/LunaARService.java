package com.belraria.oasis.activerecord;

import com.belraria.luna.message.MessageThread;

/**
 * A service using list queries: its class observers post their messages to its message thread.
 */
public class LunaARService {
	private final MessageThread messageThread;

	public LunaARService(MessageThread messageThread) {
		this.messageThread = messageThread;
	}

	public MessageThread getMessageThread() {
		return messageThread;
	}
}
