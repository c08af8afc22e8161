package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the open result set of a raw query (AbstractCollection.executeSqlQuery); the set is closed
 * after the call.
 */
public interface ResultSetHandler {
	public void handleResultSet(ResultSet rs) throws SQLException;
}
