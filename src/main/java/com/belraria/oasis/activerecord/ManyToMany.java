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

public class ManyToMany<T extends ActiveRecordBase> extends Association<T> {
	ManyToManyData data;
	ManyToMany(ActiveRecordBase parent, Class<? extends T> cl) {
		throw new UnsupportedOperationException();
	}
	ManyToMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName) {
		throw new UnsupportedOperationException();
	}
	ManyToMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName, int dependent) {
		throw new UnsupportedOperationException();
	}
	ManyToMany(Association.Many<T> to) {
		throw new UnsupportedOperationException();
	}
	Class<? extends ActiveRecordBase> getLeft() {
		throw new UnsupportedOperationException();
	}
	Class<? extends ActiveRecordBase> getRight() {
		throw new UnsupportedOperationException();
	}
	ManyToManyData getData() {
		throw new UnsupportedOperationException();
	}
	JoinTable getJoinTable() {
		throw new UnsupportedOperationException();
	}
	boolean isHasSide() {
		throw new UnsupportedOperationException();
	}
	public void push(T associate) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	public void pushUnique(T associate) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	public void remove(T associate) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
}
