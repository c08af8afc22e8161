package com.belraria.oasis.activerecord;

/**
 * Find statement based on the fixed String statement
 */
public class SqlFindString implements SqlFindBase
{
    // find string
    String findStatement = null;
    // count string statement
    String countStatement = null;
    // Parameter object in case it is needed
    Object[] params = null;

    /**
     * The stored string is returned as is, and the session is not used. It stays null until
     * setCountStatement is called.
     */
    public String getCountStatement(Session session) throws ActiveRecordException
    {
        return countStatement;
    }

    public String getFindStatement(Session session) throws ActiveRecordException
    {
        return findStatement;
    }

    /**
     * Returns the parameters to the SQL statement
     */
    public Object[] getParams()
    {
        return params;
    }

    /**
     * Set count statement string
     *
     * @param stmt Raw SQL statement
     */
    public void setCountStatement(String stmt)
    {
        countStatement = stmt;
    }

    /**
     * Set find statement string
     *
     * @param stmt Raw SQL statement
     */
    public void setFindStatement(String stmt)
    {
        findStatement = stmt;
    }

    /**
     * Set limit, assuming it is the second to last parameter, as this is used for updating cursor
     *
     * @param limit limit for the query
     */
    public void setLimit(int limit)
    {
        // params must already hold at least two entries. For example, with {a, 10, 20},
        // setLimit(5) gives {a, 5, 20}, and setOffset(0) then gives {a, 5, 0}.
        params[params.length - 2] = limit;
    }

    /**
     * Set offset, assuming it is the last parameter, as this is used for updating cursor
     *
     * @param offset offset for the query
     */
    public void setOffset(int offset)
    {
        params[params.length - 1] = offset;
    }

    /**
     * Set parameter for statement that supports them
     *
     * @param newParams string parameters
     */
    public void setParams(Object[] newParams)
    {
        params = newParams;
    }
}
