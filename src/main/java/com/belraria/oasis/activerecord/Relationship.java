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

public class Relationship<T extends ActiveRecordBase> extends RelationshipBase {
	Class<T> childClass;
	static <T extends ActiveRecordBase> Relationship<T> create(Class<T> childClass, String name, int options) {
		throw new UnsupportedOperationException();
	}
	ActiveClassRef<T> getChildClassRef(Database database) {
		throw new UnsupportedOperationException();
	}
	RelationshipBase.Info getInfo(ActiveRecordBase parent) {
		throw new UnsupportedOperationException();
	}
	int getOptions() {
		throw new UnsupportedOperationException();
	}
}
