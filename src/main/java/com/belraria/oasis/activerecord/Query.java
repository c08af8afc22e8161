package com.belraria.oasis.activerecord;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One SQL statement prepared on a session's connection, with every value bound as a parameter.
 * Close it (close or closeQuery) in a finally block.
 */
class Query {
	PreparedStatement statement;
	/** The session the statement was prepared on */
	Session session;

	PreparedStatement prepareStatement(Session session, String sqlQuery, Object... paramValues) throws ActiveRecordException, SQLException {
		close();
		this.session = session;
		if (Util.sqlLoggingIsOn) {
			Util.sqlLogger.log(sqlQuery);
		}
		try {
			statement = SqliteAccess.prepareStatement(session.getConnection(), sqlQuery);
		} catch (SQLException e) {
			throw failure(e);
		}
		if (paramValues != null) {
			for (int i = 0; i < paramValues.length; i++) {
				Attribute.setValueToPreparedStatement(statement, i + 1, paramValues[i]);
			}
		}
		return statement;
	}

	/**
	 * Reports a corrupt database, and gives the error with SQLite's own message (sqlite-jdbc puts
	 * it in parentheses after its result code), which the message checks of SqliteAccess expect.
	 */
	SQLException failure(SQLException e) {
		if (session != null) {
			session.reportIfCorrupt(e);
		}
		String message = e.getMessage();
		if (message != null && message.startsWith("[") && message.endsWith(")")) {
			int start = message.indexOf(" (", message.indexOf(']'));
			if (start > 0) {
				return new SQLException(message.substring(start + 2, message.length() - 1),
						e.getSQLState(), e.getErrorCode(), e);
			}
		}
		return e;
	}

	void close() {
		SqliteAccess.closeStatement(statement);
		statement = null;
	}

	static void closeQuery(Query query) {
		if (query != null) {
			query.close();
		}
	}
}
