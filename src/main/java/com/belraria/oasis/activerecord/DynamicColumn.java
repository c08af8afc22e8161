package com.belraria.oasis.activerecord;

/**
 * A column known only by its name and Java type, with no record field behind it. The static
 * columns are the standard ones of the system and join tables.
 */
class DynamicColumn extends Column {
	static final DynamicColumn id = new DynamicColumn(Column.Name.ID, Long.class);
	static final DynamicColumn idPrimaryKey = new DynamicColumn(Column.Name.ID, Column.Type.PrimaryKey.class);
	static final DynamicColumn idPrimaryKeyAutoIncrement = new DynamicColumn(Column.Name.ID,
			Column.Type.PrimaryKeyAutoIncrement.class);
	// Static, so DynamicColumn.name means this column and not the inherited name string.
	static final DynamicColumn name = new DynamicColumn(Column.Name.NAME, String.class);
	static final DynamicColumn number = new DynamicColumn(Column.Name.NUMBER, Long.class);
	static final DynamicColumn className = new DynamicColumn(Column.Name.CLASS_NAME, String.class);
	static final DynamicColumn modificationNumber = new DynamicColumn(Column.Name._MOD_NUM, Long.class);
	static final DynamicColumn leftId = new DynamicColumn(Column.Name.LEFT_ID, Long.class);
	static final DynamicColumn rightId = new DynamicColumn(Column.Name.RIGHT_ID, Long.class);

	private final Class<?> type;

	DynamicColumn(String name, Class<?> type) {
		super(name);
		this.type = type;
	}

	@Override
	public Class<?> getType() {
		return type;
	}
}
