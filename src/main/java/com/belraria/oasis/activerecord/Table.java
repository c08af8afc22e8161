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

public class Table {
	Table(String tableName) {
		throw new UnsupportedOperationException();
	}
	public String getName() {
		throw new UnsupportedOperationException();
	}
	void afterCreate(Session session) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void afterDrop(Session session) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void afterUpdate(Session session) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void createIfNotExists(Session session, Column[] columns) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
	int insert(Session session, Attribute... attributes) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	int insert(Session session, List<Attribute> attributes) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
	Object read(Session session, Column column, String where, Object... params) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	<T> List<T> readAll(Session session, String columnName, Class<T> type, String where, Object... params) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
	int delete(Session session, String where, Object... params) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
	void createIndex(Session session, String columnName) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void createIndex(Session session, boolean unique, String columnName) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	List<Column> getColumns(Session session) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	List<Column> getColumns(Database database) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void alterAddColumn(Session session, Column column) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
}
