package com.belraria.oasis.activerecord;

import org.json.JSONObject;

/**
 * Provides strict SQL query statements for numerous type of search
 */
public interface SqlFindQueryHelper
{
    /**
     *
     * @param queryCursor  query cursor that defines the criteria to decide what to return other than the min information on column values to use
     * @return the <code>SqlFindBase</code> object containing the main search statement and its arguments
     */
    SqlFindBase getSimpleFindStatement(JSONObject queryCursor);

    /**
     * Creates a single statement to get references with a sort field value using same offset execution,
     * which is that of a simple flat statement prepended with a sub-search to returns references
     * with last sort field value and the offset where latest field values changes in the list
     * <pre>SELECT ... FROM ... WHERE x,y x > ? OR (x = ? AND y &lt; ?) ORDER BY x,y,z LIMIT ? OFFSET ?</pre>
     * The keyed fields creates a row tuple for the values, such as <code>x = ? AND y &lt; ?</code>
     * These values are taken directly from the one row before the row at the given offset
     *
     * @param queryCursor  query cursor that defines the criteria to decide what to return other than the min information on column values to use
     * @param offset  offset to the first row to get values from
     * @return the <code>SqlFindBase</code> object containing the main search statement and its arguments
     */
    SqlFindBase getKeyedSameOffsetFindStatement(JSONObject queryCursor, Object offset);

    /**
     * Creates a single statement to get references with a sort field value using same end value execution,
     * which is that of a simple flat statement prepended with a sub-search to returns references
     * with last sort field value and the end row where names are the same.
     * <pre>SELECT ... FROM ... WHERE x,y x > ? OR (x = ? AND y &lt; ?) ORDER BY x,y,z LIMIT ?</pre>
     * The keyed fields creates a row tuple for the values, such as <code>x = ? AND y &lt; ?</code>
     * These values are taken directly from the one row before the row at the given offset
     *
     * @param queryCursor  query cursor that defines the criteria to decide what to return other than the min information on column values to use
     * @param offset  offset to the first row to get values from, the rest is ignored
     * @return the <code>SqlFindBase</code> object containing the main search statement and its arguments
     */
    SqlFindBase getKeyedSameEndFindStatement(JSONObject queryCursor, Object offset);

    /**
     * Creates the statement to get the count.
     * <pre>
     *      SELECT COUNT(*) FROM (ACTUAL_QUERY);
     *    </pre>
     *
     * @param queryCursor  query cursor that defines the criteria to decide what to return other than the min information on column values to use
     * @return the <code>SqlFindBase</code> object containing the main search statement and its arguments
     * @see SqlFindBase#getCountStatement(com.belraria.oasis.activerecord.Session)
     */
    SqlFindBase getCountStatement(JSONObject queryCursor);
}
