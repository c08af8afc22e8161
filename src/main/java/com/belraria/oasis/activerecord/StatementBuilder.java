package com.belraria.oasis.activerecord;

/**
 * Builder of SQL statement text, with the static helpers that write the common clauses.
 */
class StatementBuilder {
	// select list of every column
	static final String all = "*";

	StringBuilder sb;

	StatementBuilder() {
		sb = new StringBuilder(256);
	}

	StatementBuilder append(String s) {
		sb.append(s);
		return this;
	}

	StatementBuilder append(char c) {
		sb.append(c);
		return this;
	}

	/**
	 * Writes ", " when addComma is true; returns true, so the next item of a list gets its comma.
	 */
	boolean addComma(boolean addComma) {
		if (addComma) {
			sb.append(", ");
		}
		return true;
	}

	/**
	 * Closes the " IN (" list just opened with no member, so the condition matches no row.
	 */
	void invalidate() {
		sb.append(')');
	}

	public String toString() {
		return sb.toString();
	}

	/**
	 * FROM text of a view under an alias; a null alias gives the bare view name.
	 */
	static String from(String viewName, String alias) {
		if (alias == null) {
			return viewName;
		}
		return viewName + " AS " + alias;
	}

	/**
	 * The rows whose _mod_num lies in (?, ?]: bound with the last known and the highest mod number.
	 */
	static void appendModNumWhere(StringBuilder sb) {
		sb.append(Column.Name._MOD_NUM).append(" > ? AND ").append(Column.Name._MOD_NUM).append(" <= ?");
	}

	static StringBuilder appendSelectFrom(StringBuilder sb, CharSequence select, CharSequence from) {
		sb.append("SELECT ").append(select).append(" FROM ").append(from);
		return sb;
	}

	/**
	 * A limit or offset of 0 is unset. SQLite needs a LIMIT before an OFFSET; -1 is no limit.
	 */
	static void appendLimit(StringBuilder sb, int offset, int limit) {
		if (limit > 0) {
			sb.append(" LIMIT ").append(limit);
		}
		else if (offset > 0) {
			sb.append(" LIMIT -1");
		}
		if (offset > 0) {
			sb.append(" OFFSET ").append(offset);
		}
	}

	static void appendSelectIdAndRecordFields(StringBuilder sb, Object[] fields) {
		appendSelectIdAndRecordFields("", sb, fields);
	}

	static void appendSelectIdAndRecordFields(String prefix, StringBuilder sb, Object[] fields) {
		sb.append(prefix).append(Column.Name.ID);
		appendSelectRecordFields(prefix, sb, fields);
	}

	/**
	 * Each field (a field name or a Column) is written as ", " + prefix + name; a Column writes its
	 * select name, so an alias selects as "title AS t".
	 */
	static void appendSelectRecordFields(String prefix, StringBuilder sb, Object[] fields) {
		if (fields == null) {
			return;
		}
		for (Object field : fields) {
			sb.append(", ").append(prefix);
			if (field instanceof Column) {
				sb.append(((Column) field).getSelectName());
			}
			else {
				sb.append(field);
			}
		}
	}

	/**
	 * index is the column list of the index, as "title" or "title, stars"; the index name is made
	 * of the table name and the column names.
	 */
	static String getCreateIndexString(String tableName, String index) {
		StringBuilder sb = new StringBuilder(128);
		sb.append("CREATE INDEX IF NOT EXISTS ").append(tableName).append('_')
				.append(index.trim().replaceAll("[^A-Za-z0-9_]+", "_")).append("_index ON ")
				.append(tableName).append(" (").append(index).append(')');
		return sb.toString();
	}
}
