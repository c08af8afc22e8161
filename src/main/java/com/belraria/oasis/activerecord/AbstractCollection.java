/*
 * Base for collections of one record class, holding that class through classRef and getting
 * sessions from the subclass's getDatabase. Most count, find and update overloads fill in defaults
 * (empty Sql, offset 0, limit 0, the collection type) and reach executeAll, which takes a session,
 * runs the work and releases it in a finally block; the no-argument countAll, findAll and
 * findFirst go through sqlAll instead. The static executeAll sets the statement's class, and
 * execute picks a precompiled or session-built statement, runs it as a count, update or read,
 * turns rows into records or slices and can log timings.
 */
package com.belraria.oasis.activerecord;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Provides operations for members of an association.
 */
abstract class AbstractCollection <T extends ActiveRecordBase> implements Collection<T> {
	/**
	 * Reference to the collection's record class; getType, getClassInfo, build and sqlAll all read
	 * it.
	 */
	ActiveClassRef<T> classRef;

	
	public AbstractCollection(ActiveClassRef<T> classRef) {
		this.classRef = classRef;
	}


    public int countAll() throws ActiveRecordException {
		return ActiveRecord.count(sqlAll());
	}

    public int countAll(Class<? extends ActiveRow> arClass) throws ActiveRecordException {
		return this.countAll(arClass, Sql.empty(), 0, 0);
	}

    public int countAll(Sql options) throws ActiveRecordException {
		return this.countAll(options, 0, 0);
	}

    public int countAll(Sql options, int offset, int limit) throws ActiveRecordException {
		return countAll(this.getType(), options, offset, limit);
	}

    public int countAll(Class<? extends ActiveRow> arClass, Sql options, int offset, int limit) throws ActiveRecordException {
		// The cast relies on execute answering COUNT mode with an int, including its early zero
		// returns.
		return (Integer) executeAll(SqlStatement.COUNT, arClass, options, offset, limit);
	}

    public List<T> findAll() throws ActiveRecordException {
		return ActiveRecord.find(sqlAll());
	}

    public List<T> findAll(int offset, int limit) throws ActiveRecordException {
		return findAll(this.getType(), Sql.empty(), offset, limit);
	}

    public <V extends ActiveRow> List<V> findAll(Class<V> arClass) throws ActiveRecordException {
		return findAll(arClass, Sql.empty(), 0, 0);
	}

    public List<T> findAll(Sql options) throws ActiveRecordException {
		return findAll(this.getType(), options, 0, 0);
	}

    public List<T> findAll(Sql options, int offset, int limit) throws ActiveRecordException {
		return findAll(this.getType(), options, offset, limit);
	}

    public <V extends ActiveRow> List<V> findAll(Class<V> arClass, Sql options, int offset, int limit) throws ActiveRecordException {
		return (List<V>) executeAll(SqlStatement.FIND, arClass, options, offset, limit);
	}

    public T findFirst() throws ActiveRecordException {
		return ActiveRecord.findFirst(sqlAll());
	}

    public <V extends ActiveRow> V findFirst(Class<V> arClass) throws ActiveRecordException {
		return findFirst(arClass, Sql.empty(), 0);
	}

    public T findFirst(Sql options) throws ActiveRecordException {
		return findFirst(this.getType(), options, 0);
	}

    public <V extends ActiveRow> V findFirst(Class<V> arClass, Sql options) throws ActiveRecordException {
		return findFirst(arClass, options, 0);
	}
	
    public T findFirst(Sql options, int offset) throws ActiveRecordException {
		return findFirst(this.getType(), options, offset);
	}

    public <V extends ActiveRow> V findFirst(Class<V> arClass, Sql options, int offset) throws ActiveRecordException {
		// Reuses findAll with a limit of 1 and hands the list to ActiveRecord.getFirst, so offset
		// counts skipped matches: offset 2 returns the third match.
		return ActiveRecord.getFirst(findAll(arClass, options, offset, 1));
	}
	
	// batch update of the matching rows
    public int updateAll(Sql options) throws ActiveRecordException {
		// The options must carry a setUpdate expression, or execute throws before any SQL is
		// built.
		return this.updateAll(options, 0, 0);
	}
    public int updateAll(Sql options, int offset, int limit) throws ActiveRecordException {
		return this.updateAll(this.getType(), options, offset, limit);
	}
	
    public int updateAll(Class<? extends ActiveRecordBase> arClass, Sql options, int offset, int limit) throws ActiveRecordException {
		return (Integer) executeAll(SqlStatement.UPDATE, arClass, options, offset, limit);
	}

	@SuppressWarnings("unchecked")
	<V extends ActiveRow> Object executeAll(int mode, Class<V> arClass, SqlStatement sql, int offset, int limit) throws ActiveRecordException {
		// Each call takes its own session and releases it in the finally block, even when the
		// query throws.
		Session session = getSession();

		try {
			return executeAll(session, mode, arClass, sql, offset, limit);
		} finally {
			Session.release(session);
		}
	}

	<V extends ActiveRow> Object executeAllFailed(int mode, Class<V> arClass) {
		// Logs a hint and returns an empty result that fits the mode instead of querying.
		ActiveRecordException.fineAndFinerStack("Don't call count/find/update on an association when the parent is not saved yet. Use get(All)/getCount instead");

		// Mode is tested as a bit set: any mode with the FIND bit gets an empty list, the rest get
		// 0.
		if ((mode & SqlStatement.FIND) != 0) {	// find modes
			return new ArrayList<V>();
		}

		return 0;
	}

	@SuppressWarnings("unchecked")
	<V extends ActiveRow> Object executeAll(Session session, int mode, Class<V> arClass, SqlStatement sql, int offset, int limit) throws ActiveRecordException {
		// With no options, a fresh Sql bound to arClass is built and the static executeAll is
		// called directly.
		if (sql == null) {
			SqlStatement statement = new Sql().setClass((Class) arClass);
			return ActiveRecordCollection.executeAll(session, mode, arClass, getType(), statement, offset, limit);
		}

		// Passes the collection type as the main class, which the static executeAll uses only for
		// slice results.
		return executeAll(session, mode, arClass, getType(), sql, offset, limit);
	}

	/**
	 * Picks the record class a query is about: the Sql's from class only when the result type is
	 * ActiveRecordSlice and a from class is set, otherwise the result type itself. Example: slices
	 * with from class Foo give Foo; a record type Bar gives Bar whatever the Sql holds.
	 */
	static Class<? extends ActiveRecordBase> getMainArClass(Class<? extends ActiveRow> activeRowType, Sql sql) {
		if (sql == null) {
			return (Class<? extends ActiveRecordBase>) activeRowType;
		}

		if (sql.getFromClass() == null) {
			return (Class<? extends ActiveRecordBase>) activeRowType;
		}

		// OK, we've got a fromClass in there
		// It matters for ActiveRecordSlice results.
		if (activeRowType != ActiveRecordSlice.class) {
			return (Class<? extends ActiveRecordBase>) activeRowType;
		}
		return sql.getFromClass();
	}


	static <V extends ActiveRow> Object executeAll(Session session, int mode, Class<V> returnArClass, Class<? extends ActiveRecordBase> mainArClass, SqlStatement sql, int offset, int limit) throws ActiveRecordException {
		// Assumes sql is a Sql instance; a from class already set on it is left untouched.
		Sql opt = (Sql) sql;
		if (opt.getFromClass() == null) {

			// Slice results take mainArClass as the queried class; other result types query their
			// own class.
			if (returnArClass != ActiveRecordSlice.class) {
				opt.setClass((Class) returnArClass);
			} else if (mainArClass != null) {
				opt.setClass(mainArClass);
			}
		}

		return execute(session, mode, returnArClass, sql, offset, limit);
	}


	@SuppressWarnings("unchecked")
	static <V extends ActiveRow> Object execute(Session session, int mode, Class<V> arClass, SqlStatement sql, int offset, int limit) throws ActiveRecordException {
		Sql opt = (Sql) sql;

		Class<V> cl = arClass;
		boolean compiled = false;
		boolean compiledSql = false;
		// Timings for the performance log: time is the start, prepTime covers choosing the
		// statement, sqlTime the database call and instTime building objects.
		long time = System.currentTimeMillis(), sqlTime = 0, instTime = 0, prepTime = 0;
		int size = 0;

		List<V> list = new ArrayList<V>();

		String statement = null;

		// Only UPDATE may carry update expressions, and UPDATE must carry them; both checks run
		// before any statement is chosen.
		if (mode != SqlStatement.UPDATE) {
			if (opt.updates != null) {
				throw new ActiveRecordException("Sql options must not include a setUpdate expression");
			}
		} else {
			if (opt.updates == null) {
				throw new ActiveRecordException("updateAll's options must include a setUpdate expression");
			}
		}

		// A CompiledSql uses its stored compiledFindStatement; if its from class has no database
		// entry, no query runs and an empty list is returned.
		if (opt.compiled && opt instanceof CompiledSql) {
			statement = opt.compiledFindStatement;
			compiledSql = true;

			if (!DatabaseClassInfo.exists(session, opt.getFromClass())) {
				return list;
			}
		} else if (opt.compiled && (mode == SqlStatement.FIND || mode == SqlStatement.FIND_SQL)) { // precompiled find statement
			statement = opt.findStatement;
			compiled = true;

			if (!DatabaseClassInfo.exists(session, opt.getFromClass())) {
				return list;
			}
		} else if (opt.compiled && mode == SqlStatement.COUNT) { // precompiled count statement
			statement = opt.countStatement;

			if (!DatabaseClassInfo.exists(session, opt.getFromClass())) {
				return 0;
			}

			// The stored count statement has no paging; offset and limit are applied to the count
			// it returns.
			compiled = true;
		} else {
			// Non-compiled options get a statement built by the session from mode, class, options
			// and paging.
			statement = session.getExecuteAllStatement(mode, cl, opt, offset, limit);
		}
		// Parameters are fetched on every path before the null check; getParams takes limit before
		// offset.
		Object[] params = opt.getParams(mode, limit, offset);

		// A null statement means there is nothing to run: COUNT and UPDATE answer 0, reads an
		// empty list.
		if (statement == null) {
			switch (mode) {
				case SqlStatement.COUNT:
				case SqlStatement.UPDATE: return 0;
				default: return list;
			}
		} else {
			prepTime = System.currentTimeMillis() - time;

			// Now, actually execute whatever it was we wrote.
			if (mode == SqlStatement.UPDATE) {

			    // updateAll is refused while a Transaction or ThreadBatch cache is present, before
			    // any update runs.
			    if(Transaction.getCache() != null) throw new ActiveRecordException("Can't perform updateAll within a Transaction.");
			    if(ThreadBatch.getCache() != null) throw new ActiveRecordException("Can't perform updateAll within a ThreadBatch.");

                return session.executeUpdate((Class) cl, opt, statement, params);
			} else if (mode == SqlStatement.COUNT) {
				sqlTime = System.currentTimeMillis();
				int res = (int) session.queryGetLong(statement, params);
				sqlTime = System.currentTimeMillis() - sqlTime;
				
				// Paging is applied to the raw count: with 25 matches, offset 10 and limit 10, 25
				// - 10 = 15 is capped to 10; with 5 matches and offset 10 the result clamps to 0.
				res = res - offset;
				if (res < 0) {
					res = 0;
				}
				// A limit of 0 or less leaves the count uncapped.
				if (limit > 0 && res > limit) {
					res = limit;
				}
				
				return res;
			} else {
				ReadQuery query = new ReadQuery();

				try {
					sqlTime = System.currentTimeMillis();
					// Offset is passed to deserialization as well, and size is the number of
					// objects it built, used only by the log.
					query.execute(session, statement, params);
					sqlTime = System.currentTimeMillis() - sqlTime;
					instTime = System.currentTimeMillis();

					if (opt.slice == null) {
						size = ActiveRecord.deserializeObjects(session, query, opt, offset, list);
					} else {
						size = ActiveRecord.deserializeSlices(session, query, opt, offset, list);
					}

					instTime = System.currentTimeMillis() - instTime;
				} catch (SQLException e) {
					// The failing statement text is added to the message so the SQL shows in the
					// error.
					throw new ActiveRecordException(e.getMessage() + " - query executed: " + statement, e);
				} finally {
					// Closes the query whether execution and deserialization succeeded or threw.
					Query.closeQuery(query);
				}

				// afterLoad runs only for full records, after the query is closed; slices skip it.
				if (opt.slice == null) {
					for (V record : list) {
						((ActiveRecordBase) record).afterLoad();
					}
				}

				// Log line shape, e.g. AR FIND/FULL/COMP: Name, T = 12, cmp = 3, sql = 7, obj(4) =
				// 2 (avg 0); cmp appears only above 1 ms, obj only when objects were built, and
				// avg uses integer division (2 / 4 = 0).
				if (Util.performanceLoggingIsOn) {
					boolean finest = Util.performanceLogger.isLoggable(Level.FINEST);
					long endTime = System.currentTimeMillis();

					StringBuffer sb = new StringBuffer(128);

					// At FINEST the line is indented, and logQueryCaller logs its caller line
					// before this one.
					if (finest) {
						sb.append("   ");
					}

					sb.append("AR ");
					sb.append(mode == SqlStatement.FIND ? "FIND/" : "COUNT/");
					sb.append(opt.slice != null ? "SLICE" : opt.rsConstructor ? "RSC" : "FULL");
					if (compiledSql) {
						sb.append("/CSQL");
					} else if (compiled) {
						sb.append("/COMP");
					}
					if (cl != null) {
						sb.append(": ");
						// For slice results the logged name is the options' class rather than
						// ActiveRecordSlice.
						if (cl == ActiveRecordSlice.class) {
						    sb.append(ActiveRecord.shortName(opt.cl.getName()));
						} else {
							sb.append(ActiveRecord.shortName(cl.getName()));
						}
					}
					sb.append(", T = ");
					sb.append(endTime - time);
					if (prepTime > 1) {
						sb.append(", cmp = ");
						sb.append(prepTime);
					}
					sb.append(", sql = ");
					sb.append(sqlTime);
					if (size > 0) {
						sb.append(", obj(");
						sb.append(size);
						sb.append(") = ");
						sb.append(instTime);
						if (size > 1) {
							sb.append(" (avg ");
							sb.append(instTime / size); // ave time per object
							sb.append(")");
						}
					}
					if (finest) {
						logQueryCaller();
					}

					Util.performanceLogger.log(sb.toString());
				}

				return list;
			}
		}
	}

	/**
	 * Runs a raw SQL string and hands its result set to the handler, which must consume it before
	 * the query is closed; timing is split into database time and handler time.
	 */
	static void executeSqlQuery(Session session, ResultSetHandler handler, String query, Object[] args) throws ActiveRecordException {
		ReadQuery readQuery = new ReadQuery();
		long sqlTime = 0;
		long instTime = 0;

		try {
			sqlTime = System.currentTimeMillis();
			readQuery.execute(session, query, args);
			sqlTime = System.currentTimeMillis() - sqlTime;
			instTime = System.currentTimeMillis();

			handler.handleResultSet(readQuery.getResultSet());

			instTime = System.currentTimeMillis() - instTime;
		} catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + " - query executed: " + query, e);
		} finally {
			Query.closeQuery(readQuery);
		}

		if (Util.performanceLoggingIsOn) {
			StringBuffer sb = new StringBuffer(128);

			sb.append("AR executeSqlQuery: T = " + (sqlTime + instTime) + ", execute = " + sqlTime + ", handlerTime = " + instTime);
			Util.performanceLogger.log(sb.toString());

		}
	}


	/**
	 * Logs up to three frames of the code that called into the AR package, found from a fresh
	 * stack trace.
	 */
	static void logQueryCaller() {
		String arPrefix = Util.activeRecordPackageName;
		StringBuffer sb = new StringBuffer("AR query caller: ");

		try {
			Throwable t = new Throwable();

			t.fillInStackTrace();

			StringWriter w = new StringWriter();
			PrintWriter pw = new PrintWriter(w);
			t.printStackTrace(pw);
			StringTokenizer tokenizer = new StringTokenizer(w.getBuffer().toString(), "\n");

			tokenizer.nextToken(); // skip the exception line
			String line = tokenizer.nextToken();

			// Skips to the first frame inside the AR package, then past every AR frame, so line
			// ends on the nearest outside caller.
			while (line.indexOf(arPrefix) == -1) {
				line = tokenizer.nextToken(); // skip to the first AR class
			}
			while (line.indexOf(arPrefix) >= 0) {
				line = tokenizer.nextToken(); // skip the AR class calls
			}

			while (line.indexOf(arPrefix) >= 0) {
				line = tokenizer.nextToken();
			}

			for (int i = 0; i < 3; i++) {
				int start = line.indexOf("at ") + "at ".length();
				int end = line.indexOf('(');

				String qualifiedMethod = line.substring(start, end);
				int lastPeriod = qualifiedMethod.lastIndexOf('.');

				int colon = line.indexOf(':');
				String lns = null;
				if (colon > 0) {
					int prn = line.indexOf(')', colon);

					if (prn > 0) {
						lns = line.substring(colon + 1, prn);
					}
				}

				if (i > 0) {
					sb.append(" <-- ");
				}

				sb.append(ActiveRecord.shortName(qualifiedMethod.substring(0, lastPeriod)));
				sb.append('.');
				sb.append(qualifiedMethod.substring(lastPeriod + 1));

				if (lns != null) {
					sb.append(", line " + lns);
				}

				line = tokenizer.nextToken();
			}
		} catch (Exception ignored) {
			// ignore, since this is just trying to get calling info
		}

		// Any failure while walking, such as running out of frames, stops the walk, and whatever
		// was gathered so far is still logged.
		Util.performanceLogger.log(sb.toString());
	}

	/**
	 * Returns the class ID, or 0 if the class is not in the database.
	 */
    public long getClassId() throws ActiveRecordException {
		Session session = getSession();
		
		try {
			DatabaseClassInfo dbClassInfo = DatabaseClassInfo.get(session, this.getType());
			
			if (dbClassInfo == null) {
				return 0;
			}
			
			return dbClassInfo.getId();
		} finally {
			Session.release(session);
		}
	}
	
	/**
	 * Returns the columns of this class, with association columns as long ids.
	 * The list is empty if the class is not in the database.
	 *
	 * @return list of columns
	 * @throws ActiveRecordException
	 */
    public List<Column> getClassColumns() throws ActiveRecordException {
		// Returned empty when the class has no database entry; the session is used only for that
		// check.
		List<Column> toReturn = new ArrayList<Column>();

		Session session = getSession();

		try {

			DatabaseClassInfo dbClassInfo = DatabaseClassInfo.get(session, this.getType());
			
			if (dbClassInfo == null) {
				return toReturn;
			}

			List<? extends Column> classColumns = this.classRef.getInfo().getClassColumns();
			for (Column column : classColumns) {
				if (column instanceof ActiveColumn.AssociationColumn) {
					Column replacement = Column.create(column.getName(), Long.TYPE);
					toReturn.add(replacement);
				} else {
					toReturn.add(column);
				}
			}
			return toReturn;
		}
		finally {
			Session.release(session);
		}

	}


    public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
		V record = ActiveRecord.newInstance(activeRecordClass);
		record.setDatabase(this.getDatabase());
		// Only an exact match with the collection type shares this classRef; a subclass record
		// keeps its own.
		if (activeRecordClass.equals(this.getType())) {
			record.classRef = (ActiveClassRef<ActiveRecordBase>) (ActiveClassRef) this.classRef;
		}
		return record;
	}

    public T build() throws ActiveRecordException {
		return build(this.getType());
	}

	abstract Database getDatabase (); 

	ClassInfo getClassInfo() {
		return classRef.getInfo();
	}

    public T findById(long id) throws ActiveRecordException {
		Session session = getSession();
		try {
			return findById(session, id);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Lets a caller that already holds a session look up by id without taking a second one,
	 * filtering sqlAll on id = ? with the id bound as a parameter.
	 */
	T findById(Session session, long id) throws ActiveRecordException {
        return ActiveRecord.findFirst(session, sqlAll().where("id = ?", id));
	}

	public Class<T> getType() {
		return this.classRef.arClass;
	}

    public ClassRef<T> getClassRef() {
        return this.classRef;
    }

	Session getSession() {
		return getDatabase().getSession();		
	}
	
    public SqlFind<T> sqlAll() throws ActiveRecordException {
		return sqlAll(this.classRef);
	}

    public <V extends T> SqlFind<V> sqlAll(Class<V> activeRecordClass) throws ActiveRecordException {
		// Narrows classRef to the subclass so the query targets that class.
		return sqlAll(this.classRef.subClass(activeRecordClass));
	}

    
    
}
