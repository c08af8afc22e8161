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

public class ActiveRecord {
	static Class<? extends ActiveRecordBase> getClass(ActiveRecordBase record) {
		throw new UnsupportedOperationException();
	}
	static String tableName(Class<? extends ActiveRecordBase> arClass) {
		throw new UnsupportedOperationException();
	}
	static String shortName(String className) {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> ClassRef<T> ref(Class<T> arClass) {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> ClassRef<T> ref(Database database, Class<T> arClass) {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> T newInstance(Class<T> arClass) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> T duplicate(T record) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> T reload(T record) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> T findById(Class<T> arClass, long id) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> T findById(Session session, Class<T> arClass, long id) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> List<T> findAll(Class<T> arClass) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRow> List<T> find(SqlFind<T> sql) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRow> T findFirst(SqlFind<T> sql) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRow> T findFirst(Session session, SqlFind<T> sql) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRow> T findOne(Session session, SqlFind<T> sql) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T> T getFirst(List<T> list) {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRow> int count(SqlFind<T> sql) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> void delete(Session session, SqlFind<T> sql) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> int update(Session session, SqlFind<T> sql, String set, Object... params) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <T extends ActiveRecordBase> int update(Session session, Statement.UpdateAll<T> updateAll) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static ActiveRecordBase readFromQuery(Session session, DatabaseClassInfo dbClassInfo, SqlStatement statement) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <V extends ActiveRow> int deserializeObjects(Session session, ReadQuery query, Sql sql, int offset, List<V> list) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static <V extends ActiveRow> int deserializeSlices(Session session, ReadQuery query, Sql sql, int offset, List<V> list) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static String findAsJSONArrayNative(SqlFind<? extends ActiveRow> findQuery, SqlFind<? extends ActiveRow> countQuery, int count, long subscriberId, SQLiteJSONHelper.RecordCache cache) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static void findAsArrayIntoListObserverBuilder(ListObserverBuilder builder) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}
	static void addClassObserver(Class<? extends ActiveRecordBase> arClass, LunaARService service, DatabaseNotificationMessage msg) {
		throw new UnsupportedOperationException();
	}
	static void removeClassObserver(Class<? extends ActiveRecordBase> arClass, LunaARService service, DatabaseNotificationMessage msg) {
		throw new UnsupportedOperationException();
	}
	static void addClassObserverForCustomEvents(Class<? extends ActiveRecordBase> arClass, LunaARService service, DatabaseNotificationMessage msg) {
		throw new UnsupportedOperationException();
	}
	static void removeClassObserverForCustomEvents(Class<? extends ActiveRecordBase> arClass, LunaARService service, DatabaseNotificationMessage msg) {
		throw new UnsupportedOperationException();
	}
}
