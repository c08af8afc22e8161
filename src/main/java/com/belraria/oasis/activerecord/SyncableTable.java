package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SyncableTable extends BaseTable {
	DeletedTable deletedTable;
	/**
	 * Every syncable table has the _mod_num column that its writes set and sync reads; it is added
	 * after the columns addColumns() gives.
	 */
	SyncableTable(String tableName) {
		super(tableName);
		addColumn(DynamicColumn.modificationNumber);
	}
	/**
	 * The table the delete trigger copies deleted rows into; join tables keep their own kind.
	 */
	synchronized DeletedTable getDeletedTable() {
		if (deletedTable == null)
			deletedTable = new DeletedRecordTable(getDeletedTableName());
		return deletedTable;
	}

	String getDeletedTableName() {
		return getName() + "_deleted";
	}

	/**
	 * The BEFORE DELETE trigger that copies deleted rows into the deleted-row table.
	 */
	String getDeletedTriggerName() {
		return getName() + Trigger.DELETE_SUFFIX;
	}

	/**
	 * Turns change tracking on or off for this table in the given database: on creates the
	 * deleted-row table and the delete trigger, off drops the trigger (the deleted rows stay).
	 */
	public void trackChanges(Database database, boolean on) throws ActiveRecordException {
		Session session = database.getSession();
		try {
			trackChanges(session, on);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Copies each deleted row's deleted-table columns, with _mod_num set to the current
	 * modification number. Turning on when the trigger exists, or off when it is absent, does
	 * nothing.
	 */
	void trackChanges(Session session, boolean on) throws ActiveRecordException {
		String triggerName = getDeletedTriggerName();
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			if (on) {
				if (!Trigger.exists(session, triggerName)) {
					DeletedTable table = getDeletedTable();
					table.create(session);

					StringBuilder names = new StringBuilder();
					StringBuilder values = new StringBuilder();
					for (Column column : table.getColumns()) {
						String name = column.getName();
						if (names.length() > 0) {
							names.append(", ");
							values.append(", ");
						}
						names.append(name);
						if (name.equals(Column.Name._MOD_NUM)) {
							values.append('(').append(ModificationNumber.getReadStatement(session)).append(')');
						} else {
							values.append("OLD.").append(name);
						}
					}

					StringBuilder sb = new StringBuilder();
					sb.append("CREATE TRIGGER ").append(triggerName).
						append(" BEFORE DELETE ON ").append(getName()).
						append(" BEGIN INSERT INTO ").append(table.getName()).
						append(" (").append(names).append(") VALUES (").append(values).append("); END");
					new Trigger(triggerName).create(session, sb.toString());
				}
			} else if (Trigger.exists(session, triggerName)) {
				Trigger.deleteIfExists(session, triggerName);
			}
			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}
	/**
	 * Sets the attributes in row id, and _mod_num to ModificationNumber.getNext unless an attribute
	 * gives it; returns the number of rows changed (0 for no such row).
	 */
	int update(Session session, long id, Attribute... attributes) throws ActiveRecordException, SQLException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			List<Attribute> list = new ArrayList<Attribute>(attributes.length + 1);
			boolean hasModNum = false;
			for (Attribute attribute : attributes) {
				list.add(attribute);
				hasModNum |= attribute.getName().equals(Column.Name._MOD_NUM);
			}
			if (!hasModNum) {
				list.add(new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session)));
			}
			StringBuilder sb = new StringBuilder(256);
			sb.append("UPDATE ").append(getName()).append(" SET ");
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(list.get(i).getName()).append(" = ?");
			}
			sb.append(" WHERE ").append(Column.Name.ID).append(" = ?");
			int changes = executeWrite(session, sb.toString(), list, id);
			DatabaseTransaction.commit(transaction);
			return changes;
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	/**
	 * Creates the table, unless it exists, with columns followed by this table's own columns not
	 * named among them (e.g. _mod_num); that list becomes the table's column list.
	 */
	void create(Session session, Iterator<Column> columns) throws ActiveRecordException, SQLException {
		List<Column> list = new ArrayList<Column>();
		while (columns.hasNext()) {
			list.add(columns.next());
		}
		for (Column own : getColumns()) {
			boolean named = false;
			for (Column column : list) {
				named |= column.getName().equals(own.getName());
			}
			if (!named) {
				list.add(own);
			}
		}
		setColumnList(list);
		createIfNotExists(session, list.toArray(new Column[0]));
	}
}
