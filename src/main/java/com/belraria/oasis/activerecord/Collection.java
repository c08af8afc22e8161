package com.belraria.oasis.activerecord;

/**
 * A set of records of one class that can be searched with SQL finds.
 */
public interface Collection<T extends ActiveRecordBase> {
	public <V extends T> SqlFind<V> sqlAll(ClassRef<V> classRef) throws ActiveRecordException;
}
