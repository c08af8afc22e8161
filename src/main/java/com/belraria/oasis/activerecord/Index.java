package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * Creates SQLite indexes, named after the table and columns: table Foo, columns a and b give
 * Foo_a_b_index.
 */
class Index {
	/** Creates the (unique) index over columnNames of tableName unless an index of that name exists. */
	static void createIndex(Session session, boolean unique, String tableName, String... columnNames)
			throws ActiveRecordException {
		StringBuilder name = new StringBuilder(64);
		StringBuilder columns = new StringBuilder(64);
		name.append(tableName);
		for (String columnName : columnNames) {
			name.append('_').append(columnName);
			if (columns.length() > 0) {
				columns.append(", ");
			}
			columns.append('"').append(columnName).append('"');
		}
		name.append("_index");

		StringBuilder sb = new StringBuilder(256);
		sb.append("CREATE ");
		if (unique) {
			sb.append("UNIQUE ");
		}
		sb.append("INDEX IF NOT EXISTS ").append(name).append(" ON ").append(tableName).
				append(" (").append(columns).append(')');
		try {
			WriteQuery.execute(session, sb.toString());
		} catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + " - executing " + sb.toString(), e);
		}
	}
}
