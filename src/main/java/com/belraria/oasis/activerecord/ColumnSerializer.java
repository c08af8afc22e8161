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

class ColumnSerializer {
	static ColumnSerializer get(Column column) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	Object setFieldToPreparedStatement(Object object, Field field, PreparedStatement ps, int index) throws IllegalAccessException, SQLException {
		throw new UnsupportedOperationException();
	}
	Object getFieldFromResultSet(Object object, Field field, ResultSet rs, int index) throws IllegalAccessException, SQLException {
		throw new UnsupportedOperationException();
	}
	Object getValueFromResultSet(ResultSet rs, int index) throws SQLException {
		throw new UnsupportedOperationException();
	}
	String valueToJSONString(Object value) {
		throw new UnsupportedOperationException();
	}
}
