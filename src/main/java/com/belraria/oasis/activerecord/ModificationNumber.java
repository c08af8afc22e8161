package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * The database-wide modification number: one counter row in its own table. Every write takes the
 * next number into _mod_num; triggers read the current one through getReadStatement.
 */
class ModificationNumber {
	static final String TABLE_NAME = "_ModificationNumber";

	private static final String READ = "SELECT number FROM " + TABLE_NAME;
	private static final String INCREMENT = "UPDATE " + TABLE_NAME + " SET number = number + 1";
	// Adds the counter row only when the table has none, so it can run any number of times.
	private static final String START = "INSERT INTO " + TABLE_NAME + " (number) SELECT ? WHERE NOT EXISTS (" + READ + ")";

	/**
	 * Created with the signature table (SignatureTable.afterCreate); it starts its counter at 0.
	 */
	static BaseTable table = new BaseTable(TABLE_NAME) {
		@Override
		void addColumns() {
			addColumn(DynamicColumn.number);
		}

		@Override
		void afterCreate(Session session) throws ActiveRecordException {
			super.afterCreate(session);
			try {
				WriteQuery.execute(session, START, 0L);
			} catch (SQLException e) {
				throw new ActiveRecordException(e);
			}
		}
	};

	/**
	 * Raises the counter and returns the new number, in one transaction so no other session takes
	 * the same number. A missing table or counter row is created first.
	 */
	static long getNext(Session session) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			long next;
			try {
				next = increment(session);
			} catch (SQLException e) {
				if (!SqliteAccess.isNoSuchTableSQLException(e, table)) {
					throw e;
				}
				table.create(session);
				next = increment(session);
			}
			DatabaseTransaction.commit(transaction);
			return next;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	private static long increment(Session session) throws ActiveRecordException, SQLException {
		if (WriteQuery.execute(session, INCREMENT) == 0) {
			WriteQuery.execute(session, START, 0L);
			WriteQuery.execute(session, INCREMENT);
		}
		return ReadQuery.getLong(session, READ);
	}

	/**
	 * The SELECT giving the current number (the last one taken), for use inside trigger bodies.
	 * The table is made sure of first, since a trigger only finds a missing table when it fires.
	 */
	static String getReadStatement(Session session) throws ActiveRecordException {
		table.create(session);
		return READ;
	}
}
