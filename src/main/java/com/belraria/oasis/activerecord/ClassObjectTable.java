package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * _ClassObject: the schema objects made for a record class (type "table", "trigger" or "view",
 * and name), by class id, so they can be found and dropped with the class.
 */
class ClassObjectTable extends SystemTable {
	static final String TABLE_NAME = "_ClassObject";
	static final Column classIdColumn = new DynamicColumn(Column.Name.CLASS_ID, Long.class);
	static final Column typeColumn = new DynamicColumn(Column.Name.TYPE, String.class);

	private static ClassObjectTable table;

	ClassObjectTable() {
		super(TABLE_NAME);
	}

	static ClassObjectTable getTable() {
		if (table == null) {
			synchronized (ClassObjectTable.class) {
				if (table == null) {
					table = new ClassObjectTable();
				}
			}
		}
		return table;
	}

	@Override
	void addColumns() {
		super.addColumns();
		addColumn(classIdColumn);
		addColumn(typeColumn);
		addColumn(DynamicColumn.name);
	}

	/** Records object name of type for class classId, making the table first if needed; once only. */
	void add(Session session, long classId, String type, String name) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			create(session);
			StringBuilder where = new StringBuilder(128);
			where.append(classIdColumn.getName()).append(" = ? AND ").
					append(typeColumn.getName()).append(" = ? AND ").
					append(DynamicColumn.name.getName()).append(" = ?");
			if (read(session, DynamicColumn.id, where.toString(), classId, type, name) == null) {
				insertSql(session, new Attribute(classIdColumn, classId), new Attribute(typeColumn, type),
						new Attribute(DynamicColumn.name, name),
						new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session)));
			}
			DatabaseTransaction.commit(transaction);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}
}
