/*
 * Loads ActiveRecord options once from a properties file and turns them into typed values with
 * defaults and clamped ranges. getProperties chooses the file, loads it, sets the debug flag and
 * caches the result. The file is the prefixed config.file system property, or on a non-hosted
 * device the fixed device path when that file exists. getProperty, getIntProperty and
 * getBooleanProperty all read through that cache. The option fields below call these readers from
 * their initializers, so constructing a Settings loads the file, and every field those readers use
 * must be declared above the option fields.
 */
package com.belraria.oasis.activerecord;

import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

final class Settings {

    /**
     * Declared before the option fields because their initializers run in textual order and reach
     * getProperties, which logs through this logger.
     */
    DebugLogger logger = DebugLogger.getLogger(this.getClass().getName());
	Properties  properties;
	/**
	 * Set by getProperties when the file's debug entry is on; it makes getProperty log every
	 * lookup.
	 */
	boolean     debug = false;

    final int DATABASE_DEFAULT_SESSIONS_COUNT = 5;
    final int DATABASE_MAX_SESSIONS_COUNT     = 10;
    public final int SESSION_TIMEOUT_DEFAULT = 60000;

    // Settings
	static final String CONFIG_FILE              = "config.file";
	static final String CONFIG_FILE_DEVICE       = "/etc/palm/activerecord.conf";

	static final String DATABASE_DEFAULT         = "database.default";
    static final String DATABASE_SESSIONS        = "database.sessions";
    static final String SESSION_TIMEOUT          = "session.timeout";
    static final String DEBUG_STATEMENT          = "debug.statement";

	/**
	 * Prefixes a name with Util.activeRecordPackageName and a dot, so config.file becomes that
	 * package name followed by .config.file.
	 */
	private String getFullPropertyName(String propertyName) {
		StringBuffer sb = new StringBuffer();
		sb.append(Util.activeRecordPackageName);
		sb.append(".");
		sb.append(propertyName);
		return sb.toString();
	}

	String getSystemProperty(String propertyName, String defaultValue) {
		return System.getProperty(getFullPropertyName(propertyName), defaultValue);
	}

	String getSystemProperty(String propertyName) {
		return System.getProperty(getFullPropertyName(propertyName));
	}

    /**
     * Read on each call rather than stored, and clamped to 0..2, so an entry of 5 yields 2.
     */
    int getDebugStatement() {
        return getIntProperty(DEBUG_STATEMENT, 0, 2, 0);
    }

	// SQLite
	static final String SQLITE_SERVICE           = "sqlite.service";
	static final boolean SQLITE_SERVICE_DEFAULT  = false;
	static final String SQLITE_CACHE_SIZE        = "sqlite.cache_size";
	static final int SQLITE_CACHE_SIZE_DEFAULT   = -1;
	static final String SQLITE_PAGE_SIZE         = "sqlite.page_size";
	static final int SQLITE_PAGE_SIZE_DEFAULT    = 1024 * 4;
	static final String SQLITE_SYNCHRONOUS       = "sqlite.synchronous";
    static final String SQLITE_SYNCHRONOUS_DEFAULT = "FULL";
	static final String SQLITE_JOURNAL_MODE      = "sqlite.journal_mode";
    static final String SQLITE_JOURNAL_MODE_DEFAULT = "DELETE";
	static final String SQLITE_JOURNAL_SIZE_LIMIT= "sqlite.journal_size_limit";
	static final int SQLITE_JOURNAL_SIZE_LIMIT_DEFAULT= -1;
	static final String SQLITE_AUTO_VACUUM       = "sqlite.auto_vacuum";
    static final String SQLITE_AUTO_VACUUM_DEFAULT = "none";
	static final String SQLITE_LOCKING_MODE      = "sqlite.locking_mode";
    static final String SQLITE_LOCKING_MODE_DEFAULT = "NORMAL";
    static final String SQLITE_SHARED_CACHE      = "sqlite.shared_cache";
    static final boolean SQLITE_SHARED_CACHE_DEFAULT = false;
    static final String SQLITE_ASYNCIO           = "sqlite.asyncio";
    /**
     * True unless ConfigRoot reports a hosted run.
     */
    static boolean SQLITE_ASYNCIO_DEFAULT        = !ConfigRoot.isHosted();
    static final String SQLITE_ASYNCIO_QUEUESIZE = "sqlite.asyncio.queuesize";
    /**
     * 2 * 1024 * 1024 = 2097152.
     */
    static int SQLITE_ASYNCIO_QUEUESIZE_DEFAULT  = 1024 * 1024 * 2;
    static final String SQLITE_PROFILE           = "sqlite.profile";
    static boolean SQLITE_PROFILE_DEFAULT        = false;

    // Internal
    static final String SCHEMA_VERSION_NUMBER    = "schema.version";
    // This version number is written to the database signature.
    static final int SCHEMA_VERSION_CURRENT      = 101;

	// Sqlite driver settings
	static final String SQLITE_DRIVER = "sqlite.driver";


    Properties getProperties() {
		// Fast path once the cache is set; the synchronized re-check returns a value another
		// thread has already stored.
		if (properties != null) {
			return properties;
		}

		synchronized (this) {
			if (properties != null) {
				return properties;
			}
		}

		// This local shadows the field, so the cache is assigned only at the end, after loading
		// has finished or failed.
		Properties properties = new Properties();

		String configFile = null;
		configFile = getSystemProperty(CONFIG_FILE);
		// On a device the fixed file, when present, replaces any file named by the system
		// property; hosted runs use only the property.
		if (!ConfigRoot.isHosted()) {
			File f = new File(CONFIG_FILE_DEVICE);
			if (f.exists()) {
				configFile = CONFIG_FILE_DEVICE;
			}
		}

		if (configFile != null) {

			logger.fine("Using " + configFile);
			try (FileInputStream in = new FileInputStream(configFile)) {
				properties.load(in);
                // A number above 0 turns debug on. Anything that is not an integer falls back to
                // Boolean.parseBoolean, so 'true' turns it on while 'yes' or '-1' leave it off.
                String debug = properties.getProperty("debug", "0");
				if (debug != null) {
                    try {
                        if (Integer.parseInt(debug) > 0) {
        					this.debug = true;
                            System.out.println("Using " + configFile);
                        }
                    }
                    catch (NumberFormatException e) {
                        if (Boolean.parseBoolean(debug)) {
    					    this.debug = true;
                            System.out.println("Using " + configFile);
                        }
                    }
				}
			} catch (IOException e) {
				// A missing or unreadable file is reported, not rethrown. Whatever was loaded is
				// still cached, so absent options take their defaults and the file is not tried
				// again.
				System.out.println("ActiveRecord config.file '" + configFile + "' cannot be found. Using default settings");
			}
		} else {
			logger.fine("No config.file specified");
		}

		this.properties = properties;
		return this.properties;
	}

	String getProperty(String propertyName) {
		return getProperty(propertyName, null);
	}

	String getProperty(String propertyName, String defaultValue) {
		Properties properties = getProperties();

		// A key absent from the file falls back to defaultValue; with debug on, both branches log
		// the name and the value used.
		String property = properties.getProperty(propertyName);
		if (property == null) {
			property = defaultValue;
			if (debug)
				logger.info(propertyName + " = null (" + property + ")");
		} else {
			if (debug)
				logger.info(propertyName + " = " + property);
		}

		return property;
	}

    /**
     * An absent key returns defaultValue unclamped. A present value is clamped into
     * minValue..maxValue: database.sessions=50 gives min(50,10)=10, and 0 gives 1.
     * Integer.parseInt throws NumberFormatException on a non-numeric entry.
     */
    int getIntProperty(String propertyName, int minValue, int maxValue,
            int defaultValue) {
        String string = getProperty(propertyName);
        if (string == null) {
            return defaultValue;
        }

        int value = Integer.parseInt(string);
        return Math.max(minValue, Math.min(value, maxValue));
    }

    /**
     * Only a case-insensitive 'true' gives true; any other present value, such as '1', gives false
     * even when the default is true.
     */
    boolean getBooleanProperty(String propertyName,
            boolean defaultValue) {
        String string = getProperty(propertyName);
        if (string == null) {
            return defaultValue;
        }

        return Boolean.parseBoolean(string);
    }

    // Sqlite options
    boolean sqliteService = getBooleanProperty(SQLITE_SERVICE, SQLITE_SERVICE_DEFAULT);
    String sqliteSynchronous = getProperty(SQLITE_SYNCHRONOUS, SQLITE_SYNCHRONOUS_DEFAULT);
    String sqliteLockingMode = getProperty(SQLITE_LOCKING_MODE, SQLITE_LOCKING_MODE_DEFAULT);
    boolean sqliteSharedCache = getBooleanProperty(SQLITE_SHARED_CACHE, SQLITE_SHARED_CACHE_DEFAULT);
    boolean sqliteAsyncIO = getBooleanProperty(SQLITE_ASYNCIO, SQLITE_ASYNCIO_DEFAULT);
    int sqliteAsyncIOQueueSize = getIntProperty(SQLITE_ASYNCIO_QUEUESIZE, 0, Integer.MAX_VALUE, SQLITE_ASYNCIO_QUEUESIZE_DEFAULT);
    boolean sqliteProfile = getBooleanProperty(SQLITE_PROFILE, SQLITE_PROFILE_DEFAULT);

    String sqliteJournalMode = getProperty(SQLITE_JOURNAL_MODE, SQLITE_JOURNAL_MODE_DEFAULT);
    int sqliteJournalSizeLimit = getIntProperty(SQLITE_JOURNAL_SIZE_LIMIT, -1, Integer.MAX_VALUE, SQLITE_JOURNAL_SIZE_LIMIT_DEFAULT);
    String sqliteAutoVacuum = getProperty(SQLITE_AUTO_VACUUM, SQLITE_AUTO_VACUUM_DEFAULT);
    int sqliteCacheSize = getIntProperty(SQLITE_CACHE_SIZE, -1, Integer.MAX_VALUE, SQLITE_CACHE_SIZE_DEFAULT);
    int sqlitePageSize = getIntProperty(SQLITE_PAGE_SIZE, -1, Integer.MAX_VALUE, SQLITE_PAGE_SIZE_DEFAULT);

    // Internal
    int schemaVersionNumber = getIntProperty(SCHEMA_VERSION_NUMBER, -1, Integer.MAX_VALUE, SCHEMA_VERSION_CURRENT);

    // Sqlite driver options
    final String sqliteDriver = getProperty(SQLITE_DRIVER, SqliteAccess.SQLITE_JDBC_DRIVER_NAME);

    /**
     * Clamped to 1..10, with 5 when absent.
     */
    final int databaseSessions = getIntProperty(DATABASE_SESSIONS, 1, DATABASE_MAX_SESSIONS_COUNT, DATABASE_DEFAULT_SESSIONS_COUNT);

    /**
     * Read on each call and clamped to 3000..3600000, so 1000 becomes 3000; an absent key gives
     * 60000.
     */
    int getSessionTimeout() {
        return getIntProperty(SESSION_TIMEOUT, 3000, 3600000, SESSION_TIMEOUT_DEFAULT);
    }

}
