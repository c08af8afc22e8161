/*
 * Accessors for a query's bound parameters, its find and count SQL built for a session, and its
 * offset and limit.
 */
package com.belraria.oasis.activerecord;

public interface SqlFindBase {
	Object[] getParams();
	
	void setParams(Object[] params);

	String getFindStatement(Session session) throws ActiveRecordException;
	
	void setFindStatement(String statement);
	
	String getCountStatement(Session session) throws ActiveRecordException;
	
	void setCountStatement(String statement);
	
	void setOffset(int offset);
	
	void setLimit(int limit);
}
