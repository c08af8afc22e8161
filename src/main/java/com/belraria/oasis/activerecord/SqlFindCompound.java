/*
 * Joins two finds with a compound operator such as UNION, UNION ALL or INTERSECT into one SQL
 * text. Database, type, class refs and reference statement come from the left find.
 * appendBaseStatement builds the text under findStatementLock and caches it until resetQuery. A
 * side that raises NO_DATA_ERR is dropped where the operator allows it. getParams reads the flags
 * that building sets, so parameters should be taken after the statement is built.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

final class SqlFindCompound<T extends ActiveRow> extends SqlFindStatement.Full<T>
		implements SqlFind<T>, AbstractStatement.SqlDatabase, AbstractStatement.SqlRow {
	final SqlFind<? extends T> sqlLeft;
	final SqlFind<? extends T> sqlRight;

	String findStatement;
	Object findStatementLock = new Object();
	// whether each side is in findStatement; a side dropped from it gives no parameters
	boolean hasDataLeft = true;
	boolean hasDataRight = true;

	final String compoundOp;

	/***************************************
	 * Begin Public API
	 ***************************************/

	public SqlFind<T> where(String where, Object... params) {
		// A compound query takes no WHERE or GROUP BY of its own; both throw.
		throw new UnsupportedOperationException(
				"WHERE not supported on compound query '" + compoundOp + "'");
	}

	public SqlFind<T> groupBy(String groupBy) {
		throw new UnsupportedOperationException(
				"GROUP BY not supported on compound query '" + compoundOp + "'");
	}

	/***************************************
	 * End Public API
	 ***************************************/

	SqlFindCompound(SqlFind<? extends T> sqlLeft,
			SqlFind<? extends T> sqlRight, String compoundOp) {
		this.sqlLeft = sqlLeft;
		this.sqlRight = sqlRight;
		this.compoundOp = compoundOp;
		// Only the left side may itself be compound, so chains nest leftward: (a UNION b) UNION c
		// is allowed, but a UNION (b UNION c) throws.
		if (sqlRight instanceof SqlFindCompound) {
			throw new UnsupportedOperationException(
					"Compound query '"
						+ ((SqlFindCompound<?>) sqlRight).compoundOp
						+ "' cannot be specified on the right of compound query '" + compoundOp + "'");
		}
		sqlStatement = new SqlStatement.SelectFromWhere();
	}

	@Override
	public Database getDatabase() {
		// Each side must be a SqlFindStatement.Full; the casts here and below fail otherwise.
		return ((SqlFindStatement) sqlLeft).getDatabase();
	}

	@Override
	public Database checkDatabase() {
		return ((SqlFindStatement) sqlLeft).checkDatabase();
	}

	public SqlFind<ActiveRecordSlice> slices(Object... slices) {
		throw new UnsupportedOperationException();
	}

	public Class<T> getType() {
		return ((SqlFindStatement.Full) sqlLeft).getType();
	}

	@Override
	public void resetQuery() {
		synchronized(findStatementLock) {
			findStatement = null;
		}
	}

	@Override
	StatementBuilder appendStatementAsFrom(StatementBuilder sb) throws ActiveRecordException {
		// Parenthesised so the compound can stand as a subquery in a FROM clause.
		sb.append('(');
		appendStatement(sb);
		sb.append(')');
		return sb;
	}

	@Override
	StatementBuilder appendBaseStatement(StatementBuilder sb) throws ActiveRecordException {
		synchronized(findStatementLock) {
			if (findStatement == null) {
				SqlBuilder sqlBuilder = null;
				SqlBuilder leftSqlBuilder = new SqlBuilder(((SqlBuilder) sb).session);
				SqlBuilder rightSqlBuilder = new SqlBuilder(((SqlBuilder) sb).session);
				// Both flags are reset on each rebuild, so a side that had no data before is tried
				// again.
				hasDataLeft = true;
				hasDataRight = true;
				try {
					((SqlFindStatement) sqlLeft).appendStatement(leftSqlBuilder);
				}
				catch (ActiveRecordException e) {
					// The left side may be dropped only for UNION or UNION ALL, where its empty
					// result adds nothing; any other operator or error code is rethrown.
					if (e.getErrorCode() == ActiveRecordException.NO_DATA_ERR) {
						if (compoundOp.equals("UNION") || compoundOp.equals("UNION ALL")) {
							hasDataLeft = false;
						}
						else {
							throw e;
						}
					}
					else {
						throw e;
					}
				}
				try {
					((SqlFindStatement) sqlRight).appendStatement(rightSqlBuilder);
				}
				catch (ActiveRecordException e) {
					if (e.getErrorCode() == ActiveRecordException.NO_DATA_ERR) {
						// The right side is dropped when the left has data and the operator is not
						// INTERSECT. If the left was already dropped, NO_DATA_ERR propagates, so
						// two empty sides always throw.
						if (hasDataLeft && !compoundOp.equals("INTERSECT")) {
							hasDataRight = false;
						}
						else {
							throw e;
						}
					}
					else {
						throw e;
					}
				}
				// With both sides present the text is left + ' UNION ' + right; with the left
				// dropped it is the right text alone.
				if (hasDataLeft) {
					sqlBuilder = leftSqlBuilder;
					if (hasDataRight) {
						sqlBuilder.append(' ').append(compoundOp).append(' ');
						sqlBuilder.sb.append(rightSqlBuilder);
					}								
				}
				else {
					sqlBuilder = rightSqlBuilder;
				}
				findStatement = sqlBuilder.toString();
			}
			sb.append(findStatement);
		}
		return sb;
	}

	public Object[] getParams() {
		// Parameters are merged as left, right, then this statement's own; a dropped side has none.
		return Util.mergeParams(hasDataLeft ? sqlLeft.getParams() : null,
				hasDataRight ? sqlRight.getParams() : null, sqlStatement.params);
	}

	public String getAlias() {
		return null;
	}

	public String getRightAlias() {
		return null;
	}

	public ActiveClassRef<ActiveRecordBase> getClassRef() {
		return ((AbstractStatement.SqlRow) sqlLeft).getClassRef();
	}

	public ActiveClassRef<ActiveRecordBase> getRightClassRef() {
		return ((AbstractStatement.SqlRow) sqlRight).getClassRef();
	}

	public void checkClass(StatementBuilder sb) throws ActiveRecordException {
		// Applies the same dropping rules as appendBaseStatement but with a local flag, so
		// checking never changes which sides getParams includes.
		boolean hasDataLeft = true;
		try {
			((AbstractStatement.SqlRow) sqlLeft).checkClass(sb);
		}
		catch (ActiveRecordException e) {
			if (e.getErrorCode() == ActiveRecordException.NO_DATA_ERR) {
				if (compoundOp.equals("UNION") || compoundOp.equals("UNION ALL")) {
					hasDataLeft = false;
				}
				else {
					throw e;
				}
			}
			else {
				throw e;
			}
		}
		try {
			((AbstractStatement.SqlRow) sqlRight).checkClass(sb);
		}
		catch (ActiveRecordException e) {
			if (e.getErrorCode() == ActiveRecordException.NO_DATA_ERR) {
				if (!hasDataLeft || compoundOp.equals("INTERSECT")) {
					throw e;
				}
			}
			else {
				throw e;
			}
		}
	}

	@Override
	SqlFind<T> getReferenceStatement() {
		return ((SqlFindStatement.Full<T>) sqlLeft).getReferenceStatement();
	}
	
	@Override
	void appendClasses(List<ClassRefBase> list) {
		((SqlFindStatement.Full<? extends T>) sqlLeft).appendClasses(list);
		((SqlFindStatement.Full<? extends T>) sqlRight).appendClasses(list);
	}

}
