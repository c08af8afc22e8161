package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Reads schema objects from sqlite_master. The type values are the constants below.
 */
class SqliteMaster {

    static final String TABLE_NAME = "sqlite_master";
    static final String TABLE = "table"; 
    static final String TRIGGER = "trigger"; 
    static final String INDEX = "index"; 
    static final String VIEW = "view"; 
    static final String SQL_COLUMN = "sql"; 
    
    static boolean exists(Session session, String type, String name)
    throws ActiveRecordException {
        // Type and name are bound as parameters, so names need no quoting.
        return new SqlStatement.RowExistsFromWhere(TABLE_NAME, "type = ? AND name = ?", type, name)
        .check(session);
    }
    
    /**
     * Gets an object schema from the 'sqlite_master' table.
     * @param session
     * @param type One of the 'sqlite_master' types
     * @param name
     * @return The schema of the object, or null if not found.
     * @throws ActiveRecordException
     */
    static String getSchema(Session session, String type, String name)
    throws ActiveRecordException {
        SqlStatement statement = new SqlStatement.SelectFirstFromWhere(
                SQL_COLUMN, 
                TABLE_NAME,
                "type = ? AND name = ?",
                type,
                name);
        String schema = null;
        // A database error is thrown, so null means only that no row matched.
        try {
            schema = ReadQuery.getString(
                    session, 
                    statement.getStatement(),
                    statement.getParams());
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        }
        return schema;
    }
    
    /**
     * Gets an object schema from the 'sqlite_master' table.
     * @param session
     * @param name
     * @return The schema of the object, or null if not found.
     * @throws ActiveRecordException
     */
    static String getSchema(Session session, String name)
    throws ActiveRecordException {
        // Matches the name regardless of type and returns the sql of the first row.
        SqlStatement statement = new SqlStatement.SelectFirstFromWhere(
                SQL_COLUMN, 
                TABLE_NAME,
                "name = ?",
                name);
        String schema = null;
        try {
            schema = ReadQuery.getString(
                    session, 
                    statement.getStatement(),
                    statement.getParams());
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        }
        return schema;
    }
    
    /**
     * Gets the schema string for all objects for a table from the sqlite_master table.
     * @param session
     * @param tableName
     * @return List of the schema strings
     * @throws ActiveRecordException
     */
    static List<String> getAllSchemaObjects(Session session, String tableName)
    throws ActiveRecordException {
        // sql is null for the indexes sqlite creates itself for UNIQUE and PRIMARY KEY
        // constraints, so those rows are skipped.
        SqlStatement statement = new SqlStatement.SelectFromWhere(
                // Orders tables first, then indexes, then the rest
                "CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END ," + SQL_COLUMN, 
                TABLE_NAME,
                "tbl_name = ? and sql is not null ",
                tableName);

        ResultSet rs = null;
        ReadQuery query = new ReadQuery();
        try {
            rs = query.execute(session, 
                    statement.getStatement(),
                    statement.getParams());
            // Each sort key holds the schemas of all its objects, in the order read.
            Map<Integer, List<String>> schemaObjectMap = new HashMap<Integer, List<String>>();
            
            while (query.next()) {
                    // The first column is the CASE result, parsed as an Integer sort key.
                    Integer key = Integer.valueOf(rs.getString(1));
                    if (!schemaObjectMap.containsKey(key)) {
                        schemaObjectMap.put(key, new ArrayList<String>());
                    }
                    schemaObjectMap.get(key).add(rs.getString(2));
            }
            
            List<String> schemaObjects = new ArrayList<String>(); 
            // The TreeSet orders the keys ascending: 0 for tables, 1 for indexes, 2 for the rest.
            TreeSet<Integer> tset = new TreeSet<Integer>(schemaObjectMap.keySet());
            Iterator<Integer> it = tset.iterator();
            while (it.hasNext()) {
                schemaObjects.addAll(schemaObjectMap.get(it.next()));
            }
            return schemaObjects;
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        } finally {
            query.close();
        }
    }

}
