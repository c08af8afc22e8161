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

public abstract class ActiveRecordBase extends AbstractRow {
	long _mod_num;
	public boolean isNewRecord() {
		throw new UnsupportedOperationException();
	}
	public void save() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void save(Session session) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	public void save(Batch batch) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void update(Session session, String... fields) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void delete(Session session) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	public void destroy() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	public void setDatabase(Database database) {
		throw new UnsupportedOperationException();
	}
	public void setDefaultData(boolean defaultData) {
		throw new UnsupportedOperationException();
	}
	ClassInfo getClassInfo() {
		throw new UnsupportedOperationException();
	}
	Session getSession() {
		throw new UnsupportedOperationException();
	}
	Iterator<Column> getColumnsIterator() {
		throw new UnsupportedOperationException();
	}
	protected void beforeSave() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	protected void beforeCreate() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	protected void beforeUpdate(String... fields) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	protected void afterCreate() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	protected void afterUpdate(String... fields) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	protected void beforeDelete() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	protected void afterDelete() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	protected void afterLoad() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
}
