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

abstract class ClassRefBase {
	ClassRefBase() {
		throw new UnsupportedOperationException();
	}
	ClassRefBase(Database database) {
		throw new UnsupportedOperationException();
	}
	ClassRefBase(Database database, ClassInfo classInfo) {
		throw new UnsupportedOperationException();
	}
	ClassRefBase(Database database, DatabaseClassInfo dbClassInfo) {
		throw new UnsupportedOperationException();
	}
	public abstract Class<? extends ActiveRecordBase> getType();
	abstract int getId(Session session) throws ActiveRecordException;
	Database getDatabase() {
		throw new UnsupportedOperationException();
	}
	Database checkDatabase() {
		throw new UnsupportedOperationException();
	}
	void setDatabase(Database database) {
		throw new UnsupportedOperationException();
	}
	ClassInfo getInfo() {
		throw new UnsupportedOperationException();
	}
	ClassInfo getOrGenerateInfo(Session session) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	DatabaseClassInfo getDatabaseInfo(Session session) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
}
