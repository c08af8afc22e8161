package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * _Master: one row per table the framework made (id, name, _mod_num). The id is the table id that
 * keys _ClassSequence; _mod_num changes whenever the table's schema does. _Master lists itself.
 */
class MasterTable extends SystemTable {
	private static MasterTable table;

	MasterTable() {
		super(SystemTable.MASTER_NAME);
	}

	static MasterTable getTable() {
		if (table == null) {
			synchronized (MasterTable.class) {
				if (table == null) {
					table = new MasterTable();
				}
			}
		}
		return table;
	}

	@Override
	void addColumns() {
		super.addColumns();
		addColumn(DynamicColumn.name);
	}

	@Override
	void afterCreate(Session session) throws ActiveRecordException {
		createIndex(session, true, DynamicColumn.name.getName());
		super.afterCreate(session);
	}

	/**
	 * Registers tableName, making _Master first if needed, and returns its table id; a name
	 * registered already keeps its id.
	 */
	Long add(Session session, String tableName) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			create(session);
			Long id = getId(session, tableName);
			if (id == null) {
				insert(session, new Attribute(DynamicColumn.name, tableName),
						new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session)));
				id = getId(session, tableName);
			}
			DatabaseTransaction.commit(transaction);
			return id;
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	/** The table id of tableName; null when it is not registered (or _Master does not exist). */
	Long getId(Session session, String tableName) throws ActiveRecordException {
		return (Long) read(session, DynamicColumn.id, DynamicColumn.name.getName() + " = ?", tableName);
	}

	void remove(Session session, Long tableId) throws ActiveRecordException {
		try {
			delete(session, DynamicColumn.id.getName() + " = ?", tableId);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	/** Gives tableName's row a new _mod_num, as its schema changed; registers it when missing. */
	void update(Session session, String tableName) throws ActiveRecordException {
		Long id = getId(session, tableName);
		if (id == null) {
			add(session, tableName);
			return;
		}
		try {
			update(session, id.longValue());
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}
}
