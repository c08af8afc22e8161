/*
 * Wraps a java.util.logging Logger looked up by name (a class gives its fully qualified name) and
 * forwards each call; isLoggable lets callers skip building messages the logger would drop.
 */
package com.belraria.oasis.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logger on java.util.logging; the plain log calls write at FINE.
 */
public class DebugLogger {
	private final Logger logger;

	public DebugLogger(Class<?> klass) {
		this(klass.getName());
	}

	public DebugLogger(String name) {
		// Logger.getLogger returns the same logger for the same name, so DebugLogger instances
		// with one name share its level and handlers.
		logger = Logger.getLogger(name);
	}

	public static DebugLogger getLogger(String name) {
		return new DebugLogger(name);
	}

	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	public void log(String msg) {
		logger.log(Level.FINE, msg);
	}

	public void log(String msg, Object[] params) {
		logger.log(Level.FINE, msg, params);
	}

	public void log(Level level, String msg) {
		logger.log(level, msg);
	}

	public void warning(String msg) {
		logger.warning(msg);
	}

	public void severe(String msg) {
		logger.severe(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void fine(String msg) {
		logger.fine(msg);
	}
}
