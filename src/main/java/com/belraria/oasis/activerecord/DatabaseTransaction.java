package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The transaction of one session; beginTransaction calls nest on it. The outermost level takes
 * the session's exclusive lock and really begins; its commit really commits, releases the lock
 * and hands the events added meanwhile to Event.deliver. Ending the outermost level without a
 * commit rolls back; ending or rolling back after the commit changes nothing. Inner levels only
 * count.
 */
class DatabaseTransaction {
	Session session;
	/** Nesting depth; 0 when no transaction is open */
	private int level = 0;
	/** A real BEGIN is open on the connection */
	private boolean begun = false;
	/** The outermost level has committed */
	private boolean committed = false;
	private List<Event> events = new ArrayList<Event>();
	/** Records inserted meanwhile: a rollback makes them new again */
	private final List<ActiveRecordBase> inserted = new ArrayList<ActiveRecordBase>();
	/** Per open level: whether it took its own hold of the session (beginTransaction(Database)) */
	private final ArrayDeque<Boolean> heldSessions = new ArrayDeque<Boolean>();

	DatabaseTransaction(Session session) {
		this.session = session;
	}

	static DatabaseTransaction beginTransaction(Session session) throws ActiveRecordException {
		return session.getTransaction().open(false);
	}

	/** Takes a session of the database for the transaction; the last end gives it back. */
	static DatabaseTransaction beginTransaction(Database database) throws ActiveRecordException {
		Session session = database.getSession();
		try {
			return session.getTransaction().open(true);
		} catch (ActiveRecordException e) {
			Session.release(session);
			throw e;
		} catch (RuntimeException e) {
			Session.release(session);
			throw e;
		}
	}

	private DatabaseTransaction open(boolean holdsSession) throws ActiveRecordException {
		if (level == 0) {
			committed = false;
			events.clear();
			inserted.clear();
			session.getDatabase().sessionManager.beginWriting(session);
			level = 1;
			try {
				begin();
			} catch (ActiveRecordException e) {
				level = 0;
				session.getDatabase().sessionManager.stopWriting(session);
				throw e;
			}
		} else {
			level++;
		}
		heldSessions.push(holdsSession);
		return this;
	}

	static void commit(DatabaseTransaction transaction) throws ActiveRecordException {
		if (transaction != null) {
			transaction.commitLevel();
		}
	}

	private void commitLevel() throws ActiveRecordException {
		if (level == 0) {
			throw new ActiveRecordException("Commit without an open transaction");
		}
		if (level > 1 || committed) {
			return;
		}
		if (begun) {
			// On failure the transaction stays open, and its end rolls it back.
			execute("COMMIT");
			begun = false;
		}
		committed = true;
		inserted.clear();
		session.getDatabase().sessionManager.stopWriting(session);
		List<Event> committedEvents = events;
		events = new ArrayList<Event>();
		deliver(committedEvents);
	}

	/** Closes one level; closing the outermost one without a commit rolls back. */
	static void end(DatabaseTransaction transaction) {
		if (transaction != null) {
			transaction.close();
		}
	}

	/** Same as end: a rollback after the commit changes nothing. */
	static void rollback(DatabaseTransaction transaction) {
		end(transaction);
	}

	private void close() {
		if (level == 0) {
			ActiveRecordException.log("End of a transaction that is not open");
			return;
		}
		boolean holdsSession = !heldSessions.isEmpty() && heldSessions.pop();
		if (level == 1) {
			if (!committed) {
				rollbackNow();
			}
			level = 0;
			committed = false;
		} else {
			level--;
		}
		if (holdsSession) {
			Session.release(session);
		}
	}

	boolean isOpen() {
		return level > 0;
	}

	/** Rolls back whatever is open, at any level (the session is being given back) */
	void abort() {
		if (level > 0) {
			if (!committed) {
				rollbackNow();
			}
			level = 0;
			committed = false;
			heldSessions.clear();
		}
	}

	private void rollbackNow() {
		events.clear();
		for (ActiveRecordBase record : inserted) {
			record.id = 0;
			record._class_id = 0;
		}
		inserted.clear();
		if (begun) {
			begun = false;
			// Classes created in it are gone again.
			DatabaseClassInfo.forget(session.getDatabase());
			try {
				execute("ROLLBACK");
			} catch (ActiveRecordException e) {
				ActiveRecordException.log("Rollback failed: " + e.getMessage());
			}
		}
		session.getDatabase().sessionManager.stopWriting(session);
	}

	/** Makes sure the connection is inside the open transaction before a write. */
	void begin() throws ActiveRecordException {
		if (level == 0) {
			throw new ActiveRecordException("Write outside of a transaction");
		}
		if (committed) {
			throw new ActiveRecordException("Write after the transaction was committed");
		}
		if (!begun) {
			execute("BEGIN IMMEDIATE");
			begun = true;
		}
	}

	void addInserted(ActiveRecordBase record) {
		inserted.add(record);
	}

	/** Keeps the event for delivery at the commit; with no transaction open it goes at once. */
	void addEvent(Event event) {
		if (level > 0 && !committed) {
			events.add(event);
		} else {
			deliver(Collections.singletonList(event));
		}
	}

	private void deliver(List<Event> list) {
		if (list.isEmpty()) {
			return;
		}
		try {
			Event.deliver(session.getDatabase(), list);
		} catch (RuntimeException e) {
			ActiveRecordException.logSevere("Event delivery failed: " + e);
		}
	}

	private void execute(String sql) throws ActiveRecordException {
		try {
			SqliteAccess.executeUpdate(session.getConnection(), sql, DatabaseManager.getSettings().getSessionTimeout());
		} catch (ActiveRecordException e) {
			if (e.getCause() instanceof SQLException) {
				session.reportIfCorrupt((SQLException) e.getCause());
			}
			throw e;
		}
	}
}
