/*
 * Wraps another find as a subquery, producing SELECT * FROM (nested) or SELECT <select> FROM
 * (nested). Database, type, class checks, reset and reference statement are handed to the nested
 * find.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

// A sql statement that simply nests the given statement, selecting the given columns or all of them
final class SqlFindNest<T extends ActiveRow> extends SqlFindStatement.Full<T>
		implements SqlFind<T>, AbstractStatement.SqlDatabase, AbstractStatement.SqlRow {
	
	final SqlFindStatement.Full<T> nested;
	String select;
	
	SqlFindNest(SqlFind<T> nested) {
		// The nested find must be a SqlFindStatement.Full; the cast throws otherwise.
		this.nested = (SqlFindStatement.Full<T>) nested;
		sqlStatement = new SqlStatement.SelectFromWhere();
	}
	
	SqlFindNest(SqlFind<T> nested, String select) {
		this(nested);
		this.select = select;
	}
	
	public Database getDatabase() {
		return nested.getDatabase();
	}

	public Database checkDatabase() {
		return nested.checkDatabase();
	}
	
	public SqlFind<ActiveRecordSlice> slices(Object... slices) {
		throw new UnsupportedOperationException();
	}

	public Class<T> getType() {
		return nested.getType();
	}
	
	@Override
	public void resetQuery() {
		// Keeps no cached text of its own, so resetting the nested find is enough.
		nested.resetQuery();
	}

	@Override
	StatementBuilder appendStatementAsFrom(StatementBuilder sb) throws ActiveRecordException {
		sb.append('(');
		appendStatement(sb);
		sb.append(')');
		return sb;
	}

	@Override
	StatementBuilder appendBaseStatement(StatementBuilder sb) throws ActiveRecordException {
		if (select == null) {
			sb.append("SELECT * FROM (");
		}
		else {
			// With select = 'count(*)' the text is SELECT count(*) FROM (...).
			sb.append("SELECT ").append(select).append(" FROM (");
		}
		nested.appendStatement(sb);
		sb.append(")");
		return sb;
	}

	public Object[] getParams() {
		// Nested parameters come first because the nested text is placed ahead of anything this
		// statement adds.
		return Util.mergeParams(nested.getParams(), sqlStatement.params);
	}

	public ActiveClassRef<ActiveRecordBase> getClassRef() {
		return ((AbstractStatement.SqlRow) nested).getClassRef();
	}

	@Override
	void appendClasses(List<ClassRefBase> list) {
		nested.appendClasses(list);
	}

	public void checkClass(StatementBuilder sb) throws ActiveRecordException {
		((AbstractStatement.SqlRow) nested).checkClass(sb);
	}

	public String getAlias() {
		return null;
	}

	@Override
	SqlFind<T> getReferenceStatement() {
		return nested.getReferenceStatement();
	}

}
