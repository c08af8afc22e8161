package com.belraria.oasis.activerecord;

import java.util.HashSet;
import java.util.Set;

/**
 * A data migration of one record class in one database, for migration code run at boot. It is
 * what Attribute.columnExists, getOldTableColumnStrings and updateModNum work on.
 */
public class Migration<T extends ActiveRecordBase> {
	/**
	 * The classes migrated since boot last finished its migrations.
	 */
	private static final Set<Class<? extends ActiveRecordBase>> migratedClasses =
			new HashSet<Class<? extends ActiveRecordBase>>();

	ActiveClassRef<T> classRef;

	/**
	 * A null database means the thread's current database.
	 */
	public Migration(Class<T> arClass, Database database) {
		classRef = ActiveClassRef.create(database, arClass);
		synchronized (migratedClasses) {
			migratedClasses.add(arClass);
		}
	}

	static void resetMigratedClasses() {
		synchronized (migratedClasses) {
			migratedClasses.clear();
		}
	}

	Database getDatabase() {
		return classRef.getDatabase();
	}
}
