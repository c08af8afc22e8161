package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * _ClassSequence: one row per record table, keyed by the table's _Master id; number holds the
 * record part (low 40 bits) of the last id inserted in that table, kept by the insert trigger
 * ActiveRecordTable writes.
 */
class ClassSequenceTable extends Table {
	private static final Column[] columns = { DynamicColumn.idPrimaryKey, DynamicColumn.number };

	private static ClassSequenceTable table;

	ClassSequenceTable() {
		super(SystemTable.CLASS_SEQUENCE_NAME);
	}

	static ClassSequenceTable getTable() {
		if (table == null) {
			synchronized (ClassSequenceTable.class) {
				if (table == null) {
					table = new ClassSequenceTable();
				}
			}
		}
		return table;
	}

	/**
	 * Adds the row of table tableId with number 0, making _ClassSequence first if needed; an
	 * existing row keeps its number.
	 */
	void insert(Session session, long tableId) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			createIfNotExists(session, columns);
			if (read(session, DynamicColumn.id, DynamicColumn.id.getName() + " = ?", tableId) == null) {
				insert(session, new Attribute(DynamicColumn.idPrimaryKey, tableId),
						new Attribute(DynamicColumn.number, 0L));
			}
			DatabaseTransaction.commit(transaction);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}
}
