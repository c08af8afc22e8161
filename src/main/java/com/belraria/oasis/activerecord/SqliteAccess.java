/*
 * Wraps the SQLite JDBC layer for the active-record code: it loads one of two drivers once, opens
 * file or in-memory connections, creates and closes statements, retries updates that hit a locked
 * database, and sorts SQLException messages by their text. openConnection calls loadJdbcDriver
 * first, so the static driver kind and, with async I/O on, the registered VFS name are settled
 * before any connection URL is built. When the debugStatement setting is nonzero, createStatement
 * and prepareStatement record each statement per connection, and closeStatement and
 * closeConnection remove and report them, so statements must go through these helpers to be
 * tracked. The connection timeout and the library version are reached by reflection on the
 * driver's connection class. Locale and extension state live in static fields shared by every
 * session.
 */
package com.belraria.oasis.activerecord;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

/**
 * Contains a number of sqlite dependant operations
 */
class SqliteAccess {
    /**
     * Driver kinds; openConnection picks the URL prefix by them.
     */
    static final int SQLITE_JDBC_DRIVER = 1;
    static final int JAVASQLITE_JDBC_DRIVER = 2;

    static final String JAVASQLITE_JDBC_DRIVER_NAME = "SQLite.JDBCDriver"; 
    static final String SQLITE_JDBC_DRIVER_NAME = "org.sqlite.JDBC";

    /**
     * Starts as SQLITE_JDBC_DRIVER; loadJdbcDriver switches it to JAVASQLITE_JDBC_DRIVER when the
     * settings name that driver class, and switches it back if that class cannot be loaded.
     */
    static int driver = SQLITE_JDBC_DRIVER;

    /**
     * Set to true at the start of the first loadJdbcDriver() call, before any class is loaded, so
     * a failed load is not attempted again by later calls.
     */
    static boolean driverLoaded = false;
    /**
     * Holds the class returned by the last loadJdbcDriver(String) call made during loading; it is
     * null when the chosen driver could not be found.
     */
    static Class<?> jdbcDriverLoaded = null;
    /**
     * openConnection maps this exact name to an in-memory URL instead of a file path, and
     * isMemoryDatabase compares against it.
     */
    static final String MEMORY_DATABASE = ":memory:";
    static final String SQLITE_PALM_EXTENSION_LIBRARY = "sqlite3_palm_extension.so";

    /**
     * The first column of this query's first row is stored in sqliteAsyncVFSName.
     */
    static final String SQLITE_ASYNC_VFS_REGISTER   = "SELECT palm_async_register();";
    /**
     * loadJdbcDriver completes this with the configured queue size in parentheses, so a size of 64
     * gives the fragment followed by "(64)".
     */
    static final String SQLITE_ASYNC_VFS_SET_LIMIT_FRAGMENT   = "SELECT palm_async_write_throttle";

    /**
     * The extensions key is set to the extension library name only on the temporary connection
     * opened during async setup.
     */
    static final String SQLITE_EXTENSIONS_PROPERTY = "load_extensions";
    static final String SQLITE_VFS_PROPERTY = "vfs_name";

    /**
     * Stays null if async I/O is off, if the registration query returns no result set, or if that
     * result set has no row.
     */
    static String sqliteAsyncVFSName;
    
    // Errors messages

    static final String DATABASE_SCHEMA_HAS_CHANGED_ERROR_MSG = "database schema has changed";
    /**
     * The classifier methods below test SQLException.getMessage() against these fragments, some as
     * a prefix, some as a suffix, some as a substring and one as an exact match, so they must
     * follow the driver's wording.
     */
    static final String DATABASE_IS_LOCKED_ERROR_MSG = "database is locked";
    static final String NO_SUCH_PREFIX_ERROR_MSG = "no such";
    static final String NO_SUCH_TABLE_PREFIX_ERROR_MSG = "no such table";
    static final String NO_SUCH_TRIGGER_PREFIX_ERROR_MSG = "no such trigger";
    static final String DUPLICATE_COLUMN_PREFIX_ERROR_MSG = "duplicate column";
    static final String NO_SUCH_COLUMN_PREFIX_ERROR_MSG = "no such column";
    static final String ALREADY_EXISTS_SUFFIX_ERROR_MSG = "already exists";
    static final String COLUMN_NOT_UNIQUE_SUFFIX_ERROR_MSG = "not unique";
    static final String PRIMARY_KEY_MUST_BE_UNIQUE_ERROR_MSG = "PRIMARY KEY must be unique";
    
    
    /**
     * reloadSchema runs this cheap read of sqlite_master only so that sqlite re-reads the schema;
     * the row itself is discarded.
     */
    static final String RELOAD_SCHEMA = "SELECT 1 FROM sqlite_master LIMIT 1";
    static final String GET_LAST_INSERT_ROW_ID = "SELECT last_insert_rowid()";
    
    // Debugging
    static final int debugStatement = DatabaseManager.getSettings().getDebugStatement();
    /**
     * debugAddStatement creates this lazily. It maps each connection to its tracked statements,
     * and each statement to a running index or to its creation stack text. The outer map is locked
     * for lookup and insertion, and each inner map is locked for its own entries.
     */
    static Map<Connection, Map<java.sql.Statement, Object>> statements;
    /**
     * This is the running tag used when debugStatement is not 2; it is incremented while the lock
     * of the inner map being filled is held.
     */
    static int debugStatementIndex = 0;
    
    /**
     * Opens and load a jdbc driver
     * 
     * @param driverName
     * @return the driver class, or null if it cannot be found
     */
    static Class<?> loadJdbcDriver(String driverName) {
        Class<?> jdbcDriver = null;
        try {
            // Class.forName initializes the class, and that is how JDBC drivers register
            // themselves with DriverManager before any getConnection call.
            jdbcDriver = Class.forName(driverName);
        } catch (ClassNotFoundException e) {
            Util.sqlLogger.log("Can't find jdbc driver: " + driverName);
            return null;
        }   
        Util.sqlLogger.log("Using jdbc driver: " + driverName);
        return jdbcDriver;
    }
    
    /**
     * Loads the jdbc driver
     */
    static synchronized void loadJdbcDriver()
            throws ActiveRecordException {
        // driverLoaded is set before any driver is loaded, so only the first call does the work,
        // even if that call throws; other threads wait here until it is done.
        if (!driverLoaded) {
            synchronized (SqliteAccess.class) {
                if (!driverLoaded) {
                    driverLoaded = true;
                }
            }

            // Any name other than the javasqlite class keeps the current driver kind, which
            // defaults to SQLITE_JDBC_DRIVER.
            String driverName = DatabaseManager.getSettings().sqliteDriver;
            if (driverName.equals(JAVASQLITE_JDBC_DRIVER_NAME)) {
                driver = JAVASQLITE_JDBC_DRIVER;
            } 
            

            // Try to load the javasqlite driver
            if (driver == JAVASQLITE_JDBC_DRIVER) {
                
                jdbcDriverLoaded = loadJdbcDriver(JAVASQLITE_JDBC_DRIVER_NAME);
                
                if (jdbcDriverLoaded == null) {
                    Util.sqlLogger.warning("Driver javasqlite not found. Trying old one");
                    // Couldn't find java_sqlite, so try to load the sqliteJDBC driver
                    driver = SQLITE_JDBC_DRIVER;
                }
            }

            // This is reached both when sqlite-jdbc is configured and when the other driver failed
            // to load, so sqlite-jdbc being unavailable here is the only case that throws.
            if (driver == SQLITE_JDBC_DRIVER) {
                jdbcDriverLoaded = loadJdbcDriver(SQLITE_JDBC_DRIVER_NAME);
                
                if (jdbcDriverLoaded == null) {
                    throw new ActiveRecordException(ActiveRecordException.NOT_SUPPORTED_ERR,
                    "Driver sqlite-jdbc not found. Trying specifying a different driver");
                }
                // Async setup applies only with sqlite-jdbc: a temporary in-memory connection
                // loads the extension library, registers the VFS and sets the write queue limit,
                // and is then closed.
                if (DatabaseManager.getSettings().sqliteAsyncIO) {
                    Connection initConn = null;
                    try {
                        Properties p = new Properties();
                        p.setProperty(SQLITE_EXTENSIONS_PROPERTY, SQLITE_PALM_EXTENSION_LIBRARY);
                        // The connection is opened through DriverManager directly because
                        // openConnection's in-memory branch passes no properties, and the
                        // extension must be loaded through p.
                        initConn = DriverManager.getConnection("jdbc:sqlite::memory:", p);
                        java.sql.Statement s = initConn.createStatement();
                        // execute returns true only when a result set is produced; otherwise no
                        // VFS name is stored and the throttle query is not run.
                        if(s.execute(SQLITE_ASYNC_VFS_REGISTER)) {
                            ResultSet rs = s.getResultSet();
                            sqliteAsyncVFSName = rs.next() ? rs.getString(1) : null;
                            rs.close();
                            s.execute(SQLITE_ASYNC_VFS_SET_LIMIT_FRAGMENT +"(" + DatabaseManager.getSettings().sqliteAsyncIOQueueSize + ")");
                        }
                        s.close();
                        initConn.close();
                    } catch (SQLException e) {
                        // The finally block still closes the connection, and because driverLoaded
                        // is already true, later calls do not repeat this setup.
                        throw new ActiveRecordException("Initial loading of sqlitejdbc: " + e.getMessage(), e);
                    } finally {
                        // also closes the statement when a query failed
                        closeConnection(initConn);
                    }
                }
            }

        }
    }

    /**
     * Opens with no extra driver properties.
     */
    static Connection openConnection(String dbName)
    throws ActiveRecordException {
        return openConnection(dbName, null);
    }

    static Connection openConnection(String dbName, Properties properties)
    throws ActiveRecordException {
        // Makes sure the driver class is registered and the driver kind is settled before a URL
        // prefix is chosen.
        loadJdbcDriver();

        try {
            // dbName must not be null; only an exact match with the in-memory name takes this
            // branch.
            if (dbName.equals(MEMORY_DATABASE)) {
                Util.sqlLogger.log("Opening database " + dbName);
                // The properties argument is not used for the in-memory database.
                return DriverManager.getConnection("jdbc:sqlite::memory:");
            } 
            

            File file = new File(dbName);
            // getCanonicalPath can throw IOException here and in the later path steps; the catch
            // at the end wraps it.
            if (Util.sqlLoggingIsOn) {
                Util.sqlLogger.log("Opening database " + file.getCanonicalPath() + " - " + dbName);    
            }
            
            // Some versions of sqlite don't create all the needed directories,
            // so we do it here.
            
            if (!file.isFile()) {
                // Creates the missing parent directories. If mkdirs fails, the walk climbs from
                // the parent toward the root until it reaches an existing directory; an ordinary
                // file met on the way blocks the path, so it is deleted and mkdirs is tried once
                // more. For example, for /data/db/x.db where /data/db is a file, that file is
                // deleted and /data/db is created as a directory.
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                    if (!parent.isDirectory()) {
                        File base = parent;
                        while (!base.isDirectory()) {
                            if (base.isFile()) {
                                base.delete();
                                break;
                            }
                            base = base.getParentFile();
                        }
                        parent.mkdirs();
                        if (!parent.isDirectory()) {
                            // Thrown when the second mkdirs still leaves no directory at the
                            // parent path.
                            throw new ActiveRecordException(
                            "Bad db path: " + file.getCanonicalPath());
                        }
                    }
                }
            }

            String connectionPrefix = null;
            if (driver == SQLITE_JDBC_DRIVER) {
                connectionPrefix = "jdbc:sqlite:";
            } else if (driver == JAVASQLITE_JDBC_DRIVER) {
                connectionPrefix = "jdbc:sqlite:/";
            }

            // The canonical path resolves relative names and "..", so the same file gives the same
            // URL whichever way it was named.
            String connectionName = connectionPrefix + file.getCanonicalPath();
            return DriverManager.getConnection(connectionName, properties);
            
        } catch (SQLException e) {
            // SQL errors and path errors are both wrapped with the database name as a prefix of
            // the message.
            throw new ActiveRecordException(dbName + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new ActiveRecordException(dbName + ": " + e.getMessage(), e);
        }
    }

    /**
     * A null name returns false.
     */
    static boolean isMemoryDatabase(String name) {
    	return name != null && name.equals(SqliteAccess.MEMORY_DATABASE);
    }
    
    // This routine is used to find statements that have not been
    // closed properly.
    static void debugAddStatement(Connection connection, java.sql.Statement statement) {
        if (statement == null || connection == null) {
            return;
        }
        
        // The map is created lazily under the class lock and checked again inside, so two threads
        // do not each create their own map.
        if (statements == null) {
            synchronized (SqliteAccess.class) {
                if (statements == null) {
                    statements = new HashMap<Connection, Map<java.sql.Statement, Object>>();
                }
            }
        } 

        Map<java.sql.Statement, Object> map;
        
        // The outer lock covers only the lookup and insertion of the per-connection map; the
        // statement entry is written under that map's own lock below.
        synchronized (statements) {
            map = statements.get(connection);
            if (map == null) {
                map = new HashMap<java.sql.Statement, Object>();
                statements.put(connection, map);
            }
        }
        
        synchronized (map) {
            Object object;
            // Setting 2 records the creation stack, otherwise a running index
            if (debugStatement == 2) {
                object = Util.stackToString();
            } else {
                object = debugStatementIndex++;
            }
            // A statement added twice keeps only its latest tag.
            map.put(statement, object);
        }
    }
    
    /**
     * Returns the per-connection map itself, which callers lock while changing it. It is null when
     * tracking never started or when the connection has no entry.
     */
    static Map<java.sql.Statement, Object> debugGetStatementMap(Connection connection) {
        if (connection == null) {
            return null;
        }
        
        if (statements == null) {
            return null;
        }
        
        Map<java.sql.Statement, Object> map;

        synchronized (statements) {
            map = statements.get(connection);
        }
        
        return map;
    }
    
    static void debugRemoveStatement(Connection connection, java.sql.Statement statement) {
        if (statement == null || connection == null) {
            return;
        }
        
        Map<java.sql.Statement, Object> map = debugGetStatementMap(connection);
        if (map == null) {
            return;
        }
        
        Object object;
        synchronized (map) {
            object = map.remove(statement);
        }
        
        // A null result means the statement was never recorded through createStatement or
        // prepareStatement, or was already removed; either way it is logged as not created.
        if (object == null) {
            ActiveRecordException.log(statement.toString() + " not created");
        }
    }
    
    static void debugLogAllStatements(Connection connection) {
        Map<java.sql.Statement, Object> map = debugGetStatementMap(connection);
        
        if (map == null) {
            return;
        }
         
        // Every entry still present was never passed through closeStatement, so each one is logged
        // with its index or its creation stack.
        Iterator<Entry<java.sql.Statement, Object>> iterator = map.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Entry<java.sql.Statement, Object> entry = iterator.next();
            java.sql.Statement statement  = entry.getKey();
            Object object = entry.getValue(); 

            ActiveRecordException.log(statement.toString() + " (" + object + ") not closed");
        }
    }
    
    
    /**
     * Closes a sqlite3 connection
     * @param connection
     */
    static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                if (Util.sqlLoggingIsOn) {
                    Util.sqlLogger.log("Closing database");    
                }
                
                // Leaked statements are reported before the connection's entry is dropped, so
                // entries for closed connections do not pile up in the outer map.
                if (debugStatement != 0) {
                    // Find all the prepared statements that haven't been closed
                    debugLogAllStatements(connection);
                    if (statements != null) {
                        synchronized (statements) {
                            statements.remove(connection);
                        }
                    }
                }

                // Close failures are printed rather than thrown, so callers can use this inside
                // finally blocks without their own try.
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    static java.sql.Statement createStatement(Connection connection) 
    throws SQLException {
        // Statements have to be created here, not on the connection directly, or closeStatement's
        // debug check logs them as not created.
        java.sql.Statement statement = connection.createStatement();
        if (debugStatement != 0) {
            debugAddStatement(connection, statement);
        }
        return statement;
    }
    
    /**
     * Prepared statements are tracked the same way as plain statements.
     */
    static PreparedStatement prepareStatement(Connection connection, String sql) 
    throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        if (debugStatement != 0) {
            debugAddStatement(connection, statement);
        }
        
        return statement;
    }
    
    /**
     * This method is synchronized on the class, so it shares a lock with loadJdbcDriver(). Any
     * SQLException from getConnection or close is discarded.
     */
    static synchronized void closeStatement(java.sql.Statement statement) {
        if (statement != null) {
            try {
                if (debugStatement != 0) {
                    debugRemoveStatement(statement.getConnection(), statement);
                }
                statement.close();
            } catch (SQLException e) {
                // Thrown away
            }
        }
    }

    /**
     * Handles null and discards close errors, so it can be used in finally blocks.
     */
    static void closeResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // Thrown away
            }
        }
    }

    /**
     * Runs one update and returns the driver's update count. Only a locked-database failure with a
     * positive msTimeout earns the single retry; every other failure is wrapped at once.
     */
    static int executeUpdate(Connection connection, String query, int msTimeout)
    throws ActiveRecordException {
        if (Util.sqlLoggingIsOn) {
            Util.sqlLogger.log(query);
        }
        java.sql.Statement stmt = null;
        // The value -1 means no timeout was read, and setTimeout ignores -1, so the final restore
        // acts only after the retry path has read the old value. For example, with msTimeout 5000
        // and an old timeout of 1000, the retry runs at 5000 and 1000 is set back afterwards.
        int oldTimeout = -1;
        try {
            stmt = createStatement(connection);
            return stmt.executeUpdate(query);
        } catch (SQLException e) {
            // Only a "database is locked" message with a positive msTimeout gets a single
            // retry on the same statement. An msTimeout of 0 or less disables the retry.
            if (msTimeout > 0 && SqliteAccess.isDatabaseIsLockedException(e)) {
                // We are trying the update again, but it is possible that
                // sqlite is stuck. So we change the timeout.
                ActiveRecordException.log("Database is locked - retrying with a " + msTimeout + " ms delay");

                try {
                    // The old value is read before the new one is set so that the outer finally
                    // can put it back.
                    oldTimeout = SqliteAccess.getTimeout(connection);
                    SqliteAccess.setTimeout(connection, msTimeout);
                    return stmt.executeUpdate(query);
                } catch (SQLException e2) {
                    // The original locked-database exception is the one wrapped.
                    throw new ActiveRecordException(e);
                } finally {
                    SqliteAccess.closeStatement(stmt);
                }
            } else {
                throw new ActiveRecordException(e);
            }
        } finally {
            SqliteAccess.setTimeout(connection, oldTimeout);
            SqliteAccess.closeStatement(stmt);
        }
    }

    /*
     * This tells sqlite3 to reload the schema.
     */
    static void reloadSchema(Connection connection)
    throws ActiveRecordException {
        // Runs the schema probe so that sqlite re-reads sqlite_master.
        java.sql.Statement stmt = null;
        try {
            stmt = createStatement(connection);
            ResultSet rs = stmt.executeQuery(RELOAD_SCHEMA);
            rs.close();
        } catch (SQLException e) {
            // Any SQL error is swallowed and the method returns normally.
            return;
        } finally {
            closeStatement(stmt);
        }
    }

    static boolean isNoSuchTableSQLException(SQLException sqlException, Table table) {
        if (driver == JAVASQLITE_JDBC_DRIVER) {
            // java_sqlite generates a different exception, so every
            // exception is treated as a missing table.
            return true;
        } else {
            // With sqlite-jdbc, the message must start with "no such table" and contain the table
            // name after its start, as in "no such table: notes" for table notes; without the
            // prefix the answer is false.
            boolean noSuchTable = sqlException.getMessage().startsWith(NO_SUCH_TABLE_PREFIX_ERROR_MSG);
            if (noSuchTable && driver == SqliteAccess.SQLITE_JDBC_DRIVER) {
                // Look for the name of the table, but only if the driver
                // is SqliteJDBC.
                return sqlException.getMessage().indexOf(table.getName()) > 0;
            } else {
                return noSuchTable;
            }
        }
    }

    static boolean isUniqueConstraintException(SQLException sqlException, Column column) {
        // Both checks need an index above 0, so a match at the very start of the message does not
        // count. For example, "column title is not unique" matches the column named title.
        boolean isUniqueConstraint = sqlException.getMessage().indexOf(COLUMN_NOT_UNIQUE_SUFFIX_ERROR_MSG) > 0;
        if (isUniqueConstraint) {
            // Look for the column name
            return sqlException.getMessage().indexOf(column.getName()) > 0;
        }
        return false;
        
    }
    
    static boolean isDatabaseIsLockedException(SQLException sqlException) {
        // The driver wraps the message, as in "[SQLITE_BUSY] The database file is locked (database is
        // locked)".
        return sqlException.getMessage().contains(DATABASE_IS_LOCKED_ERROR_MSG);
    }

    /**
     * Matches only when the whole message is exactly this text.
     */
    static boolean isPrimaryKeyConstraintException(SQLException sqlException) {
        return sqlException.getMessage().equals(PRIMARY_KEY_MUST_BE_UNIQUE_ERROR_MSG);
    }
    
    /**
     * Suffix match, as in "table notes already exists".
     */
    static boolean isAlreadyExistsSQLException(SQLException sqlException) {
        return sqlException.getMessage().endsWith(ALREADY_EXISTS_SUFFIX_ERROR_MSG);
    }

    /**
     * Prefix match on the start of the message.
     */
    static boolean isNoSuchTriggerSQLException(SQLException sqlException) {
        return sqlException.getMessage().startsWith(NO_SUCH_TRIGGER_PREFIX_ERROR_MSG);
    }

    /**
     * Prefix match, as in "duplicate column name: title".
     */
    static boolean isDuplicateColumnSQLException(SQLException sqlException) {
        return sqlException.getMessage().startsWith(DUPLICATE_COLUMN_PREFIX_ERROR_MSG);
    }
    
    /**
     * Returns the driver connection's timeout, or -1 on any reflection failure, which setTimeout
     * then treats as nothing to restore.
     */
    static int getTimeout(Connection connection) {
        Method m;
        try {
            // getDeclaredMethod finds only methods declared on the runtime class itself, not
            // inherited ones; setAccessible lets non-public ones be called.
            m = connection.getClass().getDeclaredMethod("getTimeout");
            if (m == null) {
                return -1;
            }
            m.setAccessible(true);
            return (Integer) m.invoke(connection);
        } catch (SecurityException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
            return -1;
        } catch (NoSuchMethodException e) {
            // This method is not supported by the current sqlite library
            ActiveRecordException.logAndFineStack(e.getMessage());
            return -1;
        } catch (IllegalArgumentException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
            return -1;
        } catch (InvocationTargetException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
            return -1;
        } catch (IllegalAccessException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
            return -1;
        }
    }

    static void flush(Connection connection) {
        java.sql.Statement s = null;
        try {
            // Needs the palm extension loaded on this connection. Failures are only logged.
            s = createStatement(connection);
            s.execute("SELECT palm_async_flush();");
        } catch (SQLException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
        } finally {
            closeStatement(s);
        }
    }
    
    static void setTimeout(Connection connection, int ms) {
        Method m;
        // Skips -1, the value getTimeout returns when it cannot read the timeout, so a restore
        // after a failed read does nothing.
        if (ms == -1) {
            return;
        }
        try {
            m = connection.getClass().getDeclaredMethod("setTimeout", int.class);
            m.setAccessible(true);
            m.invoke(connection, ms);
        } catch (SecurityException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
        } catch (NoSuchMethodException e) {
            // This method is not supported by the current sqlite library
            ActiveRecordException.logAndFineStack(e.getMessage());
        } catch (IllegalArgumentException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
        } catch (InvocationTargetException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
        } catch (IllegalAccessException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
        }
    }

    /**
     * Uses the same reflection pattern as getTimeout, for a method named libversion, and returns
     * null on any failure.
     */
    static String getLibVersion(Connection connection) {
        Method m;
        try {
            m = connection.getClass().getDeclaredMethod("libversion");
            if (m == null) {
                return null;
            }
            m.setAccessible(true);
            return (String) m.invoke(connection);
        } catch (SecurityException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
            return null;
        } catch (NoSuchMethodException e) {
            // This method is not supported by the current sqlite library
            ActiveRecordException.logAndFineStack(e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            ActiveRecordException.logAndFineStack(e.getMessage());
            return null;
        }
    }

    /**
     * Checks if the sqlite library is version 3.3
     * @return true if the version is 3.3. 
     * @throws ActiveRecordException
     */
    static boolean isVersion3_3()
    throws ActiveRecordException {
        // Opens a separate in-memory connection only to ask for the library version, and closes it
        // in finally.
        Connection connection = openConnection(MEMORY_DATABASE);
        try {
	        if (connection == null) {
	        	return false;
	        }
	        String libVersion = SqliteAccess.getLibVersion(connection);
	        // This is a prefix test: "3.3.6" gives true and "3.4.2" gives false. A version that
	        // cannot be read also counts as false.
	        if (libVersion == null || !libVersion.startsWith("3.3")) {
	            return false;
	        }
	        return true;    
        } finally {
            SqliteAccess.closeConnection(connection);
        }
    }

    /**
     * This section deals with localization. All these variables are static.
     * Currently only one locale per database.
     */
    
    static boolean palmExtensionPresenceTested = false;
    /**
     * Cached result of the first probe, shared by all sessions and databases; later calls return
     * it without probing again.
     */
    static boolean palmExtensionAvailable = false;
    /**
     * Read only on the first initLocale call, right after the first locale is set.
     */
    static String localeVersion = null;
    /**
     * The last locale name handed to setLocale; initLocale compares against it so that an
     * unchanged locale is not sent again.
     */
    static String localeName = null;
    
    static boolean isPalmExtensionAvailable(Session session)
    throws ActiveRecordException {
        // The probe runs the extension's locale-name query. Any SQLException marks the extension
        // as missing, and that result is cached too.
        if (!palmExtensionPresenceTested) {
            try {
                ReadQuery.getString(session, "SELECT palm_locale_name()");
                palmExtensionAvailable = true;
            } catch (SQLException e) {
            	palmExtensionAvailable = false;
            } 
            
            palmExtensionPresenceTested = true;
        } 
        return palmExtensionAvailable;
    }

    static boolean isPalmExtensionAvailable()
    throws ActiveRecordException {

        if (!palmExtensionPresenceTested) {
            // A session is borrowed from the global database only when no answer is cached yet,
            // and released in finally.
            Session session = Database.getDatabase().getSession();
            
            try {
                isPalmExtensionAvailable(session);
            } finally {
                Session.release(session);
            }
        }
        
        return palmExtensionAvailable;
    }
    
    static void setLocale(Session session, String localeName)
    throws ActiveRecordException {

        // The name is stored before the extension check, so it is kept even when nothing is sent
        // to sqlite.
        SqliteAccess.localeName = localeName;
        
        if (isPalmExtensionAvailable(session)) {
            StringBuilder sb = new StringBuilder(256);

            // The locale name is bound as a parameter
            sb.append("SELECT palm_set_locale(?)");
            try {
                // The returned string is discarded; only an error matters here.
                ReadQuery.getString(session, sb.toString(), localeName);
            } catch (SQLException e) {
                throw new ActiveRecordException(e);
            }
        }
    }

    /**
     * Reads the current locale name from sqlite.
     * @param session
     * @return the locale name, or null if the palm extension is not available
     * @throws ActiveRecordException
     */
    static String readLocale(Session session) 
    throws ActiveRecordException 
    {
        if (isPalmExtensionAvailable(session)) {
            try {
                return ReadQuery.getString(session, "SELECT palm_locale_name()");
            } catch (SQLException e) {
                throw new ActiveRecordException(e);
            }
        } 
        return null;
    }

    /**
     * Reads the current locale version from sqlite.
     * @param session
     * @return the locale version, or "0" if the palm extension is not available
     * @throws ActiveRecordException
     */
    static String readLocaleVersion(Session session) 
    throws ActiveRecordException 
    {
        if (isPalmExtensionAvailable(session)) {
            try {
                return ReadQuery.getString(session, "SELECT palm_locale_version()");
            } catch (SQLException e) {
                throw new ActiveRecordException(e);
            }
        } 
        // Without the extension the version is reported as "0".
        return "0";
    }

    /**
     * Sets the locale for the current connection
     * @param session
     * @throws ActiveRecordException
     */
    static void initLocale(Session session, Locale locale)
    throws ActiveRecordException {

        // The first call also reads the locale version. Later calls send the locale again only
        // when its name changes: en_US then fr_FR sends fr_FR, while en_US twice sends it only
        // once.
        if (localeName == null) {
            localeName = locale.toString(); 
            setLocale(session, localeName);
            localeVersion = readLocaleVersion(session);
        } else {
            String newLocaleName = locale.toString();
            if (!newLocaleName.equals(localeName)) {
                localeName = newLocaleName;
                setLocale(session, localeName);
            }
        }
    }
}
