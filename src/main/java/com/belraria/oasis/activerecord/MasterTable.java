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

class MasterTable {
	static MasterTable getTable() {
		throw new UnsupportedOperationException();
	}
	Long add(Session session, String tableName) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	Long getId(Session session, String tableName) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void remove(Session session, Long tableId) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	void update(Session session, String tableName) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
}
