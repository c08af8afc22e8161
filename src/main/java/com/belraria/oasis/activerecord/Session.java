package com.belraria.oasis.activerecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class Session {
	int currentAccess;
	int requestedAccess;
	Thread thread;
	long acquireTime;
	int nestedRefCount;
	boolean isInteractive;
	boolean needSchemaRefresh;
	/** When set, the first connection to the database runs a quick integrity check */
	boolean checkDBIntegrity = true;
	/** Set by Database.getSession on the sessions of its SessionManager's pool */
	boolean pooled = false;

	static final String NO_ACCESS_MODE = "none";
	static final String SHARED_MODE = "shared";
	static final String EXCLUSIVE_MODE = "exclusive";

	private final Database database;
	private final DatabaseTransaction transaction;
	/** Opened on first use, with the SQLite options of the settings applied */
	private Connection connection;

	Session(Database database) {
		this.database = database;
		this.transaction = new DatabaseTransaction(this);
	}

	/**
	 * Gives a session back. A nested hold only drops one level; the last one rolls back a
	 * transaction left open, then returns the session to its pool, or closes it when it was made
	 * outside the pool.
	 */
	static void release(Session session) {
		if (session == null) {
			return;
		}
		if (session.nestedRefCount > 1) {
			session.nestedRefCount--;
			return;
		}
		session.nestedRefCount = 0;
		if (session.transaction.isOpen()) {
			ActiveRecordException.log("Session released inside a transaction: rolling it back");
			session.transaction.abort();
		}
		SessionManager manager = session.database.sessionManager;
		if (session.pooled) {
			manager.releaseSession(session);
		} else {
			manager.stopReading(session);
			session.thread = null;
			session.closeConnection();
		}
	}
	void setThread(Thread thread) {
		this.thread = thread;
	}
	Thread getThread() {
		return thread;
	}
	/** Closes the connection; the session opens a new one if it is used again. */
	void end() throws ActiveRecordException {
		closeConnection();
	}
	private void closeConnection() {
		Connection c = connection;
		connection = null;
		SqliteAccess.closeConnection(c);
	}
	String getModeString() {
		return getModeString(currentAccess);
	}
	String getRequestModeString() {
		return getModeString(requestedAccess);
	}
	private static String getModeString(int access) {
		switch (access) {
		case SessionManager.kShared:
			return SHARED_MODE;
		case SessionManager.kExclusive:
			return EXCLUSIVE_MODE;
		default:
			return NO_ACCESS_MODE;
		}
	}
	Database getDatabase() {
		return database;
	}
	DatabaseTransaction getTransaction() {
		return transaction;
	}

	/** The JDBC connection of this session, opened (and set up) on first use */
	Connection getConnection() throws ActiveRecordException {
		if (connection == null) {
			openConnection();
		} else if (needSchemaRefresh) {
			needSchemaRefresh = false;
			SqliteAccess.reloadSchema(connection);
		}
		return connection;
	}

	private void openConnection() throws ActiveRecordException {
		Settings settings = DatabaseManager.getSettings();
		// Never null: sqlite-jdbc cannot open a file with null properties.
		Properties properties = new Properties();
		if (settings.sqliteSharedCache) {
			properties.setProperty("shared_cache", "true");
		}
		if (SqliteAccess.sqliteAsyncVFSName != null) {
			properties.setProperty(SqliteAccess.SQLITE_EXTENSIONS_PROPERTY, SqliteAccess.SQLITE_PALM_EXTENSION_LIBRARY);
			properties.setProperty(SqliteAccess.SQLITE_VFS_PROPERTY, SqliteAccess.sqliteAsyncVFSName);
		}
		connection = SqliteAccess.openConnection(database.getPath(), properties);
		needSchemaRefresh = false;
		try {
			// page_size and auto_vacuum only take hold on a database with no table yet; journal_mode
			// comes after them, since a WAL database keeps its page size.
			if (settings.sqlitePageSize > 0) {
				pragma("page_size", String.valueOf(settings.sqlitePageSize));
			}
			pragma("auto_vacuum", settings.sqliteAutoVacuum);
			pragma("journal_mode", settings.sqliteJournalMode);
			pragma("journal_size_limit", String.valueOf(settings.sqliteJournalSizeLimit));
			pragma("synchronous", settings.sqliteSynchronous);
			pragma("locking_mode", settings.sqliteLockingMode);
			if (settings.sqliteCacheSize >= 0) {
				pragma("cache_size", String.valueOf(settings.sqliteCacheSize));
			}
			if (checkDBIntegrity && !database.integrityChecked) {
				if (!checkDatabaseIntegrity(false)) {
					throw new ActiveRecordException("database " + database.getPath() + " is corrupt");
				}
				database.integrityChecked = true;
			}
		} catch (ActiveRecordException e) {
			closeConnection();
			throw e;
		}
	}

	/** Sets one SQLite option; a value that is not a plain word or number is left out. */
	private void pragma(String name, String value) throws ActiveRecordException {
		if (value == null) {
			return;
		}
		if (!value.matches("-?[A-Za-z0-9_]+")) {
			ActiveRecordException.log("Ignoring sqlite." + name + " = " + value);
			return;
		}
		java.sql.Statement statement = null;
		try {
			statement = SqliteAccess.createStatement(connection);
			statement.execute("PRAGMA " + name + " = " + value);
		} catch (SQLException e) {
			reportIfCorrupt(e);
			throw new ActiveRecordException(database.getPath() + ": PRAGMA " + name + ": " + e.getMessage(), e);
		} finally {
			SqliteAccess.closeStatement(statement);
		}
	}

	/** Throws unless this session holds the exclusive lock (writes run in a DatabaseTransaction). */
	void checkExclusiveAccess() throws ActiveRecordException {
		if (currentAccess != SessionManager.kExclusive) {
			throw new ActiveRecordException("Session of " + database.getPath() + " has "
					+ getModeString() + " access; writing needs exclusive access (a DatabaseTransaction)");
		}
	}

	/**
	 * Runs SQLite's integrity_check (full) or quick_check. A corrupt file is reported and marks
	 * the database corrupt; the result is false then.
	 */
	boolean checkDatabaseIntegrity(boolean full) throws ActiveRecordException {
		java.sql.Statement statement = null;
		try {
			statement = SqliteAccess.createStatement(getConnection());
			ResultSet rs = statement.executeQuery(full ? "PRAGMA integrity_check" : "PRAGMA quick_check");
			StringBuilder problems = new StringBuilder();
			while (rs.next()) {
				String row = rs.getString(1);
				if (!"ok".equalsIgnoreCase(row)) {
					problems.append(row).append('\n');
				}
			}
			rs.close();
			if (problems.length() == 0) {
				return true;
			}
			markCorrupt(problems.toString());
			return false;
		} catch (SQLException e) {
			if (reportIfCorrupt(e)) {
				return false;
			}
			throw new ActiveRecordException(e);
		} finally {
			SqliteAccess.closeStatement(statement);
		}
	}

	/**
	 * Whether SQLite says the file is not a database or is malformed; if so the database is
	 * marked corrupt and (once) reported to ActiveRecordBoot.
	 */
	boolean reportIfCorrupt(SQLException e) {
		int code = e.getErrorCode() & 0xff;
		String message = String.valueOf(e.getMessage());
		if (code == SQLITE_CORRUPT || code == SQLITE_NOTADB
				|| message.contains("not a database") || message.contains("malformed")) {
			markCorrupt(message);
			return true;
		}
		return false;
	}

	static final int SQLITE_CORRUPT = 11;
	static final int SQLITE_NOTADB = 26;

	private void markCorrupt(String message) {
		boolean reported;
		synchronized (database) {
			reported = database.corrupt;
			database.setDatabaseCorrupt(true);
		}
		if (!reported) {
			ActiveRecordBoot.databaseCorrupt(database.getPath(), message);
		}
	}

	/**
	 * The signature of the database; a database with none gets one written first (schema.version
	 * of the settings, the locale of the SQLite extension when there is one).
	 */
	Database.Signature readSignature() throws ActiveRecordException {
		SignatureTable table = SignatureTable.getTable();
		Database.Signature signature = table.read(this);
		if (signature == null) {
			signature = new Database.Signature();
			signature.name = Database.Signature.NAME;
			signature.companyName = Database.Signature.COMPANY_NAME;
			signature.version = DatabaseManager.getSettings().schemaVersionNumber;
			String locale = SqliteAccess.readLocale(this);
			if (locale != null) {
				signature.locale = locale + ":" + SqliteAccess.readLocaleVersion(this);
			}
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(this);
			try {
				table.write(this, signature);
				DatabaseTransaction.commit(transaction);
			} finally {
				DatabaseTransaction.end(transaction);
			}
		}
		return signature;
	}
	/**
	 * Writes the record, without its callbacks. A new record is inserted under a new id, the
	 * class id above bit 40 and the next number of its table's _ClassSequence row below (its
	 * first save makes the database hold the class); a loaded one is updated, whole or only the
	 * named fields. Every write takes a new modification number and records a CREATED or CHANGED
	 * event.
	 */
	void save(ActiveRecordBase record, String... fields) throws ActiveRecordException {
		Database database = getDatabase();
		Class<? extends ActiveRecordBase> arClass = record.getClass();
		long oldId = record.id;
		long oldModNum = record._mod_num;
		long oldClassId = record._class_id;
		boolean done = false;
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(this);
		try {
			DatabaseClassInfo dbClassInfo = DatabaseClassInfo.create(this, arClass);
			ClassInfo classInfo = dbClassInfo.commonClassInfo;
			String tableName = classInfo.getTableName();
			boolean isNewRecord = record.isNewRecord();
			List<ActiveColumn> columns = new ArrayList<ActiveColumn>();
			StringBuilder sb = new StringBuilder(256);
			record._mod_num = ModificationNumber.getNext(this);
			if (isNewRecord) {
				Long tableId = MasterTable.getTable().getId(this, tableName);
				Long number = (Long) ClassSequenceTable.getTable().read(this, DynamicColumn.number,
						DynamicColumn.id.getName() + " = ?", tableId);
				record.id = Util.makeId(dbClassInfo.getId(), (number == null ? 0 : number) + 1);
				record._class_id = dbClassInfo.getId();
				StringBuilder values = new StringBuilder(64);
				sb.append("INSERT INTO ").append(tableName).append(" (");
				Iterator<Column> it = classInfo.getColumnsIterator();
				while (it.hasNext()) {
					Column column = it.next();
					if (column instanceof ActiveColumn) {
						if (!columns.isEmpty()) {
							sb.append(", ");
							values.append(", ");
						}
						sb.append('"').append(column.getName()).append('"');
						values.append('?');
						columns.add((ActiveColumn) column);
					}
				}
				sb.append(") VALUES (").append(values).append(')');
			} else {
				sb.append("UPDATE ").append(tableName).append(" SET ");
				sb.append(Column.Name._MOD_NUM).append(" = ?");
				columns.add(record.getColumn(Column.Name._MOD_NUM));
				if (fields == null || fields.length == 0) {
					Iterator<Column> it = classInfo.getColumnsIterator();
					while (it.hasNext()) {
						Column column = it.next();
						if (column instanceof ActiveColumn && ((ActiveColumn) column).isWriteable() && !column.isReadOnly()) {
							columns.add((ActiveColumn) column);
						}
					}
				} else {
					for (String field : fields) {
						ActiveColumn column = record.getColumn(field);
						if (column == null || column.isReadOnly() || !(column.isWriteable() || field.equals(Column.Name._MOD_NUM))) {
							throw new ActiveRecordException(ActiveRecordException.BAD_PARAM_ERR,
									"No writeable field " + field + " in " + arClass.getName());
						}
						if (!columns.contains(column)) {
							columns.add(column);
						}
					}
				}
				for (int i = 1; i < columns.size(); i++) {
					sb.append(", \"").append(columns.get(i).getName()).append("\" = ?");
				}
				sb.append(" WHERE id = ?");
			}
			int changes;
			WriteQuery query = new WriteQuery();
			try {
				PreparedStatement statement = query.prepareStatement(this, sb.toString());
				int index = 1;
				for (ActiveColumn column : columns) {
					column.setFieldToPreparedStatement(record, statement, index++);
				}
				if (!isNewRecord) {
					statement.setLong(index, record.id);
				}
				changes = query.executeUpdateStatement(this, statement);
			} catch (SQLException e) {
				for (ActiveColumn column : columns) {
					// SQLite of today says "UNIQUE constraint failed: table.column"
					if (column.isUnique() && (SqliteAccess.isUniqueConstraintException(e, column) || String.valueOf(e.getMessage())
							.contains("UNIQUE constraint failed: " + tableName + "." + column.getName()))) {
						throw new ActiveRecordException(ActiveRecordException.ALREADY_EXISTS_ERR,
								"A " + arClass.getName() + " with this " + column.getName() + " already exists", e);
					}
				}
				throw new ActiveRecordException(e.getMessage() + " - executing: " + sb, e);
			} finally {
				query.close();
			}
			if (changes == 0) {
				throw new ActiveRecordException(ActiveRecordException.NOT_EXISTS_ERR,
						arClass.getName() + " " + record.id + " no longer exists");
			}
			Event event = new Event(database, isNewRecord ? Event.Type.CREATED : Event.Type.CHANGED,
					arClass, record.id, null, null, 0);
			if (!isNewRecord && fields != null && fields.length > 0) {
				event.fields = fields;
			}
			getTransaction().addEvent(event);
			// What the association fields hold for the record since it had no id.
			RelationshipBase.saveAssociations(this, record);
			if (isNewRecord) {
				getTransaction().addInserted(record);
			}
			DatabaseTransaction.commit(transaction);
			done = true;
		} finally {
			DatabaseTransaction.end(transaction);
			if (!done) {
				record.id = oldId;
				record._mod_num = oldModNum;
				record._class_id = oldClassId;
			}
		}
		// A record that followed the current database now belongs to the one it is stored in.
		if (record.checkDatabase() == null) {
			record.classRef = ActiveClassRef.create(database, (Class<ActiveRecordBase>) arClass);
		}
	}

	/** Deletes the record's row (no callbacks) and records a DELETED event. */
	void delete(ActiveRecordBase record) throws ActiveRecordException {
		Class<? extends ActiveRecordBase> arClass = record.getClass();
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(this);
		try {
			DatabaseClassInfo dbClassInfo = DatabaseClassInfo.get(this, arClass);
			if (dbClassInfo.exists()) {
				int changes = WriteQuery.execute(this, "DELETE FROM " + dbClassInfo.commonClassInfo.getTableName()
						+ " WHERE id = ?", record.getId());
				if (changes > 0) {
					getTransaction().addEvent(new Event(getDatabase(), Event.Type.DELETED, arClass, record.getId(), null, null, 0));
				}
			}
			DatabaseTransaction.commit(transaction);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}
	<V extends ActiveRow> String getExecuteAllStatement(int mode, Class<V> arClass, Sql sql, int offset, int limit) throws ActiveRecordException {
		// null when the class searched has no table yet
		return sql.getExecuteAllStatement(this, mode, arClass, offset, limit);
	}
	int executeUpdate(Class<? extends ActiveRecordBase> arClass, Sql sql, String statement, Object[] params) throws ActiveRecordException {
		return Sql.executeUpdate(this, arClass, statement, params);
	}
	long queryGetLong(String statement, Object[] params) throws ActiveRecordException {
		return Sql.queryGetLong(this, statement, params);
	}
}
