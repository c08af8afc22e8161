package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * _Class: one row per record class stored (id, className, baseClassId, _mod_num). The id is the
 * class id of the records; baseClassId is the id of the root class of its tree, a root being its
 * own base, so "baseClassId = id" selects the root classes.
 */
class ClassTable extends SystemTable {
	static final Column baseClassIdColumn = new DynamicColumn("baseClassId", Long.class);

	private static ClassTable table;

	ClassTable() {
		super(SystemTable.CLASS_NAME);
	}

	static ClassTable getTable() {
		if (table == null) {
			synchronized (ClassTable.class) {
				if (table == null) {
					table = new ClassTable();
				}
			}
		}
		return table;
	}

	@Override
	void addColumns() {
		super.addColumns();
		addColumn(DynamicColumn.className);
		addColumn(baseClassIdColumn);
	}

	@Override
	void afterCreate(Session session) throws ActiveRecordException {
		createIndex(session, true, DynamicColumn.className.getName());
		super.afterCreate(session);
	}

	/** Deletes the rows whose fieldName equals value (none for a null value or no table). */
	void doDeleteWhereFieldEqual(Session session, String fieldName, Object value) throws ActiveRecordException {
		try {
			delete(session, fieldName + " = ?", value);
		} catch (SQLException e) {
			if (!SqliteAccess.isNoSuchTableSQLException(e, this)
					&& SqliteMaster.exists(session, SqliteMaster.TABLE, getName())) {
				throw new ActiveRecordException(e);
			}
		}
	}
}
