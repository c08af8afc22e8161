package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Two things: the options of a collection's findAll/countAll/findFirst/updateAll (a where clause
 * with its parameters, and for updateAll a set expression), and the static starters of the SQL
 * finds run by ActiveRecord.find/findFirst/count: all, nest, clone, join and compound.
 */
public class Sql extends SqlStatement {
	// SET expression of updateAll, with its parameters
	String updates;
	Object[] updateParams;
	// WHERE clause of the options, with its parameters
	String where;
	Object[] params;
	// statements given already compiled (a CompiledSql), run as they are by AbstractCollection.execute
	boolean compiled;
	String compiledFindStatement;
	String findStatement;
	String countStatement;
	Object[] countParams;
	// fields read into ActiveRecordSlice rows; null reads full records
	Object[] slice;
	boolean rsConstructor;
	// the record class searched
	Class<?> cl;

	public Sql() {
	}

	public static Sql empty() {
		return new Sql();
	}

	/**
	 * Restricts the rows to the where clause, its ? bound to params in order.
	 */
	public Sql where(String where, Object... params) {
		this.where = where;
		this.params = params;
		return this;
	}

	/**
	 * The SET expression of updateAll, as "stars = stars + ?", its ? bound to params in order.
	 */
	public Sql setUpdate(String set, Object... params) {
		this.updates = set;
		this.updateParams = params;
		return this;
	}

	public static <T extends ActiveRecordBase> SqlFind<T> all(Class<T> arClass) throws ActiveRecordException {
		return all(ActiveClassRef.create(arClass));
	}

	public static <T extends ActiveRecordBase> SqlFind<T> all(ClassRef<T> classRef) throws ActiveRecordException {
		return new AbstractStatement.SqlRecord<T>((ActiveClassRef<T>) classRef, null);
	}

	/**
	 * A copy that can be changed without changing sqlFind, even when sqlFind is frozen.
	 */
	public static <T extends ActiveRow> SqlFind<T> clone(SqlFind<T> sqlFind) {
		SqlFindStatement.Full<T> copy = (SqlFindStatement.Full<T>) ((SqlFindStatement.Full<T>) sqlFind).clone();
		copy.frozen = false;
		return copy;
	}

	/**
	 * "SELECT * FROM (sqlFind)", to be restricted further with where, orderBy, limit.
	 */
	public static <T extends ActiveRow> SqlFind<T> nest(SqlFind<T> sqlFind) {
		return new SqlFindNest<T>(sqlFind);
	}

	/**
	 * Rows of outer joined to the rows of inner that an association between their classes links;
	 * conditions name the tables J1, J2, ... in join order. Slices joined to slices give slices
	 * of the fields of both. A join can be the outer of another join. Outer and inner are frozen.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ActiveRow> SqlFind<T> join(SqlFind<T> outer, SqlFind<? extends ActiveRow> inner) {
		SqlFind<T> join;
		if ((outer instanceof AbstractStatement.SqlSlice || outer instanceof AbstractStatement.SqlJoinSlice)
				&& inner instanceof AbstractStatement.SqlSlice) {
			join = (SqlFind<T>) new AbstractStatement.SqlJoinSlice((SqlFind<ActiveRecordSlice>) outer, null,
					(SqlFind<ActiveRecordSlice>) inner);
		}
		else {
			join = new AbstractStatement.AbstractJoin<T>(outer, null, inner);
		}
		freeze(outer);
		freeze(inner);
		return join;
	}

	/**
	 * left compoundOp right, compoundOp being UNION, UNION ALL, INTERSECT or EXCEPT. Left may itself
	 * be compound, right may not. Left and right are frozen.
	 */
	public static <T extends ActiveRow> SqlFind<T> compound(SqlFind<? extends T> left, SqlFind<? extends T> right, String compoundOp) {
		String op = compoundOp == null ? "" : compoundOp.trim().toUpperCase().replaceAll("\\s+", " ");
		if (!op.equals("UNION") && !op.equals("UNION ALL") && !op.equals("INTERSECT") && !op.equals("EXCEPT")) {
			throw new IllegalArgumentException("Unknown compound operator '" + compoundOp + "'");
		}
		SqlFind<T> compound = new SqlFindCompound<T>(left, right, op);
		freeze(left);
		freeze(right);
		return compound;
	}

	static void freeze(SqlFind<?> sqlFind) {
		((SqlFindStatement) sqlFind).frozen = true;
		if (sqlFind instanceof AbstractStatement.SqlSlice) {
			// the slice shares its statement with its record
			((AbstractStatement.SqlSlice) sqlFind).allRecord.frozen = true;
		}
	}

	Sql setClass(Class<? extends ActiveRecordBase> arClass) {
		cl = arClass;
		return this;
	}

	@SuppressWarnings("unchecked")
	Class<? extends ActiveRecordBase> getFromClass() {
		return (Class<? extends ActiveRecordBase>) cl;
	}

	String appendOffsetLimit(String statement, int offset, int limit) {
		StringBuilder sb = new StringBuilder(statement);
		StatementBuilder.appendLimit(sb, offset, limit);
		return sb.toString();
	}

	/**
	 * The parameters of the statement of getExecuteAllStatement in placeholder order: for updateAll
	 * the set ones first; then the where ones; then the paging. A find reads its first
	 * offset + limit rows and skips offset of them; an update pages in SQL.
	 */
	Object[] getParams(int mode, int limit, int offset) {
		if (mode == UPDATE) {
			Object[] all = Util.mergeParams(updateParams, params);
			if (offset + limit > 0) {
				all = Util.mergeParams(all, new Object[] { limit > 0 ? limit : -1, offset });
			}
			return all;
		}
		if ((mode & FIND) != 0 && limit > 0) {
			return Util.mergeParams(params, new Object[] { offset + limit });
		}
		return params;
	}

	/**
	 * The statement of Session.getExecuteAllStatement; null when the class has no table yet.
	 */
	String getExecuteAllStatement(Session session, int mode, Class<?> arClass, int offset, int limit) throws ActiveRecordException {
		Class<? extends ActiveRecordBase> mainClass = getMainClass(arClass);
		if (mainClass == null) {
			throw new ActiveRecordException("No record class to search for " + arClass);
		}
		if (arClass == ActiveRecordSlice.class && slice == null) {
			slice = new Object[0];
		}
		if (!DatabaseClassInfo.exists(session, mainClass)) {
			return null;
		}
		ClassInfo classInfo = ClassInfo.getClassInfo(mainClass);
		StringBuilder sb = new StringBuilder(256);
		if (mode == UPDATE) {
			sb.append("UPDATE ").append(classInfo.getTableName()).append(" SET ").append(Column.Name._MOD_NUM)
					.append(" = ?, ").append(updates).append(" WHERE ").append(Column.Name.ID).append(" IN (");
			StatementBuilder.appendSelectFrom(sb, Column.Name.ID, classInfo.getViewName());
			appendWhere(sb);
			if (offset + limit > 0) {
				sb.append(" LIMIT ? OFFSET ?");
			}
			sb.append(')');
			return sb.toString();
		}
		if (mode == COUNT) {
			StatementBuilder.appendSelectFrom(sb, "COUNT(*)", classInfo.getViewName());
			appendWhere(sb);
			return sb.toString();
		}
		if (mode == FIND_IDS) {
			StatementBuilder.appendSelectFrom(sb, Column.Name.ID, classInfo.getViewName());
		}
		else if (slice != null) {
			sb.append("SELECT ");
			StatementBuilder.appendSelectIdAndRecordFields(sb, slice);
			sb.append(" FROM ").append(classInfo.getViewName());
		}
		else {
			StatementBuilder.appendSelectFrom(sb, StatementBuilder.all, classInfo.getViewName());
		}
		appendWhere(sb);
		if (limit > 0) {
			sb.append(" LIMIT ?");
		}
		return sb.toString();
	}

	void appendWhere(StringBuilder sb) {
		if (where != null) {
			sb.append(" WHERE ").append(where);
		}
	}

	/**
	 * The record class: the from class, else arClass when it is a record class.
	 */
	@SuppressWarnings("unchecked")
	Class<? extends ActiveRecordBase> getMainClass(Class<?> arClass) {
		if (cl != null && ActiveRecordBase.class.isAssignableFrom(cl)) {
			return (Class<? extends ActiveRecordBase>) cl;
		}
		if (arClass != null && ActiveRecordBase.class.isAssignableFrom(arClass)) {
			return (Class<? extends ActiveRecordBase>) arClass;
		}
		return null;
	}

	/*
	 * Running finds (ActiveRecord.find/findFirst/count/delete/update)
	 */

	/**
	 * Options to read the rows of sqlFind: its read class, and slices when it gives slices.
	 */
	static Sql forFind(SqlFind<?> sqlFind) {
		Sql opt = new Sql();
		opt.cl = readClass(sqlFind);
		if (sqlFind.getType() == ActiveRecordSlice.class) {
			opt.slice = new Object[0];
		}
		return opt;
	}

	/**
	 * The class rows of sqlFind are read as: the class both sides of a compound share, the read
	 * class of a nest's find, else the first class (a join's outer).
	 */
	static Class<?> readClass(SqlFind<?> sqlFind) {
		if (sqlFind instanceof SqlFindCompound) {
			Class<?> left = readClass(((SqlFindCompound<?>) sqlFind).sqlLeft);
			Class<?> right = readClass(((SqlFindCompound<?>) sqlFind).sqlRight);
			while (left != null && !left.isAssignableFrom(right)) {
				left = left.getSuperclass();
			}
			return left;
		}
		if (sqlFind instanceof SqlFindNest) {
			return readClass(((SqlFindNest<?>) sqlFind).nested);
		}
		List<ClassRefBase> classes = ((SqlFindStatement.Full<?>) sqlFind).getClassList();
		return classes.isEmpty() ? null : classes.get(0).getType();
	}

	/**
	 * At most max rows of sqlFind; none when a class of it has no table yet (error code 11).
	 */
	@SuppressWarnings("unchecked")
	static <T extends ActiveRow> List<T> find(Session session, SqlFind<T> sqlFind, int max) throws ActiveRecordException {
		List<T> list = new ArrayList<T>();
		SqlFindStatement find = (SqlFindStatement) sqlFind;
		String statement;
		try {
			statement = find.getFindStatement(session);
		}
		catch (ActiveRecordException e) {
			if (e.getErrorCode() == ActiveRecordException.NO_DATA_ERR) {
				return list;
			}
			throw e;
		}
		Sql opt = forFind(sqlFind);
		ReadQuery query = new ReadQuery();
		try {
			query.execute(session, statement, find.getParams());
			if (opt.slice == null) {
				readObjects(session, query, opt, 0, max, (List<ActiveRecordBase>) list);
			}
			else {
				readSlices(session, query, opt, 0, max, (List<ActiveRecordSlice>) list);
			}
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + " - query executed: " + statement, e);
		}
		finally {
			Query.closeQuery(query);
		}
		if (opt.slice == null) {
			for (T record : list) {
				((ActiveRecordBase) record).afterLoad();
			}
		}
		return list;
	}

	/**
	 * Number of rows of sqlFind; 0 when a class of it has no table yet (error code 11).
	 */
	static int count(Session session, SqlFind<?> sqlFind) throws ActiveRecordException {
		SqlFindStatement find = (SqlFindStatement) sqlFind;
		String statement;
		try {
			statement = find.getCountStatement(session);
		}
		catch (ActiveRecordException e) {
			if (e.getErrorCode() == ActiveRecordException.NO_DATA_ERR) {
				return 0;
			}
			throw e;
		}
		return (int) queryGetLong(session, statement, find.getParams());
	}

	static long queryGetLong(Session session, String statement, Object[] params) throws ActiveRecordException {
		try {
			Long value = ReadQuery.getFirstLong(session, statement, params);
			return value == null ? 0 : value;
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + " - query executed: " + statement, e);
		}
	}

	/**
	 * "id IN (SELECT id FROM (find))" text of sqlFind, or null when a class of it has no table yet.
	 */
	static String getIdsOfFind(Session session, SqlFind<?> sqlFind) throws ActiveRecordException {
		try {
			StringBuilder sb = new StringBuilder(256);
			sb.append(Column.Name.ID).append(" IN (SELECT ").append(Column.Name.ID).append(" FROM (")
					.append(((SqlFindStatement) sqlFind).getFindStatement(session)).append("))");
			return sb.toString();
		}
		catch (ActiveRecordException e) {
			if (e.getErrorCode() == ActiveRecordException.NO_DATA_ERR) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Deletes the rows of sqlFind, each told to the observers as deleted.
	 */
	static <T extends ActiveRecordBase> void delete(Session session, SqlFind<T> sqlFind) throws ActiveRecordException {
		String ids = getIdsOfFind(session, sqlFind);
		if (ids == null) {
			return;
		}
		Object[] params = ((SqlFindStatement) sqlFind).getParams();
		String table = ClassInfo.getClassInfo(sqlFind.getType()).getTableName();
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			addEvents(session, Event.Type.DELETED, sqlFind.getType(), "SELECT id FROM " + table + " WHERE " + ids, params);
			WriteQuery.execute(session, "DELETE FROM " + table + " WHERE " + ids, params);
			DatabaseTransaction.commit(transaction);
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		finally {
			DatabaseTransaction.end(transaction);
		}
	}

	/**
	 * Sets the rows of sqlFind with set (its ? bound to params), returning their count.
	 */
	static <T extends ActiveRecordBase> int update(Session session, SqlFind<T> sqlFind, String set, Object... params) throws ActiveRecordException {
		String ids = getIdsOfFind(session, sqlFind);
		if (ids == null) {
			return 0;
		}
		StringBuilder sb = new StringBuilder(256);
		sb.append("UPDATE ").append(ClassInfo.getClassInfo(sqlFind.getType()).getTableName()).append(" SET ")
				.append(Column.Name._MOD_NUM).append(" = ?, ").append(set).append(" WHERE ").append(ids);
		return executeUpdate(session, sqlFind.getType(), sb.toString(),
				Util.mergeParams(params, ((SqlFindStatement) sqlFind).getParams()));
	}

	/**
	 * Runs an "UPDATE table SET _mod_num = ?, ..." statement of the rows of arClass, the next
	 * modification number bound first; the rows changed are told to the observers.
	 */
	static int executeUpdate(Session session, Class<? extends ActiveRecordBase> arClass, String statement, Object[] params) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			long modNum = ModificationNumber.getNext(session);
			int count = WriteQuery.execute(session, statement, Util.mergeParams(new Object[] { modNum }, params));
			addEvents(session, Event.Type.CHANGED, arClass, "SELECT id FROM " + ClassInfo.getClassInfo(arClass).getTableName()
					+ " WHERE " + Column.Name._MOD_NUM + " = ?", new Object[] { modNum });
			DatabaseTransaction.commit(transaction);
			return count;
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + " - query executed: " + statement, e);
		}
		finally {
			DatabaseTransaction.end(transaction);
		}
	}

	/**
	 * An event of the given type for each id the query returns, each of the class of its row.
	 */
	static void addEvents(Session session, Event.Type type, Class<? extends ActiveRecordBase> arClass, String idQuery, Object[] params) throws ActiveRecordException, SQLException {
		List<Long> ids = new ArrayList<Long>();
		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, idQuery, params);
			while (query.next()) {
				ids.add(rs.getLong(1));
			}
		}
		finally {
			Query.closeQuery(query);
		}
		for (long id : ids) {
			Class<? extends ActiveRecordBase> rowClass = DatabaseClassInfo.getOrReadClassById(session, arClass, Util.getClassId(id));
			session.getTransaction().addEvent(new Event(session.getDatabase(), type, rowClass == null ? arClass : rowClass, id, null, null, 0));
		}
	}

	/*
	 * Reading rows
	 */

	/**
	 * Skips offset rows, then reads at most max records, each of the class its _class_id names
	 * (ActiveRecordBase.read).
	 */
	@SuppressWarnings("unchecked")
	static <V extends ActiveRow> int readObjects(Session session, ReadQuery query, Sql sql, int offset, int max, List<V> list) throws ActiveRecordException, SQLException {
		ResultSet rs = query.getResultSet();
		int size = 0;
		while (size < max && query.next()) {
			if (offset > 0) {
				offset--;
				continue;
			}
			list.add((V) ActiveRecordBase.read(session, sql.getFromClass(), rs));
			size++;
		}
		return size;
	}

	/**
	 * Skips offset rows, then reads at most max slices: the id column, and every other column as a
	 * property of its name.
	 */
	@SuppressWarnings("unchecked")
	static <V extends ActiveRow> int readSlices(Session session, ReadQuery query, Sql sql, int offset, int max, List<V> list) throws ActiveRecordException, SQLException {
		ResultSet rs = query.getResultSet();
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		Class<? extends ActiveRecordBase> baseClass = sql.getFromClass();
		ActiveClassRef<ActiveRecordBase> classRef = null;
		Column.Map columnsMap = null;
		if (baseClass != null) {
			classRef = (ActiveClassRef<ActiveRecordBase>) (ActiveClassRef<?>) ActiveClassRef.create(session.getDatabase(), baseClass);
			columnsMap = ClassInfo.getClassInfo(baseClass).getColumnsMap();
		}
		String[] names = new String[columnCount + 1];
		Column[] columns = new Column[columnCount + 1];
		for (int i = 1; i <= columnCount; i++) {
			names[i] = metaData.getColumnLabel(i);
			if (columnsMap != null && !Column.Name.ID.equals(names[i])) {
				columns[i] = columnsMap.get(names[i]);
			}
		}
		int size = 0;
		while (size < max && query.next()) {
			if (offset > 0) {
				offset--;
				continue;
			}
			ActiveRecordSlice row = new ActiveRecordSlice(classRef);
			for (int i = 1; i <= columnCount; i++) {
				if (Column.Name.ID.equals(names[i]) && row.id == 0) {
					row.id = rs.getLong(i);
				}
				else if (columns[i] != null) {
					row.properties.put(names[i], columns[i].getValueFromResultSet(rs, i));
				}
				else {
					row.properties.put(names[i], rs.getObject(i));
				}
			}
			list.add((V) row);
			size++;
		}
		return size;
	}
}
