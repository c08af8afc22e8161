package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * _ClassTree: every (ancestor, descendant) pair of record classes by class id, a class being its
 * own ancestor at depth 0. So "child_id FROM _ClassTree WHERE parent_id = c" gives c and all its
 * subclasses.
 */
class ClassTreeTable extends SystemTable {
	static final Column parentIdColumn = new DynamicColumn(Column.Name.PARENT_ID, Long.class);
	static final Column childIdColumn = new DynamicColumn(Column.Name.CHILD_ID, Long.class);
	static final Column depthColumn = new DynamicColumn(Column.Name.DEPTH, Long.class);

	private static ClassTreeTable table;

	ClassTreeTable() {
		super(SystemTable.CLASS_TREE_NAME);
	}

	static ClassTreeTable getTable() {
		if (table == null) {
			synchronized (ClassTreeTable.class) {
				if (table == null) {
					table = new ClassTreeTable();
				}
			}
		}
		return table;
	}

	@Override
	void addColumns() {
		super.addColumns();
		addColumn(parentIdColumn);
		addColumn(childIdColumn);
		addColumn(depthColumn);
	}

	@Override
	void afterCreate(Session session) throws ActiveRecordException {
		createIndex(session, parentIdColumn.getName());
		createIndex(session, childIdColumn.getName());
		super.afterCreate(session);
	}

	/**
	 * Enters class childId under parentId: itself at depth 0 and every ancestor of parentId
	 * (parentId included) at its depth + 1. A class entered already is left as it is.
	 */
	void add(Session session, long parentId, long childId) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			if (addRootRow(session, childId)) {
				StringBuilder sb = new StringBuilder(256);
				sb.append("INSERT INTO ").append(getName()).append(" (").
						append(parentIdColumn.getName()).append(", ").
						append(childIdColumn.getName()).append(", ").
						append(depthColumn.getName()).append(", ").
						append(Column.Name._MOD_NUM).append(") SELECT ").
						append(parentIdColumn.getName()).append(", ?, ").
						append(depthColumn.getName()).append(" + 1, ? FROM ").append(getName()).
						append(" WHERE ").append(childIdColumn.getName()).append(" = ?");
				int rows = WriteQuery.execute(session, sb.toString(), childId,
						ModificationNumber.getNext(session), parentId);
				if (rows == 0) {
					// The parent was never entered: link the pair directly.
					insertRow(session, parentId, childId, 1);
				}
			}
			DatabaseTransaction.commit(transaction);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	/** Enters class id as a root: its own row at depth 0, unless entered already. */
	void addRoot(Session session, long id) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			addRootRow(session, id);
			DatabaseTransaction.commit(transaction);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	/** Inserts the depth-0 row of id, making the table first if needed; false if it was there. */
	private boolean addRootRow(Session session, long id) throws ActiveRecordException, SQLException {
		create(session);
		if (read(session, DynamicColumn.id, parentIdColumn.getName() + " = ? AND " +
				childIdColumn.getName() + " = ?", id, id) != null) {
			return false;
		}
		insertRow(session, id, id, 0);
		return true;
	}

	private void insertRow(Session session, long parentId, long childId, long depth)
			throws ActiveRecordException, SQLException {
		insertSql(session, new Attribute(parentIdColumn, parentId), new Attribute(childIdColumn, childId),
				new Attribute(depthColumn, depth),
				new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session)));
	}
}
