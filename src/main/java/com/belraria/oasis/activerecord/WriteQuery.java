package com.belraria.oasis.activerecord;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class WriteQuery extends Query {
	public PreparedStatement prepareStatement(Session session, String sqlQuery, Object ... paramValues)
			throws ActiveRecordException, SQLException {
		// Begins the session's transaction before preparing, so every write statement runs inside
		// it.
		session.getTransaction().begin();
		return super.prepareStatement(session, sqlQuery, paramValues);
	}
	
	/**
	 * Execute sqlQuery on the database
	 * @param session the session
	 * @param sqlQuery the sql statement
	 * @param paramValues parameters to the statement
	 * @return the number of rows affected
	 * @throws ActiveRecordException
	 * @throws SQLException
	 */
	public static int execute(Session session, String sqlQuery, Object ... paramValues) throws ActiveRecordException, SQLException {
		int changes = 0;
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			WriteQuery wq = new WriteQuery();
			try {
				PreparedStatement s = wq.prepareStatement(session, sqlQuery, paramValues);
				changes = wq.executeUpdateStatement(session, s);
			} finally {
				// The query is closed before the commit, whether or not the update succeeded.
				wq.close();
			}
			DatabaseTransaction.commit(transaction);
		} finally {
			// Runs on every path. When the update throws, the commit is skipped.
			DatabaseTransaction.end(transaction);
		}
		return changes;
	}

	int executeUpdateStatement(Session session, PreparedStatement preparedStatement) throws ActiveRecordException, SQLException {
		this.statement = preparedStatement;
		return preparedStatement.executeUpdate();
	}

}
