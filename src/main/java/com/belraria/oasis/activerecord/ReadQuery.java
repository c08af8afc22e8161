package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query that reads rows: execute, then next() row by row on the returned result set.
 */
class ReadQuery extends Query {
	ResultSet resultSet;

	ResultSet execute(Session session, String sqlQuery, Object... params) throws ActiveRecordException, SQLException {
		prepareStatement(session, sqlQuery, params);
		try {
			resultSet = statement.executeQuery();
		} catch (SQLException e) {
			throw failure(e);
		}
		return resultSet;
	}

	/** Moves to the next row; false when there is none (or nothing was executed) */
	boolean next() throws SQLException {
		if (resultSet == null) {
			return false;
		}
		try {
			return resultSet.next();
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	ResultSet getResultSet() {
		return resultSet;
	}

	@Override
	void close() {
		SqliteAccess.closeResultSet(resultSet);
		resultSet = null;
		super.close();
	}

	/** First column of the first row, or null when there is no row */
	static String getString(Session session, String sqlQuery, Object... params) throws ActiveRecordException, SQLException {
		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, sqlQuery, params);
			return query.next() ? rs.getString(1) : null;
		} finally {
			query.close();
		}
	}

	/** The number a query gives: first column of the first row, or null */
	static Long getLong(Session session, String sqlQuery, Object... params) throws ActiveRecordException, SQLException {
		return getFirstLong(session, sqlQuery, params);
	}

	/** First column of the first row as a number, or null when there is no row or it is NULL */
	static Long getFirstLong(Session session, String sqlQuery, Object... params) throws ActiveRecordException, SQLException {
		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, sqlQuery, params);
			if (!query.next()) {
				return null;
			}
			long value = rs.getLong(1);
			return rs.wasNull() ? null : Long.valueOf(value);
		} finally {
			query.close();
		}
	}
}
