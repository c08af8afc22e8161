package com.belraria.oasis.activerecord;

/**
 * Deleted rows of a join table: the two linked ids and the modification number.
 */
class DeletedJoinTable extends DeletedTable {
	DeletedJoinTable(String tableName) {
		super(tableName);
	}

	@Override
	void addColumns() {
		addColumn(DynamicColumn.leftId);
		addColumn(DynamicColumn.rightId);
		super.addColumns();
	}
}
