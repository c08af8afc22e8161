package com.belraria.oasis.activerecord;

/**
 * A model kept for one client session of a service.
 */
public class DatabaseModel {
	protected long sessionId;

	public DatabaseModel(long sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * The record id written in a string; 0 for null or a string that is no number.
	 */
	protected long getLongId(String id) {
		if (id == null)
			return 0;
		try {
			return Long.parseLong(id.trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
}
