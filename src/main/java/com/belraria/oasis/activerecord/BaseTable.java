/*
 * Table subclass that holds its own column list, creates its table with those columns when it does
 * not yet exist, and keeps the master table's entry for its name in step through the after-create,
 * after-drop and after-update hooks. The insert paths retry once after creating the table if the
 * failure is a missing-table error, so a first insert can proceed without a separate create call.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 Table used internally by the ActiveRecord framework; registers itself in the master table.
 Do not use directly.
 **/
class BaseTable extends Table {

	private List<Column> columns;
	
	BaseTable(String tableName) {
		super(tableName);
		addColumns();
	}
	
	Long addToMaster(Session session) throws ActiveRecordException {
		MasterTable masterTable = MasterTable.getTable();
		return masterTable.add(session, getName());
	}

	@Override
	void afterCreate(Session session) throws ActiveRecordException {
		addToMaster(session);
    }

	@Override
	void afterDrop(Session session) throws ActiveRecordException {
		MasterTable masterTable = MasterTable.getTable();
		// The id has to be looked up by name before removal; a null id means there is no master
		// entry, and nothing is removed.
		Long tableId = masterTable.getId(session, getName());
	    afterDrop(session, tableId);
    }
	
	void afterDrop(Session session, Long tableId) throws ActiveRecordException {
		if (tableId != null) {
			MasterTable.getTable().remove(session, tableId);
		}
    }

	@Override
	void afterUpdate(Session session) throws ActiveRecordException {
		MasterTable masterTable = MasterTable.getTable();
		masterTable.update(session, getName());
    }

	/**
	 * Hook for subclasses to register columns through addColumn during construction; the base
	 * version adds none.
	 */
	void addColumns() {
	}
	
    void addColumn(Column column) {
    	if (columns == null) {
    		columns = new ArrayList<Column>();
    	}
    	columns.add(column);
    }
    
	Column[] getColumns() {
    	if (columns == null) {
    		return new Column[0];
    	} else {
    		// Returns a fresh array, so changes to it never reach the stored list.
    		return columns.toArray(new Column[0]);
    	}
    }

    /**
     * Returns the live list when one exists, but before the first addColumn a new empty list that
     * is not stored, so additions to it are lost.
     */
    List<Column> getColumnList() {
    	if (columns == null) {
    		return new ArrayList<Column>();
    	} else {
    		return columns;
    	}
	}

	void setColumnList(List<Column> columns) {
		this.columns = columns;
	}
	
	void create(Session session) throws ActiveRecordException {
		try {
			createIfNotExists(session, getColumns());
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
    }
	
	void create(Database database) throws ActiveRecordException {
		Session session = database.getSession();
		try {
			// The session is released in finally even when creation fails.
			create(session);
		} finally {
			Session.release(session);
		}
    }

	@Override
	int insert(Session session, Attribute... attributes) throws ActiveRecordException {
		try {
			List<Attribute> list = Arrays.asList(attributes);
			try {
				return insert(session, list);
			} catch (SQLException e) {
				// Only a missing-table error triggers creation, and there is a single retry, so a
				// second failure propagates as ActiveRecordException.
				if (SqliteAccess.isNoSuchTableSQLException(e, this)) {
					// create and retry
					create(session);
					return insert(session, list);
				}
				throw e;
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}
	
	/**
	 * Same create-and-retry as insert, except SQLException reaches the caller unwrapped.
	 */
	int insertSql(Session session, Attribute... attributes) throws ActiveRecordException, ArrayStoreException, SQLException {
		List<Attribute> list = Arrays.asList(attributes);
		try {
			return insert(session, list);
		} catch (SQLException e) {
			if (SqliteAccess.isNoSuchTableSQLException(e, this)) {
				// create and retry
				create(session);
				return insert(session, list);
			}
			throw e;
		}
	}

}
