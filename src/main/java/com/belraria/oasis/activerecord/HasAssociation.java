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

public abstract class HasAssociation<T extends ActiveRecordBase> extends Association<T> {
	HasAssociation(ActiveRecordBase parent, Class<? extends T> cl) {
		throw new UnsupportedOperationException();
	}
	HasAssociation(ActiveRecordBase parent, Class<? extends T> cl, String fieldName) {
		throw new UnsupportedOperationException();
	}
	HasAssociation(ActiveRecordBase parent, Class<? extends T> cl, String fieldName, int dependent) {
		throw new UnsupportedOperationException();
	}
	HasAssociation(Association.One<T> associationBase) {
		throw new UnsupportedOperationException();
	}
	public void remove() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
}
