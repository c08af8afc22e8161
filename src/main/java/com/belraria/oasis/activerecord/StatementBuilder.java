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

class StatementBuilder {
	static final String all = null;
	StringBuilder sb;
	StatementBuilder() {
		throw new UnsupportedOperationException();
	}
	StatementBuilder append(String s) {
		throw new UnsupportedOperationException();
	}
	StatementBuilder append(char c) {
		throw new UnsupportedOperationException();
	}
	boolean addComma(boolean addComma) {
		throw new UnsupportedOperationException();
	}
	void invalidate() {
		throw new UnsupportedOperationException();
	}
	public String toString() {
		throw new UnsupportedOperationException();
	}
	static String from(String viewName, String alias) {
		throw new UnsupportedOperationException();
	}
	static void appendModNumWhere(StringBuilder sb) {
		throw new UnsupportedOperationException();
	}
	static StringBuilder appendSelectFrom(StringBuilder sb, CharSequence select, CharSequence from) {
		throw new UnsupportedOperationException();
	}
	static void appendLimit(StringBuilder sb, int offset, int limit) {
		throw new UnsupportedOperationException();
	}
	static void appendSelectIdAndRecordFields(StringBuilder sb, Object[] fields) {
		throw new UnsupportedOperationException();
	}
	static void appendSelectIdAndRecordFields(String prefix, StringBuilder sb, Object[] fields) {
		throw new UnsupportedOperationException();
	}
	static void appendSelectRecordFields(String prefix, StringBuilder sb, Object[] fields) {
		throw new UnsupportedOperationException();
	}
	static String getCreateIndexString(String tableName, String index) {
		throw new UnsupportedOperationException();
	}
}
