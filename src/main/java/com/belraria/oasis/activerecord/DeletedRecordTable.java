package com.belraria.oasis.activerecord;

/**
 * Deleted rows of a record or system table: the id, the modification number, and the sync columns
 * the record table adds.
 */
class DeletedRecordTable extends DeletedTable {
	/**
	 * A row deleted again (after being written back with the same id) replaces its earlier entry,
	 * so the copy made by the delete trigger never fails on the key.
	 */
	static final Column deletedId = new Column(Column.Name.ID) {
		@Override
		public Class<?> getType() {
			return long.class;
		}

		@Override
		String getSqlCreateTableType() {
			return Column.Type.SQL_INTEGER_PRIMARY_KEY + " ON CONFLICT REPLACE";
		}
	};

	DeletedRecordTable(String tableName) {
		super(tableName);
	}

	@Override
	void addColumns() {
		addColumn(deletedId);
		super.addColumns();
	}
}
