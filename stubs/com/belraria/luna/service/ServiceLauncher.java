package com.belraria.luna.service;

import com.belraria.luna.message.MessageThread;

/**
 * Stand-in for the host's service launcher (the message bus host does not exist on these
 * machines): its VM thread is one plain message queue that whoever plays the host drains.
 */
public class ServiceLauncher extends MessageThread {
	private static final ServiceLauncher vmThread = new ServiceLauncher();

	public static ServiceLauncher getVMThread() {
		return vmThread;
	}
}
