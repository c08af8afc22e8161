package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * A statement that does not necessarily deals with ActiveRows.
 * It allows to search on the generic objects.
 *
 */
abstract class SqlStatement implements Cloneable
{
    /**
     * These are bit flags. FIND_IDS (8 + 1) and FIND_SQL (16 + 1) both include the FIND bit 1, so
     * a test of kind & FIND is true for them too.
     */
    public static final int FIND = 1;
    public static final int COUNT = 2;
    public static final int UPDATE = 4;
    public static final int FIND_IDS = 9;

    public static final int FIND_SQL = 16 + 1;

    /**
     * 0xFFFFFF is 16,777,215, the largest 24-bit value.
     */
    public static final int MAX_LIMIT = 0xFFFFFF;

    /**
     * Appends the complete statement to the SQL statement builder
     *
     * @param from builder of the SQL statement
     * @throws ActiveRecordException querying
     */
    StatementBuilder appendStatement(StatementBuilder from) throws ActiveRecordException
    {
        // In the base class this appends nothing. Subclasses override either the StringBuilder
        // form or this StatementBuilder form.
        appendStatement(from.sb);
        return from;
    }

    /**
     * Returns the SQL statement appended by the extra statement
     *
     * @param sb builder of the SQL statement
     * @return the StringBuilder entered as parameter
     * @throws ActiveRecordException querying
     */
    StringBuilder appendStatement(StringBuilder sb) throws ActiveRecordException
    {
        return sb;
    }

    /**
     * By default, the statement is added with brackets as SQL clause for the From part
     */
    StatementBuilder appendStatementAsFrom(StatementBuilder from) throws ActiveRecordException
    {
        appendStatementAsFrom(from.sb);
        return from;
    }

    /**
     * Appends the statement as a From contruct, enclosed in brackets.
     *
     * @param sb the main SQL statement.
     * @return the same StringBuilder
     * @throws ActiveRecordException querying
     */
    StringBuilder appendStatementAsFrom(StringBuilder sb) throws ActiveRecordException
    {
        // By default the statement is always bracketed, whatever its content.
        sb.append('(');
        appendStatement(sb);
        sb.append(')');
        return sb;
    }

    /**
     * Returns the entire find statement under the form:\n
     * (SELECT ...)
     * data type statement/class can be different for each flavor
     *
     * @return the statement string
     * @throws ActiveRecordException querying
     */
    String getStatementAsFrom() throws ActiveRecordException
    {
        // This builder is created without a session, unlike the ones used by the find statements.
        StatementBuilder from = new StatementBuilder();
        appendStatementAsFrom(from);
        return from.toString();
    }

    /**
     * Returns the entire find statement under the form:\n
     * SELECT ... FROM ...
     * data type statement/class can be different for each flavor
     *
     * @return the statement string
     * @throws ActiveRecordException querying
     */
    String getStatement() throws ActiveRecordException
    {
        StatementBuilder from = new StatementBuilder();
        appendStatement(from);
        return from.toString();
    }

    /**
     * get the parameter object associated with this construct, to be added to the prepared statement
     *
     * @return parameter object (use only with string)
     */
    Object[] getParams()
    {
        // common SQL objects do not have parameters
        return null;
    }

    public SqlStatement()
    {
    }

    /**
     * SQL Select statement where the FROM part can be either a table name or more complex construct
     * such as another sub-select statement.
     */
    static class SelectFrom extends SqlStatement
    {
        String select;
        String from;

        /**
         * Empty constructor to be used when select and from are set automatically by subclasses
         */
        public SelectFrom()
        {
        }

        public SelectFrom(String selectString, String fromString)
        {
            select = selectString;
            from = fromString;
        }

        StringBuilder appendStatement(StringBuilder sb) throws ActiveRecordException
        {
            return StatementBuilder.appendSelectFrom(sb, select, from);
        }
    }

    /**
     * simple <pre>SELECT ... FROM ... WHERE  ... GROUP BY ... ORDER BY ... LIMIT ...</pre> clauses.
     */
    static class SelectFromWhere extends SelectFrom implements Cloneable
    {
        String where; // WHERE clause that may be null
        Object[] params; // parameter object for the where clause if needed to replace values in it
        String orderBy; // ORDER BY clause that may be null
        String groupBy; // GROUP BY clause that may be null
        int limit; // maximum records to return
        int offset; // for records in the middle

        // for internal use
        SelectFromWhere()
        {
        }

        SelectFromWhere(String from)
        {
            this.from = from;
        }

        SelectFromWhere(String select, String from)
        {
            this.select = select;
            this.from = from;
        }

        public SelectFromWhere(String select, String from, String where, Object... params)
        {
            this.select = select;
            this.from = from;
            this.where = where;
            this.params = params;
        }

        // true when no where, group by, order by, limit or offset is set
        boolean hasNoRestriction()
        {
            // A limit or offset of 0 counts as unset.
            return where == null && limit == 0 && offset == 0 && orderBy == null && groupBy == null;
        }

        @Override
        StringBuilder appendStatementAsFrom(StringBuilder from) throws ActiveRecordException
        {
            // Only SELECT * with no restriction collapses to the bare FROM text. For example, "t"
            // is emitted as t, but with a WHERE clause it becomes (SELECT * FROM t WHERE ...).
            if ("*".equals(select) && hasNoRestriction()) {
                from.append(this.from);
            }
            else {
                from.append('(');
                appendStatement(from);
                from.append(')');
            }
            return from;
        }

        public StatementBuilder appendInnerFromStatement(StatementBuilder from) throws ActiveRecordException
        {
            // Here the select list is not checked, so only the restrictions decide between the
            // bare FROM text and a bracketed sub-select.
            if (hasNoRestriction()) {
                from.append(this.from);
            }
            else {
                from.append('(');
                appendStatement(from);
                from.append(')');
            }
            return from;
        }

        /**
         * Appends the SQL restiction to the builder, after the select, from and sub-select if any ...
         *
         * @param sb String builder representing the SQL statement to append to
         * @return the String builder
         * @throws ActiveRecordException building statement
         */
        StringBuilder appendRestriction(StringBuilder sb) throws ActiveRecordException
        {
            // Clauses are emitted in the order SQL requires: WHERE, GROUP BY, ORDER BY, then the
            // limit. Null clauses are skipped.
            if (where != null)
                sb.append(" WHERE ").append(where);
            if (groupBy != null)
                sb.append(" GROUP BY ").append(groupBy);
            if (orderBy != null)
                sb.append(" ORDER BY ").append(orderBy);
            StatementBuilder.appendLimit(sb, offset, limit);
            return sb;
        }

        StringBuilder appendLimit(StringBuilder sb)
        {
            StatementBuilder.appendLimit(sb, offset, limit);
            return sb;
        }

        StringBuilder appendSelectStatement(StringBuilder sb) throws ActiveRecordException
        {
            sb.append("SELECT ").append(select);
            return sb;
        }

        StringBuilder appendFromStatement(StringBuilder sb) throws ActiveRecordException
        {
            sb.append(" FROM ").append(from);
            return sb;
        }

        StringBuilder appendStatement(StringBuilder sb) throws ActiveRecordException
        {
            sb.append("SELECT ").append(select).append(" FROM ").append(from);
            appendRestriction(sb);
            return sb;
        }

        /**
         * Set the restriction part of the statement
         *
         * @param newWhere restriction statement
         */
        void setWhere(String newWhere, Object... objs)
        {
            where = newWhere;
            // The previous params are always replaced. A call with no extra arguments stores an
            // empty array, not null.
            params = objs;
        }

        @Override
        public Object[] getParams()
        {
            return params;
        }

        public void setSelect(String newSelect)
        {
            select = newSelect;
        }

        public void setFrom(String newFrom)
        {
            from = newFrom;
        }

        public void setWhere(String newWhere)
        {
            where = newWhere;
        }

        public void setParams(Object... newParams)
        {
            params = newParams;
        }

        public void setLimit(int newLimit)
        {
            limit = newLimit;
        }

        public void setOffset(int newOffset)
        {
            offset = newOffset;
        }

        @Override
        public SqlStatement clone()
        {
            try {
                // This is a shallow copy. The params array is shared with the original until one
                // side calls setParams or setWhere.
                return (SqlStatement) super.clone();
            }
            catch (CloneNotSupportedException e) {
                throw new InternalError(e.getMessage());
            }
        }
    }

    /**
     * Same as SelectFromWhere selecting all columns
     */
    static class SelectAllFromWhere extends SelectFromWhere
    {
        public SelectAllFromWhere(String from)
        {
            super(StatementBuilder.all, from);
        }

        public SelectAllFromWhere(String from, String where, Object... params)
        {
            super(StatementBuilder.all, from, where, params);
        }
    }

    /**
     * Same as SelectFromWhere with only one record
     */
    static class SelectFirstFromWhere extends SelectFromWhere
    {
        public SelectFirstFromWhere(String select, String from, String where, Object... params)
        {
            super(select, from, where, params);
            // Restricts the result to a single row.
            setLimit(1);
        }
    }

    /**
     * Same as SelectFirstFromWhere selecting all columns
     */
    static class SelectAllFirstFromWhere extends SelectFirstFromWhere
    {
        public SelectAllFirstFromWhere(String from, String where, Object... params)
        {
            super(StatementBuilder.all, from, where, params);
            setLimit(1);
        }
    }

    /**
     * Update the given columns of selected records using SQL update statement of the form
     * <pre>UPDATE ... SET col1 = ?, ..., coln = ? WHERE ...</pre>
     */
    static class UpdateAllFromWhere extends SqlStatement
    {
        String[] fields;
        String from;
        String where;
        Object[] params;

        public UpdateAllFromWhere(String[] fieldList, String fromList, String whereClause, Object... objs)
        {
            fields = fieldList;
            from = fromList;
            where = whereClause;
            params = objs;
        }

        /**
         * Overrides the StatementBuilder form, so getStatement() and toString() reach this method.
         * The StringBuilder form stays the inherited empty one.
         */
        StatementBuilder appendStatement(StatementBuilder sb) throws ActiveRecordException
        {
            sb.append("UPDATE ").append(from).append(" SET ");
            boolean addComma = false;
            for (String field : fields) {
                addComma = sb.addComma(addComma);
                // There is one placeholder per field. Because the SET placeholders come before any
                // in the WHERE clause, params must list the field values first, in field order,
                // then the WHERE values.
                sb.append(field).append(" = ?");
            }
            if (where != null)
                sb.append(" WHERE ").append(where);
            return sb;
        }

        @Override
        public Object[] getParams()
        {
            return params;
        }
    }

    public @Override
    String toString()
    {
        try {
            return getStatement();
        }
        catch (ActiveRecordException e) {
            // Falls back to Object.toString when the statement cannot be built.
            return super.toString();
        }
    }

    static final class RowExistsFromWhere extends SelectFirstFromWhere
    {
        public RowExistsFromWhere(String from, String where, Object... params)
        {
            // selects only a constant column, the value itself is not needed
            super("1", from, where, params);
        }

        public boolean check(Session session) throws ActiveRecordException
        {
            Long exists = null;
            try {
                exists = ReadQuery.getFirstLong(session, getStatement(), getParams());
                // Returns true only when a non-null first value came back. A SQLException is
                // rethrown wrapped in ActiveRecordException.
                return exists != null;
            }
            catch (SQLException e) {
                throw new ActiveRecordException(e);
            }
        }
    }
}
