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

public class Database {
	int maxSessionsCount;
	Database(String path) {
		throw new UnsupportedOperationException();
	}
	public static Database getDatabase() {
		throw new UnsupportedOperationException();
	}
	public static Database getDatabase(String path) {
		throw new UnsupportedOperationException();
	}
	public Session getSession() {
		throw new UnsupportedOperationException();
	}
	public String getPath() {
		throw new UnsupportedOperationException();
	}
	void setDatabaseCorrupt(boolean corrupt) {
		throw new UnsupportedOperationException();
	}
	List<Class<? extends ActiveRecordBase>> readBaseSuperClassList() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}

	public static class Signature {
		String name;
		String companyName;
		int version;
		String locale;
	}
}
