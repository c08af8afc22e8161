/*
 * Chainable query clauses: each returns a SqlFind for further calls, slices switches rows to
 * ActiveRecordSlice, and limit(offset, limit) takes offset first.
 */
package com.belraria.oasis.activerecord;

public interface SqlFind<T extends ActiveRow> extends Any<T>, Cloneable {

	SqlFind<T> where(String condition, Object... params);
	
	SqlFind<ActiveRecordSlice> slices(Object... slices);
	
	SqlFind<T> groupBy(String groupBy);

	SqlFind<T> orderBy(String orderBy);
	
	SqlFind<T> limit(int limit);

	SqlFind<T> offset(int offset);
	
	SqlFind<T> limit(int offset, int limit);
}
