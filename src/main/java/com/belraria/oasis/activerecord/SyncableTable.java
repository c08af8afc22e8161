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

public abstract class SyncableTable extends BaseTable {
	DeletedTable deletedTable;
	SyncableTable(String tableName) {
		super(tableName);
	}
	DeletedTable getDeletedTable() {
		throw new UnsupportedOperationException();
	}
	String getDeletedTableName() {
		throw new UnsupportedOperationException();
	}
	String getDeletedTriggerName() {
		throw new UnsupportedOperationException();
	}
	String getDeleteTriggerName() {
		throw new UnsupportedOperationException();
	}
	void trackChanges(Session session, boolean on) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	int update(Session session, long id, Attribute... attributes) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
	void create(Session session, Iterator<Column> columns) throws ActiveRecordException, SQLException {
		throw new UnsupportedOperationException();
	}
}
