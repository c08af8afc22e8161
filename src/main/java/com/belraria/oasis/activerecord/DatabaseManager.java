package com.belraria.oasis.activerecord;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the one Settings of the process and the open databases, one Database per path. The
 * default database is dbdata/PalmDatabase.db3 under the working folder, unless the settings name
 * another one with database.default.
 */
public class DatabaseManager {
	static final String DEFAULT_DATABASE_DIR = "dbdata";
	static final String DEFAULT_DATABASE_NAME = "PalmDatabase";
	static final String DATABASE_SUFFIX = ".db3";

	private static final DatabaseManager instance = new DatabaseManager();

	private final Settings settings = new Settings();
	/** Databases by normalized absolute path (":memory:" for the in-memory one) */
	private final Map<String, Database> databases = new HashMap<String, Database>();

	private DatabaseManager() {
	}

	static DatabaseManager getInstance() {
		return instance;
	}

	/** The default database */
	static Database getDatabase() {
		String path = getSettings().getProperty(Settings.DATABASE_DEFAULT);
		if (path == null) {
			path = createDatabasePath(null, DEFAULT_DATABASE_NAME, false);
		}
		return instance.findDatabase(path);
	}

	static Settings getSettings() {
		return instance.settings;
	}

	/**
	 * Path of the database file "name" (plus the .db3 suffix) in dir, or in the dbdata folder of
	 * the working folder when dir is null. With createDir the folder is made when missing.
	 */
	static String createDatabasePath(String dir, String name, boolean createDir) {
		File folder = new File(dir == null ? DEFAULT_DATABASE_DIR : dir);
		if (createDir && !folder.isDirectory()) {
			folder.mkdirs();
		}
		return new File(folder, name + DATABASE_SUFFIX).getPath();
	}

	/** The one Database of this path, made on first use. */
	synchronized Database findDatabase(String path) {
		String key = SqliteAccess.isMemoryDatabase(path) ? path
				: new File(path).getAbsoluteFile().toPath().normalize().toString();
		Database database = databases.get(key);
		if (database == null) {
			database = new Database(path);
			databases.put(key, database);
		}
		return database;
	}
}
