package com.belraria.oasis.activerecord;

/**
 * Holds the rows deleted from a tracked table, each with the modification number current when it
 * was deleted. Subclasses add the columns that identify a row; _mod_num comes last.
 */
class DeletedTable extends BaseTable {
	DeletedTable(String tableName) {
		super(tableName);
	}

	@Override
	void addColumns() {
		addColumn(DynamicColumn.modificationNumber);
		super.addColumns();
	}

	/**
	 * Deleted rows are read by modification number range, so that column is indexed.
	 */
	@Override
	void afterCreate(Session session) throws ActiveRecordException {
		super.afterCreate(session);
		createIndex(session, Column.Name._MOD_NUM);
	}
}
