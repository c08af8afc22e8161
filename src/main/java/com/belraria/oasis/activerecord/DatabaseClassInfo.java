package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A record class as one database knows it: its row in _Class, whose id is the class id of the
 * records (the bits above 40 of their ids, and their _class_id). An info with id 0 stands for a
 * class the database does not hold yet.
 */
class DatabaseClassInfo {
	static SystemTable table = ClassTable.getTable();
	long id;
	ClassInfo commonClassInfo;
	/** Set once the table has been checked for the columns of the class in this process. */
	boolean schemaChecked;

	/** Per database: the infos read so far, keyed by Java class and by class id. */
	static final Map<Database, Map<Object, DatabaseClassInfo>> caches =
			new WeakHashMap<Database, Map<Object, DatabaseClassInfo>>();

	DatabaseClassInfo(long id, ClassInfo classInfo) {
		this.id = id;
		this.commonClassInfo = classInfo;
	}

	static Map<Object, DatabaseClassInfo> getCache(Database database) {
		synchronized (caches) {
			Map<Object, DatabaseClassInfo> cache = caches.get(database);
			if (cache == null) {
				cache = new HashMap<Object, DatabaseClassInfo>();
				caches.put(database, cache);
			}
			return cache;
		}
	}

	static void cache(Database database, DatabaseClassInfo info) {
		Map<Object, DatabaseClassInfo> cache = getCache(database);
		synchronized (cache) {
			cache.put(info.commonClassInfo.arClass, info);
			cache.put(Long.valueOf(info.id), info);
		}
	}

	/**
	 * Drops what this process remembers of the classes of a database, so they are read again
	 * (after a rolled-back class creation, or when the file was changed from outside).
	 */
	static void forget(Database database) {
		synchronized (caches) {
			caches.remove(database);
		}
	}

	/** The id of the class in _Class; null when it is not there (or the database has no _Class). */
	static Long readId(Session session, String className) throws ActiveRecordException {
		return (Long) table.read(session, DynamicColumn.id, DynamicColumn.className.getName() + " = ?", className);
	}

	/**
	 * Never null: a class the database does not hold gives an info that does not exist. The first
	 * time a stored class is read in this process, columns its fields have gained since its table
	 * was made are added to the table.
	 */
	static DatabaseClassInfo get(Session session, Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException {
		Database database = session.getDatabase();
		Map<Object, DatabaseClassInfo> cache = getCache(database);
		DatabaseClassInfo info;
		synchronized (cache) {
			info = cache.get(arClass);
		}
		ClassInfo classInfo = ClassInfo.getClassInfo(arClass);
		if (info == null) {
			if (classInfo.isCommon()) {
				return new DatabaseClassInfo(0, classInfo);
			}
			Long id = readId(session, arClass.getName());
			if (id == null) {
				return new DatabaseClassInfo(0, classInfo);
			}
			info = new DatabaseClassInfo(id, classInfo);
			cache(database, info);
		}
		if (!info.schemaChecked) {
			info.schemaChecked = true;
			info.addMissingColumns(session);
		}
		return info;
	}

	void addMissingColumns(Session session) throws ActiveRecordException {
		List<Column> tableColumns = commonClassInfo.getTable().getColumns(session);
		// No table: nothing to grow (it is made with all the columns when a record is saved).
		if (tableColumns.isEmpty()) {
			return;
		}
		HashMap<String, Column> columns;
		synchronized (commonClassInfo.base) {
			columns = new HashMap<String, Column>(commonClassInfo.getColumnsMap());
		}
		for (Column column : tableColumns) {
			columns.remove(column.getName());
		}
		List<Column> missing = new ArrayList<Column>();
		Iterator<Column> it = commonClassInfo.getColumnsIterator();
		while (it.hasNext()) {
			Column column = it.next();
			if (columns.containsKey(column.getName())) {
				missing.add(column);
			}
		}
		if (missing.isEmpty()) {
			return;
		}
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			commonClassInfo.getTable().addColumns(session, missing);
			DatabaseTransaction.commit(transaction);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	/**
	 * Makes the database hold the class: its ancestors first, then the root's table (created with
	 * its insert trigger and registered, ActiveRecordTable.create), or, when the table is there, the
	 * columns of the class added to it and the class registered (ActiveRecordTable.updateSchema).
	 */
	static DatabaseClassInfo create(Session session, Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException {
		DatabaseClassInfo info = get(session, arClass);
		if (info.exists()) {
			return info;
		}
		ClassInfo classInfo = info.commonClassInfo;
		if (classInfo.isCommon()) {
			throw new ActiveRecordException(ActiveRecordException.BAD_PARAM_ERR, arClass.getName() + " is not a record class");
		}
		classInfo.check();
		boolean done = false;
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			DatabaseClassInfo parent = info.getParent(session);
			if (parent != null && !parent.exists()) {
				create(session, parent.commonClassInfo.arClass);
			}
			ActiveRecordTable activeRecordTable = classInfo.getTable();
			if (parent == null && !SqliteMaster.exists(session, SqliteMaster.TABLE, classInfo.getTableName())) {
				activeRecordTable.create(session, classInfo);
			} else {
				activeRecordTable.updateSchema(session, classInfo);
			}
			info = get(session, arClass);
			if (!info.exists()) {
				throw new ActiveRecordException(ActiveRecordException.INTERNAL_ERR, "Class " + arClass.getName() + " was not registered");
			}
			DatabaseTransaction.commit(transaction);
			done = true;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.end(transaction);
			// What was cached of classes written in the failed transaction is gone with it.
			if (!done) {
				forget(session.getDatabase());
			}
		}
		return info;
	}

	static boolean exists(Session session, Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException {
		return get(session, arClass).exists();
	}

	/** The ids of the class and of all its stored subclasses; empty when the class is not stored. */
	static Long[] getSubClassIds(Session session, Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException {
		DatabaseClassInfo info = get(session, arClass);
		List<Long> ids = new ArrayList<Long>();
		if (info.exists()) {
			ReadQuery query = new ReadQuery();
			try {
				ResultSet rs = query.execute(session, "SELECT DISTINCT child_id FROM " + SystemTable.CLASS_TREE_NAME
						+ " WHERE parent_id = ? ORDER BY child_id", info.id);
				while (query.next()) {
					ids.add(rs.getLong(1));
				}
			} catch (SQLException e) {
				throw new ActiveRecordException(e);
			} finally {
				Query.closeQuery(query);
			}
		}
		return ids.toArray(new Long[ids.size()]);
	}

	static long getClassId(Session session, Class<? extends ActiveRecordBase> arClass) throws ActiveRecordException {
		return get(session, arClass).getId();
	}

	/**
	 * The Java class stored under a class id; it must be baseClass or one of its subclasses
	 * (UNEXPECTED_CLASS_ERR otherwise, NOT_EXISTS_ERR for an unknown id or class).
	 */
	@SuppressWarnings("unchecked")
	static Class<? extends ActiveRecordBase> getOrReadClassById(Session session, Class<? extends ActiveRecordBase> baseClass, int classId) throws ActiveRecordException {
		Database database = session.getDatabase();
		Map<Object, DatabaseClassInfo> cache = getCache(database);
		DatabaseClassInfo info;
		synchronized (cache) {
			info = cache.get(Long.valueOf(classId));
		}
		if (info == null) {
			String name = (String) table.read(session, DynamicColumn.className, DynamicColumn.id.getName() + " = ?", classId);
			if (name == null) {
				throw new ActiveRecordException(ActiveRecordException.NOT_EXISTS_ERR, "No class with id " + classId);
			}
			Class<?> klass;
			try {
				klass = Class.forName(name, true, baseClass.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new ActiveRecordException(ActiveRecordException.NOT_EXISTS_ERR, "Class " + name + " not found", e);
			}
			if (!ActiveRecordBase.class.isAssignableFrom(klass)) {
				throw new ActiveRecordException(ActiveRecordException.UNEXPECTED_CLASS_ERR, name + " is not a record class");
			}
			info = new DatabaseClassInfo(classId, ClassInfo.getClassInfo((Class<? extends ActiveRecordBase>) klass));
			cache(database, info);
		}
		Class<? extends ActiveRecordBase> arClass = info.commonClassInfo.arClass;
		if (!baseClass.isAssignableFrom(arClass)) {
			throw new ActiveRecordException(ActiveRecordException.UNEXPECTED_CLASS_ERR,
					arClass.getName() + " is not a " + baseClass.getName());
		}
		return arClass;
	}

	/**
	 * Registers the class in _Class and returns its info; baseClassId is the id of the root class
	 * of its tree (a root is its own base). A class already registered keeps its row.
	 */
	static DatabaseClassInfo writeNew(Session session, ClassInfo classInfo) throws ActiveRecordException {
		String name = classInfo.arClass.getName();
		Long id = readId(session, name);
		try {
			if (id == null) {
				boolean root = classInfo.parent.isCommon();
				long baseId = root ? 0 : getClassId(session, ((ClassInfo) classInfo.base).arClass);
				ClassTable classTable = ClassTable.getTable();
				classTable.insertSql(session, new Attribute(DynamicColumn.className, name),
						new Attribute(ClassTable.baseClassIdColumn, baseId),
						new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session)));
				id = readId(session, name);
				if (root) {
					classTable.update(session, id, new Attribute(ClassTable.baseClassIdColumn, id));
				}
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		DatabaseClassInfo info = new DatabaseClassInfo(id, classInfo);
		info.schemaChecked = true;
		cache(session.getDatabase(), info);
		return info;
	}

	boolean exists() {
		return id != 0;
	}

	long getId() {
		return id;
	}

	/** Null for a root class (its parent is common). */
	DatabaseClassInfo getParent(Session session) throws ActiveRecordException {
		ClassInfo parent = commonClassInfo.parent;
		if (parent == null || parent.isCommon()) {
			return null;
		}
		return get(session, parent.arClass);
	}
}
