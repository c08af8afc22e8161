package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Database {
	/** Most sessions (each one a connection) open at once; an in-memory database has one only */
	int maxSessionsCount;
	final SessionManager sessionManager;
	private final String path;
	/** Set when SQLite found the file corrupt; reported once until cleared */
	volatile boolean corrupt = false;
	/** Set once a session has checked the integrity of the file */
	volatile boolean integrityChecked = false;

	Database(String path) {
		this.path = path;
		// Every connection to ":memory:" is a database of its own, so one session serves it.
		this.maxSessionsCount = SqliteAccess.isMemoryDatabase(path) ? 1
				: DatabaseManager.getSettings().databaseSessions;
		this.sessionManager = new SessionManager(this);
	}

	/** The database made current on this thread (Scope.use), else the default one (DatabaseManager.getDatabase) */
	public static Database getDatabase() {
		return Scope.getCurrentDatabase();
	}

	/** The one database of this path (":memory:" for an in-memory one) */
	public static Database getDatabase(String path) {
		return DatabaseManager.getInstance().findDatabase(path);
	}

	/**
	 * The session this thread already holds on this database (one more nesting level), else a
	 * pooled one with shared access, waited for up to session.timeout. Give it back with
	 * Session.release.
	 */
	public Session getSession() {
		Session session = sessionManager.findNestedSession(Thread.currentThread());
		if (session != null) {
			session.nestedRefCount++;
			return session;
		}
		long timeout = DatabaseManager.getSettings().getSessionTimeout();
		session = sessionManager.getSession(timeout);
		if (session == null) {
			throw new IllegalStateException("No session of " + path + " free after " + timeout
					+ " ms; in use: " + sessionManager.getInUseSessions()
					+ "waiting: " + sessionManager.getWaitingSessions());
		}
		session.pooled = true;
		sessionManager.beginReading(session);
		return session;
	}

	public String getPath() {
		return path;
	}

	void setDatabaseCorrupt(boolean corrupt) {
		this.corrupt = corrupt;
		if (!corrupt) {
			integrityChecked = false;
		}
		sessionManager.setDBCorrupt(corrupt);
	}

	/**
	 * The root record classes this database holds (the _Class rows that are their own base),
	 * in the order they were registered; classes this process cannot load are left out.
	 */
	@SuppressWarnings("unchecked")
	List<Class<? extends ActiveRecordBase>> readBaseSuperClassList() throws ActiveRecordException {
		List<Class<? extends ActiveRecordBase>> list = new ArrayList<Class<? extends ActiveRecordBase>>();
		Session session = getSession();
		try {
			ReadQuery query = new ReadQuery();
			try {
				ResultSet rs = query.execute(session, "SELECT " + DynamicColumn.className.getName() + " FROM "
						+ SystemTable.CLASS_NAME + " WHERE " + ClassTable.baseClassIdColumn.getName() + " = id ORDER BY id");
				while (query.next()) {
					String name = rs.getString(1);
					try {
						Class<?> klass = Class.forName(name);
						if (ActiveRecordBase.class.isAssignableFrom(klass)) {
							list.add((Class<? extends ActiveRecordBase>) klass);
						}
					} catch (ClassNotFoundException e) {
						ActiveRecordException.log("Class " + name + " of database " + path + " not found");
					}
				}
			} catch (SQLException e) {
				throw new ActiveRecordException(e);
			} finally {
				Query.closeQuery(query);
			}
		} finally {
			Session.release(session);
		}
		return list;
	}

	public static class Signature {
		static final String NAME = "ActiveRecord";
		static final String COMPANY_NAME = "Belraria";
		String name;
		String companyName;
		int version;
		String locale;
	}
}
