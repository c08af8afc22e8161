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

class DatabaseTransaction {
	Session session;
	static DatabaseTransaction beginTransaction(Session session) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static DatabaseTransaction beginTransaction(Database database) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static void commit(DatabaseTransaction transaction) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static void end(DatabaseTransaction transaction) {
		throw new UnsupportedOperationException();
	}
	static void rollback(DatabaseTransaction transaction) {
		throw new UnsupportedOperationException();
	}
	void begin() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void addEvent(Event event) {
		throw new UnsupportedOperationException();
	}
}
