package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import com.belraria.oasis.util.SQLiteJSONHelper;

public class Session {
	int currentAccess;
	int requestedAccess;
	Thread thread;
	long acquireTime;
	int nestedRefCount;
	boolean isInteractive;
	boolean needSchemaRefresh;
	boolean checkDBIntegrity;
	Session(Database database) {
		throw new UnsupportedOperationException();
	}
	static void release(Session session) {
		throw new UnsupportedOperationException();
	}
	void setThread(Thread thread) {
		throw new UnsupportedOperationException();
	}
	Thread getThread() {
		throw new UnsupportedOperationException();
	}
	void end() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	String getModeString() {
		throw new UnsupportedOperationException();
	}
	String getRequestModeString() {
		throw new UnsupportedOperationException();
	}
	Database getDatabase() {
		throw new UnsupportedOperationException();
	}
	DatabaseTransaction getTransaction() {
		throw new UnsupportedOperationException();
	}
	void checkExclusiveAccess() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	boolean checkDatabaseIntegrity(boolean flag) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	Database.Signature readSignature() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void save(ActiveRecordBase record, String... fields) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void delete(ActiveRecordBase record) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	<V extends ActiveRow> String getExecuteAllStatement(int mode, Class<V> arClass, Sql sql, int offset, int limit) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	int executeUpdate(Class<? extends ActiveRecordBase> arClass, Sql sql, String statement, Object[] params) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	long queryGetLong(String statement, Object[] params) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
}
