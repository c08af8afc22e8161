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

class Scope {
	static Scope use(Database database) {
		throw new UnsupportedOperationException();
	}
	/** The database made current on this thread by use(), else the default database. */
	static Database getCurrentDatabase() {
		throw new UnsupportedOperationException();
	}
	void leave() {
		throw new UnsupportedOperationException();
	}
}
