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

public class Sql extends SqlStatement {
	Object updates;
	boolean compiled;
	String compiledFindStatement;
	String findStatement;
	String countStatement;
	Object[] countParams;
	Object slice;
	boolean rsConstructor;
	Class<?> cl;
	public Sql() {
		throw new UnsupportedOperationException();
	}
	public static Sql empty() {
		throw new UnsupportedOperationException();
	}
	public static <T extends ActiveRecordBase> SqlFind<T> all(Class<T> arClass) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	public static <T extends ActiveRecordBase> SqlFind<T> all(ClassRef<T> classRef) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	public static <T extends ActiveRow> SqlFind<T> clone(SqlFind<T> sqlFind) {
		throw new UnsupportedOperationException();
	}
	public static <T extends ActiveRow> SqlFind<T> nest(SqlFind<T> sqlFind) {
		throw new UnsupportedOperationException();
	}
	Sql setClass(Class<? extends ActiveRecordBase> arClass) {
		throw new UnsupportedOperationException();
	}
	Class<? extends ActiveRecordBase> getFromClass() {
		throw new UnsupportedOperationException();
	}
	String appendOffsetLimit(String statement, int offset, int limit) {
		throw new UnsupportedOperationException();
	}
	Object[] getParams(int mode, int limit, int offset) {
		throw new UnsupportedOperationException();
	}
}
