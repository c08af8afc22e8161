/*
 * Wraps a named sqlite trigger. Schema and existence lookups pass the type "trigger" to
 * SqliteMaster, and create and drop run their SQL through WriteQuery.execute. Each write method
 * treats a failure as harmless when the database already ends up in the wanted state.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * Wraps an sqlite trigger
 */
class Trigger {
	String name;
	static final String DELETE_SUFFIX = "_delete_trg";
	static final String SUFFIX = "_trg";
		
	Trigger(String name) {
		this.name = name;
	}
	
	static String getSchema(Session session, String triggerName) throws ActiveRecordException {
		return SqliteMaster.getSchema(session, "trigger", triggerName);
	}
	
	static boolean exists(Session session, String triggerName) throws ActiveRecordException {
		return SqliteMaster.exists(session, "trigger", triggerName);
	}
	
	/**
	 * A failed CREATE is ignored when the trigger exists afterwards, so creating a trigger that is
	 * already present succeeds silently.
	 */
	void create(Session session, String wholeSqlQuery) throws ActiveRecordException {
		try {
			WriteQuery.execute(session, wholeSqlQuery);
		} catch (SQLException e) {
			if (!Trigger.exists(session, this.name))
				throw new ActiveRecordException(e.getMessage() + ": executing " + wholeSqlQuery, e);
		}
	}

	/**
	 * Only an error that SqliteAccess classifies as "no such trigger" is swallowed; any other
	 * failure is rethrown with the statement text.
	 */
	void drop(Session session) throws ActiveRecordException {
		StringBuilder sb = new StringBuilder();
		sb.append("DROP TRIGGER ").append(name);
		try {
			WriteQuery.execute(session, sb.toString());
		} catch (SQLException e) {
			if (!SqliteAccess.isNoSuchTriggerSQLException(e))
				throw new ActiveRecordException(e.getMessage() + " - executing " + sb.toString(), e);
		}
	}

    /**
     * Unlike drop, this judges a failure by re-checking existence rather than by the error type.
     */
    static void deleteIfExists(Session session, String triggerName) throws ActiveRecordException {
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TRIGGER ").append(triggerName);
        try {
            WriteQuery.execute(session, sb.toString());
        } catch (SQLException e) {
            if (Trigger.exists(session, triggerName))
                throw new ActiveRecordException(e);
        }
    }
}
