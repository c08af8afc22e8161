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

class ClassInfo {
	Class<? extends ActiveRecordBase> arClass;
	ClassInfo parent;
	String viewName;
	Object base;
	static ClassInfo getClassInfo(Class<? extends ActiveRecordBase> arClass) {
		throw new UnsupportedOperationException();
	}
	static String generateTableName(String className) {
		throw new UnsupportedOperationException();
	}
	static String normalize(String name) {
		throw new UnsupportedOperationException();
	}
	static AssociationInfo setAssociationInfo(Association<?> association, Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right, String name) {
		throw new UnsupportedOperationException();
	}
	static AssociationInfo setAssociationInfo(Association<?> association, Class<? extends ActiveRecordBase> left, Class<? extends ActiveRecordBase> right, String name, int dependent) {
		throw new UnsupportedOperationException();
	}
	static RelationshipBase findRelationship(Session session, ActiveClassRef<ActiveRecordBase> outer, ActiveClassRef<ActiveRecordBase> inner) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	RelationshipBase findRelationship(RelationshipBase relationship) {
		throw new UnsupportedOperationException();
	}
	String getTableName() {
		throw new UnsupportedOperationException();
	}
	String getViewName() {
		throw new UnsupportedOperationException();
	}
	ActiveRecordTable getTable() {
		throw new UnsupportedOperationException();
	}
	Class<ActiveRecordBase> getType() {
		throw new UnsupportedOperationException();
	}
	Iterator<Column> getColumnsIterator() {
		throw new UnsupportedOperationException();
	}
	Column.Map getColumnsMap() {
		throw new UnsupportedOperationException();
	}
	List<Column> getClassColumns() {
		throw new UnsupportedOperationException();
	}
	List<RelationshipBase> getRelationships() {
		throw new UnsupportedOperationException();
	}
	Iterator<RelationshipBase> getRelationshipsIterator() {
		throw new UnsupportedOperationException();
	}
	boolean isCommon() {
		throw new UnsupportedOperationException();
	}
	boolean isGenerated() {
		throw new UnsupportedOperationException();
	}
}
