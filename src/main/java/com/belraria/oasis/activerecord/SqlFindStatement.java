package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Base functionality for the SQL find statement
 */
abstract class SqlFindStatement
{
    // set once the statement has been joined or cloned; any later change throws an exception
    boolean frozen;

    /**
     * Every mutator below calls invalidate() before touching sqlStatement, so a frozen statement
     * throws and is left exactly as it was.
     */
    abstract static class Full<T extends ActiveRow> extends SqlFindStatement implements SqlFind<T>
    {
        // internal statement
        SqlStatement.SelectFromWhere sqlStatement;

        public SqlFind<T> where(String where, Object... params)
        {
            invalidate();
            sqlStatement.setWhere(where, params);
            return this;
        }

        String getWhere()
        {
            return sqlStatement.where;
        }

        public SqlFind<T> orderBy(String orderBy)
        {
            invalidate();
            sqlStatement.orderBy = orderBy;
            return this;
        }

        public SqlFind<T> groupBy(String groupBy)
        {
            invalidate();
            sqlStatement.groupBy = groupBy;
            return this;
        }

        public SqlFind<T> limit(int limit)
        {
            invalidate();
            sqlStatement.limit = limit;
            return this;
        }

        /**
         * The offset comes first and the limit second, the reverse of how they appear in the
         * generated SQL.
         */
        public SqlFind<T> limit(int offset, int limit)
        {
            invalidate();
            sqlStatement.offset = offset;
            sqlStatement.limit = limit;
            return this;
        }

        public SqlFind<T> offset(int offset)
        {
            invalidate();
            sqlStatement.offset = offset;
            return this;
        }

        abstract void appendClasses(List<ClassRefBase> classList);

        List<ClassRefBase> getClassList()
        {
            List<ClassRefBase> classList = new ArrayList<ClassRefBase>(5);
            appendClasses(classList);
            return classList;
        }

        @Override
        @SuppressWarnings("unchecked")
        public SqlFind<T> clone()
        {
            try {
                // super.clone() copies every field as is, including frozen. So the copy is frozen
                // only if this statement already was.
                Full<T> fullStmt = (Full<T>) super.clone();
                // The inner statement is cloned as well, so setters called on the copy do not
                // change this statement's clauses.
                fullStmt.sqlStatement = (SqlStatement.SelectFromWhere) sqlStatement.clone();
                return fullStmt;
            }
            catch (CloneNotSupportedException e) {
                // Turns the checked exception into an error, so clone() can declare no checked
                // exception.
                throw new InternalError(e.getMessage());
            }
        }

        abstract SqlFind<T> getReferenceStatement();

        public SqlFind<ActiveRecordSlice> slices(String... fields)
        {
            // The cast sends the call to the Object-array overload rather than back into this
            // method.
            return slices((Object[]) fields);
        }

        public void resetQuery()
        {
        }

        @Override
        public Object[] getParams()
        {
            return sqlStatement.getParams();
        }

        @Override
        public void setParams(Object[] updateParams)
        {
            sqlStatement.setParams(updateParams);
        }

        /**
         * This goes through offset() so that the frozen check still applies.
         */
        public void setOffset(int offset)
        {
            offset(offset);
        }

        /**
         * This goes through limit() so that the frozen check still applies.
         */
        public void setLimit(int limit)
        {
            limit(limit);
        }

        @Override
        StringBuilder appendRestriction(StringBuilder sb) throws ActiveRecordException
        {
            return sqlStatement.appendRestriction(sb);
        }

        @Override
        StatementBuilder appendStatementAsFrom(StatementBuilder from) throws ActiveRecordException
        {
            sqlStatement.appendStatementAsFrom(from.sb);
            return from;
        }

        public StatementBuilder appendInnerFromStatement(StatementBuilder from) throws ActiveRecordException
        {
            from.append('(');
            appendStatement(from);
            from.append(')');
            return from;
        }

        @Override
        public String toString()
        {
            return toString(getDatabase());
        }

        public String toString(Database database)
        {
            // The session is always released in the finally block, even when building the
            // statement fails.
            try {
                Session session = database.getSession();
                try {
                    return getFindStatement(session);
                }
                finally {
                    Session.release(session);
                }
            }
            catch (ActiveRecordException e) {
                // error code 11: nothing stored in the database yet
                if (ActiveRecordException.NO_DATA_ERR == e.getErrorCode()) {
                    return "Can't generate statement, no data in the database yet";
                }
                // just return the default one
                return super.toString();
            }
        }
    }

    /**
     * Returns the builder statement
     *
     * @param from builder holding the StringBuilder sb for building query statement
     * @return the builder
     * @throws ActiveRecordException Error while writing data
     */
    final StatementBuilder appendStatement(StatementBuilder from) throws ActiveRecordException
    {
        // The base (SELECT ... FROM) must come before the restriction, because WHERE, ORDER BY and
        // LIMIT follow it in SQL.
        appendBaseStatement(from);
        appendRestriction(from.sb);
        return from;
    }

    /**
     * Returns the base of the statement without the restrictions
     *
     * @param from builder holding the StringBuilder sb for building query statement
     * @return the builder
     * @throws ActiveRecordException  Error while writing data
     */
    abstract StatementBuilder appendBaseStatement(StatementBuilder from) throws ActiveRecordException;

    /**
     * Returns the restriction part of the statement.
     * Note: the WHERE, ORDER BY etc. statements fall under the restriction part
     *
     * @param sb Builder representing the accumulating SQL statement.
     * @return the SQL statement string.
     * @throws ActiveRecordException  error while getting the SQL statement or the related database
     */
    abstract StringBuilder appendRestriction(StringBuilder sb) throws ActiveRecordException;

    abstract Database getDatabase();

    abstract Database checkDatabase();

    /**
     * Returns the entire find statement under the form: (SELECT ...)
     * data type statement/class can be different for each flavor
     *
     *
     * @param from builder holding the StringBuilder sb for building query statement
     * @return the builder
     * @throws ActiveRecordException database error
     */
    abstract StatementBuilder appendStatementAsFrom(StatementBuilder from) throws ActiveRecordException;

    /**
     * Returns the entire find statement for a given <code>session</code>
     *
     * @param session  current session used for connection
     * @return the SQL find statement
     * @throws ActiveRecordException database error
     */
    public String getFindStatement(Session session) throws ActiveRecordException
    {
        // The builder takes the session, so the text produced can differ from one session to
        // another.
        SqlBuilder sb = new SqlBuilder(session);
        appendStatement(sb);
        return sb.toString();
    }

    /**
     * Prepare partly the base statement (select * from ...) based on support/connection.
     *
     * @param session  the model session used for most context (syntax style for example)
     * @throws ActiveRecordException problem during manipulating the sql or with the database
     */
    void buildBaseStatement(Session session) throws ActiveRecordException
    {
        // builds the base statement, the result is discarded
        SqlBuilder sb = new SqlBuilder(session);
        appendBaseStatement(sb);
    }

    /**
     * Returns the statement for counting all the rows selected
     *
     * @param session  the model session used for most context (syntax style for example)
     * @return count statement encapsulating the main select statment
     * @throws ActiveRecordException problem during manipulating the sql or with the database
     */
    public String getCountStatement(Session session) throws ActiveRecordException
    {
        SqlBuilder sb = new SqlBuilder(session);
        // The whole statement, including any LIMIT and OFFSET, is wrapped. With a limit of 10 the
        // count is therefore at most 10, not the full number of matches.
        sb.append("SELECT COUNT(*) FROM (");
        appendStatement(sb);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Returns the optional parameters object to use with this object
     *
     * @return parameter object (use only with string)
     */
    public Object[] getParams()
    {
        return null;
    }

    /**
     * Set parameter for statement that supports them
     *
     * @param params string parameters
     */
    public void setParams(Object[] params)
    {
    }

    /**
     * Set find statement string
     *
     * @param stmt Raw SQL statement
     */
    public void setFindStatement(String stmt)
    {
    }

    /**
     * Set count statement string
     *
     * @param stmt Raw SQL statement
     */
    public void setCountStatement(String stmt)
    {
    }

    /**
     * Invalidate the query, it needs to be cloned to enact the new restriction
     *
     * @exception RuntimeException Invalidating the query
     */
    void invalidate()
    {
        // Only a frozen statement is rejected. An unfrozen one can be changed any number of times.
        if (frozen)
            throw new RuntimeException("Can't modify such statement as it has been joined or clone previously");
    }

    /**
     * Returns the limit of query - for pagination
     */
    @SuppressWarnings("unchecked")
    int getLimit()
    {
        // This only works on a Full statement. Any other subclass throws ClassCastException here.
        SqlFindStatement.Full fullStmt = (SqlFindStatement.Full) this;
        return fullStmt.sqlStatement.limit;
    }

    /**
     * Returns the offset of query - for pagination
     */
    @SuppressWarnings("unchecked")
    int getOffset()
    {
        SqlFindStatement.Full fullStmt = (SqlFindStatement.Full) this;
        return fullStmt.sqlStatement.offset;
    }
}
