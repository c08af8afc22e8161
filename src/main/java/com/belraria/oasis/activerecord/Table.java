package com.belraria.oasis.activerecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A named SQLite table. It creates itself from Column definitions, writes rows with every value
 * bound as a parameter through its column's ColumnSerializer, reads single columns back, and reads
 * its own columns back from the database. The after* hooks do nothing here; BaseTable uses them to
 * keep _Master up to date.
 */
public class Table {
	private final String name;

	Table(String tableName) {
		this.name = tableName;
	}

	public String getName() {
		return name;
	}

	/** Called once createIfNotExists has made the table, inside the same transaction. */
	void afterCreate(Session session) throws ActiveRecordException {
	}

	/** Called by whoever drops the table, after the drop. */
	void afterDrop(Session session) throws ActiveRecordException {
	}

	/** Called after alterAddColumn has changed the table. */
	void afterUpdate(Session session) throws ActiveRecordException {
	}

	/**
	 * Creates the table with columns, then calls afterCreate, unless the table exists already.
	 * Columns with no SQL type (to-many associations) and repeated names get no column.
	 */
	void createIfNotExists(Session session, Column[] columns) throws ActiveRecordException, SQLException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			if (!exists(session)) {
				StringBuilder sb = new StringBuilder(256);
				sb.append("CREATE TABLE ").append(name).append(" (");
				Set<String> names = new HashSet<String>();
				for (Column column : columns) {
					String sqlType = column.getSqlCreateTableType();
					if (sqlType == null || !names.add(column.getName())) {
						continue;
					}
					if (names.size() > 1) {
						sb.append(", ");
					}
					sb.append('"').append(column.getName()).append("\" ").append(sqlType); // a field may be named like an SQL word
				}
				sb.append(')');
				boolean created = true;
				try {
					WriteQuery.execute(session, sb.toString());
				} catch (SQLException e) {
					// Made meanwhile by another session: then it is not ours to set up.
					if (!exists(session)) {
						throw e;
					}
					created = false;
				}
				if (created) {
					session.getDatabase().sessionManager.markOtherSessionForSchemaRefresh(session);
					afterCreate(session);
				}
			}
			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	private boolean exists(Session session) throws ActiveRecordException {
		return SqliteMaster.exists(session, SqliteMaster.TABLE, name);
	}

	/** Inserts one row of the attributes; returns the number of rows inserted (1). */
	int insert(Session session, Attribute... attributes) throws ActiveRecordException {
		try {
			return insert(session, Arrays.asList(attributes));
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	/**
	 * Inserts one row of the attributes (none: a row of defaults); returns the number of rows
	 * inserted (1). The new rowid is SqliteAccess.GET_LAST_INSERT_ROW_ID on the same session.
	 */
	int insert(Session session, List<Attribute> attributes) throws ActiveRecordException, SQLException {
		StringBuilder sb = new StringBuilder(256);
		sb.append("INSERT INTO ").append(name);
		if (attributes.isEmpty()) {
			sb.append(" DEFAULT VALUES");
		} else {
			StringBuilder values = new StringBuilder(64);
			sb.append(" (");
			for (Attribute attribute : attributes) {
				if (values.length() > 0) {
					sb.append(", ");
					values.append(", ");
				}
				sb.append(attribute.getName());
				values.append('?');
			}
			sb.append(") VALUES (").append(values).append(')');
		}
		return executeWrite(session, sb.toString(), attributes);
	}

	/**
	 * Runs the write statement sql in a transaction, binding the attributes first (each by its
	 * column's serializer), then params; returns the number of rows changed.
	 */
	int executeWrite(Session session, String sql, List<Attribute> attributes, Object... params)
			throws ActiveRecordException, SQLException {
		int changes;
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			WriteQuery query = new WriteQuery();
			try {
				PreparedStatement ps = query.prepareStatement(session, sql);
				int index = 1;
				for (Attribute attribute : attributes) {
					attribute.getColumn().getSerializer().setValueToPreparedStatement(ps, index++, attribute.getValue());
				}
				for (Object param : params) {
					Attribute.setValueToPreparedStatement(ps, index++, param);
				}
				changes = query.executeUpdateStatement(session, ps);
			} finally {
				query.close();
			}
			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.end(transaction);
		}
		return changes;
	}

	/**
	 * The value of column in the first row matching where (null: any row), read as the column's
	 * type; null when no row matches or the table does not exist.
	 */
	Object read(Session session, Column column, String where, Object... params) throws ActiveRecordException {
		StringBuilder sb = new StringBuilder(256);
		sb.append("SELECT ").append(column.getName()).append(" FROM ").append(name);
		if (where != null) {
			sb.append(" WHERE ").append(where);
		}
		sb.append(" LIMIT 1");
		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, sb.toString(), params);
			if (query.next()) {
				return column.getValueFromResultSet(rs, 1);
			}
			return null;
		} catch (SQLException e) {
			if (SqliteAccess.isNoSuchTableSQLException(e, this) || !exists(session)) {
				return null;
			}
			throw new ActiveRecordException(e);
		} finally {
			Query.closeQuery(query);
		}
	}

	/**
	 * The values of columnName in every row matching where (null: all rows), read as type; a
	 * missing table is an SQLException.
	 */
	@SuppressWarnings("unchecked")
	<T> List<T> readAll(Session session, String columnName, Class<T> type, String where, Object... params)
			throws ActiveRecordException, SQLException {
		StringBuilder sb = new StringBuilder(256);
		sb.append("SELECT ").append(columnName).append(" FROM ").append(name);
		if (where != null) {
			sb.append(" WHERE ").append(where);
		}
		List<T> list = new ArrayList<T>();
		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, sb.toString(), params);
			while (query.next()) {
				list.add((T) Attribute.getValueFromResultSet(type, rs, 1));
			}
		} finally {
			Query.closeQuery(query);
		}
		return list;
	}

	/** Deletes the rows matching where (null: all rows); returns how many. */
	int delete(Session session, String where, Object... params) throws ActiveRecordException, SQLException {
		StringBuilder sb = new StringBuilder(256);
		sb.append("DELETE FROM ").append(name);
		if (where != null) {
			sb.append(" WHERE ").append(where);
		}
		return WriteQuery.execute(session, sb.toString(), params);
	}

	void createIndex(Session session, String columnName) throws ActiveRecordException {
		createIndex(session, false, columnName);
	}

	/** Indexes columnName, unique or not (see Index for the name); an existing index is kept. */
	void createIndex(Session session, boolean unique, String columnName) throws ActiveRecordException {
		Index.createIndex(session, unique, name, columnName);
	}

	/**
	 * The table's columns as the database has them (PRAGMA table_info), in table order, each typed
	 * by its declared SQL type; empty when the table does not exist.
	 */
	List<Column> getColumns(Session session) throws ActiveRecordException {
		List<Column> columns = new ArrayList<Column>();
		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, "PRAGMA table_info(" + name + ")");
			while (query.next()) {
				columns.add(new DynamicColumn(rs.getString("name"), getTypeFromSql(rs.getString("type"))));
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			Query.closeQuery(query);
		}
		return columns;
	}

	List<Column> getColumns(Database database) throws ActiveRecordException {
		Session session = database.getSession();
		try {
			return getColumns(session);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * The Java type of a declared SQL type: the four plain ones exactly, others by SQLite's
	 * affinity rules (INT: integer, CHAR/CLOB/TEXT: text, BLOB or none: blob, else real).
	 */
	private static Class<?> getTypeFromSql(String sqlType) {
		String upper = (sqlType == null) ? "" : sqlType.trim().toUpperCase();
		Class<?> type = Column.Type.getFromSql(upper);
		if (type != null) {
			return type;
		} else if (upper.contains("INT")) {
			return Column.Type.INTEGER;
		} else if (upper.contains("CHAR") || upper.contains("CLOB") || upper.contains("TEXT")) {
			return Column.Type.TEXT;
		} else if (upper.contains("BLOB") || upper.length() == 0) {
			return Column.Type.BLOB;
		}
		return Column.Type.REAL;
	}

	/**
	 * Adds column to the table, then calls afterUpdate. SQLite cannot add a UNIQUE column, so a
	 * unique column is added plain and gets a unique index. A column with no SQL type is skipped;
	 * an existing column is an SQLException (duplicate column).
	 */
	void alterAddColumn(Session session, Column column) throws ActiveRecordException, SQLException {
		String sqlType = column.getSqlCreateTableType();
		if (sqlType == null) {
			return;
		}
		boolean unique = sqlType.endsWith(" UNIQUE");
		if (unique) {
			sqlType = sqlType.substring(0, sqlType.length() - " UNIQUE".length());
		}
		StringBuilder sb = new StringBuilder(256);
		sb.append("ALTER TABLE ").append(name).append(" ADD COLUMN \"").append(column.getName()).
				append("\" ").append(sqlType);
		WriteQuery.execute(session, sb.toString());
		session.getDatabase().sessionManager.markOtherSessionForSchemaRefresh(session);
		if (unique) {
			createIndex(session, true, column.getName());
		}
		afterUpdate(session);
	}
}
