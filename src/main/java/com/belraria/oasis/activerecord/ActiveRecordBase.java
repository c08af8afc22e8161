package com.belraria.oasis.activerecord;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;
import com.belraria.oasis.util.Base64;

/**
 * The class a record class extends. Every non-static, non-transient field of the subclasses is a
 * column of the class table; the fields here add the id (class id above bit 40, record number
 * below), the modification number, the class id and flags. A record class needs a constructor
 * without arguments.
 */
public abstract class ActiveRecordBase extends AbstractRow {
	long id;
	long _mod_num;
	long _class_id;
	int _flags;

	/** Bit of _flags marking a record of the default data. */
	static final int DEFAULT_DATA_FLAG = 1;

	/**
	 * Association fields declared by their Association.One or Association.Many interface and left
	 * null get the implementation their relationship builds.
	 */
	protected ActiveRecordBase() {
		try {
			RelationshipBase.buildAssociations(this);
		} catch (ActiveRecordException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public long getId() {
		return id;
	}
	public boolean isNewRecord() {
		return id == 0;
	}
	/**
	 * Inserts a new record (its first save also creates the class table) or updates a loaded one.
	 * Inside a Transaction or a ThreadBatch of this thread, the save is queued on it instead.
	 */
	public void save() throws ActiveRecordException {
		Transaction transaction = Transaction.getCache();
		if (transaction != null) {
			transaction.cacheSave(this);
			return;
		}
		ThreadBatch threadBatch = ThreadBatch.getCache();
		if (threadBatch != null) {
			threadBatch.cacheSave(this);
			return;
		}
		Session session = getSession();
		try {
			DatabaseTransaction t = DatabaseTransaction.beginTransaction(session);
			try {
				save(session);
				DatabaseTransaction.commit(t);
			} finally {
				// A rollback makes the record new again and drops the classes made with it.
				DatabaseTransaction.end(t);
			}
		} finally {
			Session.release(session);
		}
	}
	void save(Session session) throws ActiveRecordException {
		beforeSave();
		boolean isNewRecord = isNewRecord();
		if (isNewRecord) {
			beforeCreate();
		} else {
			beforeUpdate((String[]) null);
		}
		session.save(this);
		if (isNewRecord) {
			afterCreate();
		} else {
			afterUpdate((String[]) null);
		}
		afterSave();
	}
	public void save(Batch batch) throws ActiveRecordException {
		batch.add(new BatchOperation.Save(this));
	}
	/**
	 * Writes only the named fields (and the modification number) of a loaded record; a new record
	 * is saved whole. Queued like save inside a Transaction or ThreadBatch.
	 */
	public void update(String... fields) throws ActiveRecordException {
		Transaction transaction = Transaction.getCache();
		if (transaction != null) {
			transaction.cacheSave(this, fields);
			return;
		}
		ThreadBatch threadBatch = ThreadBatch.getCache();
		if (threadBatch != null) {
			threadBatch.cacheUpdate(this, fields);
			return;
		}
		Session session = getSession();
		try {
			DatabaseTransaction t = DatabaseTransaction.beginTransaction(session);
			try {
				update(session, fields);
				DatabaseTransaction.commit(t);
			} finally {
				DatabaseTransaction.end(t);
			}
		} finally {
			Session.release(session);
		}
	}
	void update(Session session, String... fields) throws ActiveRecordException {
		if (isNewRecord()) {
			save(session);
			return;
		}
		beforeSave();
		beforeUpdate(fields);
		session.save(this, fields);
		afterUpdate(fields);
		afterSave();
	}
	void delete(Session session) throws ActiveRecordException {
		beforeDelete();
		session.delete(this);
		afterDelete();
	}
	/**
	 * Deletes the record; a record never saved is left alone. Queued like save inside a
	 * Transaction or ThreadBatch.
	 */
	public void destroy() throws ActiveRecordException {
		if (isNewRecord()) {
			return;
		}
		Transaction transaction = Transaction.getCache();
		if (transaction != null) {
			transaction.cacheDelete(this);
			return;
		}
		ThreadBatch threadBatch = ThreadBatch.getCache();
		if (threadBatch != null) {
			threadBatch.cacheDelete(this);
			return;
		}
		Session session = getSession();
		try {
			DatabaseTransaction t = DatabaseTransaction.beginTransaction(session);
			try {
				delete(session);
				DatabaseTransaction.commit(t);
			} finally {
				DatabaseTransaction.end(t);
			}
		} finally {
			Session.release(session);
		}
	}
	public void setDatabase(Database database) {
		doSetDatabase(database);
	}
	public void setDefaultData(boolean defaultData) {
		if (defaultData) {
			_flags |= DEFAULT_DATA_FLAG;
		} else {
			_flags &= ~DEFAULT_DATA_FLAG;
		}
	}
	ClassInfo getClassInfo() {
		return getClassRef().getInfo();
	}
	/** A session of the record's database; the caller releases it. */
	Session getSession() {
		return getDatabase().getSession();
	}
	Iterator<Column> getColumnsIterator() {
		return getClassInfo().getColumnsIterator();
	}

	ActiveColumn getColumn(String name) {
		ClassInfo info = getClassInfo();
		synchronized (info.base) {
			Column column = info.getColumnsMap().get(name);
			return (column instanceof ActiveColumn) ? (ActiveColumn) column : null;
		}
	}

	@Override
	public Object getProperty(String name) {
		ActiveColumn column = getColumn(name);
		if (column == null) {
			throw new IllegalArgumentException("No field " + name + " in " + getClass().getName());
		}
		try {
			return column.getValue(this);
		} catch (ActiveRecordException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public void setProperty(String name, Object val) {
		ActiveColumn column = getColumn(name);
		if (column == null || !column.isWriteable()) {
			throw new IllegalArgumentException("No writeable field " + name + " in " + getClass().getName());
		}
		try {
			column.setValue(this, val);
		} catch (ActiveRecordException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The stored fields with a value, except the "_" ones: dates as milliseconds, bytes as Base64. */
	@Override
	public JSONObject toJSONObject() {
		return toJSONObject(false);
	}

	@Override
	JSONObject toJSONObjectAllStrings() {
		return toJSONObject(true);
	}

	JSONObject toJSONObject(boolean allStrings) {
		JSONObject object = new JSONObject();
		Iterator<Column> it = getColumnsIterator();
		while (it.hasNext()) {
			Column column = it.next();
			String name = column.getName();
			if (!(column instanceof ActiveColumn) || name.startsWith("_") || column.isForeignKey()) {
				continue;
			}
			Object value;
			try {
				value = ((ActiveColumn) column).getValue(this);
			} catch (ActiveRecordException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			if (value instanceof Date) {
				value = ((Date) value).getTime();
			} else if (value instanceof byte[]) {
				value = Base64.encodeBytes((byte[]) value);
			} else if (value instanceof URL) {
				value = ((URL) value).toExternalForm();
			} else if (value instanceof Character) {
				value = value.toString();
			} else if ((value instanceof Double && !Double.isFinite((Double) value)) || (value instanceof Float && !Float.isFinite((Float) value))) {
				value = null;
			}
			if (value != null) {
				object.put(name, allStrings ? String.valueOf(value) : value);
			}
		}
		return object;
	}

	/**
	 * Builds the record of the current row of rs, a row of the table of arClass: an instance of
	 * the class its _class_id names (arClass or a subclass), bound to the session's database, with
	 * every column of the row that names one of its fields read into that field.
	 */
	static ActiveRecordBase read(Session session, Class<? extends ActiveRecordBase> arClass, ResultSet rs)
			throws ActiveRecordException, SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		int count = metaData.getColumnCount();
		Class<? extends ActiveRecordBase> recordClass = arClass;
		for (int i = 1; i <= count; i++) {
			if (Column.Name._CLASS_ID.equals(metaData.getColumnLabel(i))) {
				long classId = rs.getLong(i);
				if (classId != 0) {
					recordClass = DatabaseClassInfo.getOrReadClassById(session, arClass, (int) classId);
				}
				break;
			}
		}
		ActiveRecordBase record = ActiveRecord.newInstance(recordClass);
		record.classRef = ActiveClassRef.create(session.getDatabase(), (Class<ActiveRecordBase>) recordClass);
		for (int i = 1; i <= count; i++) {
			ActiveColumn column = record.getColumn(metaData.getColumnLabel(i));
			if (column != null && !(column instanceof ActiveColumn.AssociationColumn)) {
				column.getFieldFromResultSet(record, rs, i);
			}
		}
		return record;
	}

	protected void beforeSave() throws ActiveRecordException {
	}
	protected void afterSave() throws ActiveRecordException {
	}
	protected void beforeCreate() throws ActiveRecordException {
	}
	protected void beforeUpdate(String... fields) throws ActiveRecordException {
	}
	protected void afterCreate() throws ActiveRecordException {
	}
	protected void afterUpdate(String... fields) throws ActiveRecordException {
	}
	protected void beforeDelete() throws ActiveRecordException {
	}
	protected void afterDelete() throws ActiveRecordException {
	}
	protected void afterLoad() throws ActiveRecordException {
	}
}
