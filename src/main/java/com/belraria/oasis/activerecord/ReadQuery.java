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

class ReadQuery extends Query {
	ResultSet execute(Session session, String sqlQuery, Object... params) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
	boolean next() throws SQLException {
		throw new UnsupportedOperationException();
	}
	ResultSet getResultSet() {
		throw new UnsupportedOperationException();
	}
	static String getString(Session session, String sqlQuery, Object... params) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
	static Long getLong(Session session, String sqlQuery, Object... params) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
	static Long getFirstLong(Session session, String sqlQuery, Object... params) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
}
