package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.belraria.oasis.util.SQLiteJSONHelper;

public class ActiveRecord {
	static Class<? extends ActiveRecordBase> getClass(ActiveRecordBase record) {
		return record.getClass();
	}
	/** The table holding the rows of the class: its root class's table. */
	static String tableName(Class<? extends ActiveRecordBase> arClass) {
		return ClassInfo.getClassInfo(arClass).getTableName();
	}
	/** The class name without its package: "com.acme.Note" gives "Note". */
	static String shortName(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}
	/** An unbound reference: it works on the thread's current database. */
	static <T extends ActiveRecordBase> ClassRef<T> ref(Class<T> arClass) {
		return ActiveClassRef.create(arClass);
	}
	static <T extends ActiveRecordBase> ClassRef<T> ref(Database database, Class<T> arClass) {
		return ActiveClassRef.create(database, arClass);
	}
	/**
	 * A new record through the constructor without arguments (which may be non-public); a
	 * non-static inner class is refused (INNER_CLASS_NOT_SUPPORTED_ERR).
	 */
	public static <T extends ActiveRecordBase> T newInstance(Class<T> arClass) throws ActiveRecordException {
		if (arClass.getEnclosingClass() != null && !java.lang.reflect.Modifier.isStatic(arClass.getModifiers())) {
			throw new ActiveRecordException(ActiveRecordException.INNER_CLASS_NOT_SUPPORTED_ERR,
					"Inner class " + arClass.getName() + " must be static");
		}
		T record;
		try {
			java.lang.reflect.Constructor<T> constructor = arClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			record = constructor.newInstance();
		} catch (NoSuchMethodException e) {
			throw new ActiveRecordException(arClass.getName() + " has no constructor without arguments", e);
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof ActiveRecordException) {
				throw (ActiveRecordException) e.getCause();
			}
			throw new ActiveRecordException(e.getCause());
		} catch (InstantiationException e) {
			throw new ActiveRecordException(e);
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException(e);
		}
		// An instance exists, so its association fields have registered.
		ClassInfo.getClassInfo(arClass).setGenerated();
		return record;
	}
	/** A new, unsaved record of the same class and database holding the same field values. */
	public static <T extends ActiveRecordBase> T duplicate(T record) throws ActiveRecordException {
		@SuppressWarnings("unchecked")
		T copy = (T) newInstance(record.getClass());
		Database database = record.checkDatabase();
		if (database != null) {
			copy.setDatabase(database);
		}
		Iterator<Column> it = record.getColumnsIterator();
		while (it.hasNext()) {
			Column column = it.next();
			if (column instanceof ActiveColumn && ((ActiveColumn) column).isWriteable()) {
				ActiveColumn activeColumn = (ActiveColumn) column;
				activeColumn.setValue(copy, activeColumn.getValue(record));
			}
		}
		return copy;
	}
	/** The record as its database holds it now, or null when it is no longer there. */
	@SuppressWarnings("unchecked")
	public static <T extends ActiveRecordBase> T reload(T record) throws ActiveRecordException {
		Session session = record.getSession();
		try {
			return (T) findById(session, record.getClass(), record.getId());
		} finally {
			Session.release(session);
		}
	}
	/** Found in the thread's current database; null for an unknown id. */
	public static <T extends ActiveRecordBase> T findById(Class<T> arClass, long id) throws ActiveRecordException {
		Session session = Scope.getCurrentDatabase().getSession();
		try {
			return findById(session, arClass, id);
		} finally {
			Session.release(session);
		}
	}
	static <T extends ActiveRecordBase> T findById(Session session, Class<T> arClass, long id) throws ActiveRecordException {
		if (!DatabaseClassInfo.exists(session, arClass)) {
			return null;
		}
		return findFirst(session, Sql.all(ref(session.getDatabase(), arClass)).where("id = ?", id));
	}
	public static <T extends ActiveRecordBase> List<T> findAll(Class<T> arClass) throws ActiveRecordException {
		return find(Sql.all(ref(arClass)));
	}
	public static <T extends ActiveRow> List<T> find(SqlFind<T> sql) throws ActiveRecordException {
		Session session = ((SqlFindStatement) sql).getDatabase().getSession();
		try {
			return Sql.find(session, sql, Integer.MAX_VALUE);
		} finally {
			Session.release(session);
		}
	}
	public static <T extends ActiveRow> T findFirst(SqlFind<T> sql) throws ActiveRecordException {
		Session session = ((SqlFindStatement) sql).getDatabase().getSession();
		try {
			return findFirst(session, sql);
		} finally {
			Session.release(session);
		}
	}
	static <T extends ActiveRow> T findFirst(Session session, SqlFind<T> sql) throws ActiveRecordException {
		// Only the first row is read; the find itself is left as it is.
		return getFirst(Sql.find(session, sql, 1));
	}
	static <T extends ActiveRow> T findOne(Session session, SqlFind<T> sql) throws ActiveRecordException {
		// The one row of a find meant to match at most one, as a has-one associate; null when none.
		return getFirst(Sql.find(session, sql, 1));
	}
	static <T> T getFirst(List<T> list) {
		return Util.getFirst(list);
	}
	public static <T extends ActiveRow> int count(SqlFind<T> sql) throws ActiveRecordException {
		Session session = ((SqlFindStatement) sql).getDatabase().getSession();
		try {
			return Sql.count(session, sql);
		} finally {
			Session.release(session);
		}
	}
	static <T extends ActiveRecordBase> void delete(Session session, SqlFind<T> sql) throws ActiveRecordException {
		Sql.delete(session, sql);
	}
	static <T extends ActiveRecordBase> int update(Session session, SqlFind<T> sql, String set, Object... params) throws ActiveRecordException {
		return Sql.update(session, sql, set, params);
	}
	static <T extends ActiveRecordBase> int update(Session session, Statement.UpdateAll<T> updateAll) throws ActiveRecordException {
		// The statement sets its own fields (_mod_num among them) on the rows its where selects.
		SqlStatement statement = (SqlStatement) updateAll;
		String sql = statement.getStatement();
		try {
			return WriteQuery.execute(session, sql, statement.getParams());
		} catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + " - query executed: " + sql, e);
		}
	}
	/** The record of the first row the statement selects from the class table, or null. */
	static ActiveRecordBase readFromQuery(Session session, DatabaseClassInfo dbClassInfo, SqlStatement statement) throws ActiveRecordException {
		ActiveRecordBase record = null;
		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, statement.getStatement(), statement.getParams());
			if (query.next()) {
				record = ActiveRecordBase.read(session, dbClassInfo.commonClassInfo.arClass, rs);
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			Query.closeQuery(query);
		}
		if (record != null) {
			record.afterLoad();
		}
		return record;
	}
	static <V extends ActiveRow> int deserializeObjects(Session session, ReadQuery query, Sql sql, int offset, List<V> list) throws ActiveRecordException {
		try {
			return Sql.readObjects(session, query, sql, offset, Integer.MAX_VALUE, list);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}
	static <V extends ActiveRow> int deserializeSlices(Session session, ReadQuery query, Sql sql, int offset, List<V> list) throws ActiveRecordException {
		try {
			return Sql.readSlices(session, query, sql, offset, Integer.MAX_VALUE, list);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}
	/**
	 * The rows of findQuery as {"list":[...], "count":N, "subscriberId":S}, each row written with
	 * all its values as strings; their ids and JSON go into cache, in list order. A count of -1
	 * runs countQuery (the number of rows found when there is none). Null when a class of the
	 * query has no data (no table) yet.
	 */
	static String findAsJSONArrayNative(SqlFind<? extends ActiveRow> findQuery, SqlFind<? extends ActiveRow> countQuery, int count, long subscriberId, SQLiteJSONHelper.RecordCache cache) throws ActiveRecordException {
		List<? extends ActiveRow> rows;
		try {
			rows = find(findQuery);
			if (count == -1)
				count = (countQuery != null) ? count(countQuery) : rows.size();
		}
		catch (ActiveRecordException e) {
			if (e.getErrorCode() == ActiveRecordException.NO_DATA_ERR)
				return null;
			throw e;
		}
		long[] ids = new long[rows.size()];
		String[] json = new String[rows.size()];
		StringBuilder sb = new StringBuilder(1024);
		sb.append("{\"list\":[");
		for (int i = 0; i < ids.length; i++) {
			ActiveRow row = rows.get(i);
			ids[i] = row.getId();
			json[i] = (row instanceof AbstractRow) ? ((AbstractRow) row).toJSONAllStrings() : row.toString();
			if (i > 0)
				sb.append(", ");
			sb.append(json[i]);
		}
		sb.append("], \"count\":").append(count).append(", \"subscriberId\":").append(subscriberId).append('}');
		cache.set(ids, json);
		return sb.toString();
	}
	/**
	 * Appends the rows of the builder's query as a JSON array to its buffer and makes their ids
	 * and JSON its new caches, in list order; an empty array when a class of the query has no
	 * data (no table) yet.
	 */
	static void findAsArrayIntoListObserverBuilder(ListObserverBuilder builder) throws ActiveRecordException {
		List<? extends ActiveRow> rows;
		try {
			rows = find(builder.getSqlFind());
		}
		catch (ActiveRecordException e) {
			if (e.getErrorCode() != ActiveRecordException.NO_DATA_ERR)
				throw e;
			rows = new ArrayList<ActiveRow>();
		}
		List<Long> ids = new ArrayList<Long>(rows.size());
		List<String> json = new ArrayList<String>(rows.size());
		StringBuilder sb = builder.getBuffer();
		sb.append('[');
		for (ActiveRow row : rows) {
			String rowJson = (row instanceof AbstractRow) ? ((AbstractRow) row).toJSONString() : row.toString();
			if (!json.isEmpty())
				sb.append(", ");
			sb.append(rowJson);
			ids.add(row.getId());
			json.add(rowJson);
		}
		sb.append(']');
		builder.newIdCache = ids;
		builder.newJsonCache = json;
	}
	/**
	 * From the next commit on, the events of arClass (and its subclasses), in whichever database,
	 * are posted with msg to the service's message thread.
	 */
	public static void addClassObserver(Class<? extends ActiveRecordBase> arClass, LunaARService service, DatabaseNotificationMessage msg) {
		Event.addObserver(arClass, service.getMessageThread(), msg, false);
	}
	public static void removeClassObserver(Class<? extends ActiveRecordBase> arClass, LunaARService service, DatabaseNotificationMessage msg) {
		Event.removeObserver(arClass, service.getMessageThread(), msg, false);
	}
	/**
	 * As addClassObserver, but only the events ListObserverNew and its association observer
	 * handle are posted (Event.CUSTOM_TYPES), not the record writes.
	 */
	public static void addClassObserverForCustomEvents(Class<? extends ActiveRecordBase> arClass, LunaARService service, DatabaseNotificationMessage msg) {
		Event.addObserver(arClass, service.getMessageThread(), msg, true);
	}
	public static void removeClassObserverForCustomEvents(Class<? extends ActiveRecordBase> arClass, LunaARService service, DatabaseNotificationMessage msg) {
		Event.removeObserver(arClass, service.getMessageThread(), msg, true);
	}
}
