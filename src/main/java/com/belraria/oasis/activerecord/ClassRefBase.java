package com.belraria.oasis.activerecord;

/**
 * Reference to a record class, optionally bound to a database. An unbound reference works on the
 * thread's current database (Scope), else the default one.
 */
abstract class ClassRefBase {
	Database database;
	ClassInfo classInfo;

	ClassRefBase() {
	}
	ClassRefBase(Database database) {
		this.database = database;
	}
	ClassRefBase(Database database, ClassInfo classInfo) {
		this.database = database;
		this.classInfo = classInfo;
	}
	ClassRefBase(Database database, DatabaseClassInfo dbClassInfo) {
		this.database = database;
		if (dbClassInfo != null) {
			this.classInfo = dbClassInfo.commonClassInfo;
		}
	}
	public abstract Class<? extends ActiveRecordBase> getType();
	abstract int getId(Session session) throws ActiveRecordException;
	Database getDatabase() {
		if (database != null) {
			return database;
		}
		return Scope.getCurrentDatabase();
	}
	/** The database this reference is bound to, or null when it follows the current one. */
	Database checkDatabase() {
		return database;
	}
	void setDatabase(Database database) {
		this.database = database;
	}
	ClassInfo getInfo() {
		if (classInfo == null) {
			classInfo = ClassInfo.getClassInfo(getType());
		}
		return classInfo;
	}
	/**
	 * Builds one instance of the class the first time, so the association fields it declares
	 * register their relationships in the class info.
	 */
	ClassInfo getOrGenerateInfo(Session session) throws ActiveRecordException {
		ClassInfo info = getInfo();
		if (!info.isGenerated() && !info.isCommon()) {
			ActiveRecord.newInstance(info.arClass);
		}
		return info;
	}
	DatabaseClassInfo getDatabaseInfo(Session session) throws ActiveRecordException {
		return DatabaseClassInfo.get(session, getType());
	}
}
