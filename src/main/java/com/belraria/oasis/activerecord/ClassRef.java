package com.belraria.oasis.activerecord;

/**
 * Reference to an active record class.
 */
public interface ClassRef<T extends ActiveRecordBase> {
	public Class<T> getType();
}
