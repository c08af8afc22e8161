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

class DatabaseClassInfo {
	static SystemTable table;
	long id;
	ClassInfo commonClassInfo;
	static DatabaseClassInfo get(Session session, Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static boolean exists(Session session, Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static Long[] getSubClassIds(Session session, Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static long getClassId(Session session, Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static Class<? extends ActiveRecordBase> getOrReadClassById(Session session, Class<? extends ActiveRecordBase> baseClass, int classId) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static DatabaseClassInfo writeNew(Session session, ClassInfo classInfo) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	boolean exists() {
		throw new UnsupportedOperationException();
	}
	long getId() {
		throw new UnsupportedOperationException();
	}
	DatabaseClassInfo getParent(Session session) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
}
