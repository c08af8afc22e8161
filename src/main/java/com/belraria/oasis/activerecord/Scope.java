package com.belraria.oasis.activerecord;

/**
 * Makes a database current on this thread until leave(); scopes nest, and leaving one restores
 * the database that was current before it.
 */
class Scope {
	private static final ThreadLocal<Scope> current = new ThreadLocal<Scope>();

	private final Database database;
	private final Scope previous;

	private Scope(Database database, Scope previous) {
		this.database = database;
		this.previous = previous;
	}

	static Scope use(Database database) {
		Scope scope = new Scope(database, current.get());
		current.set(scope);
		return scope;
	}

	/** The database made current on this thread by use(), else the default database. */
	static Database getCurrentDatabase() {
		Scope scope = current.get();
		if (scope != null && scope.database != null) {
			return scope.database;
		}
		return DatabaseManager.getDatabase();
	}

	/** Restores what was current before this scope; scopes opened inside it and not left end too. */
	void leave() {
		for (Scope scope = current.get(); scope != null; scope = scope.previous) {
			if (scope == this) {
				if (previous == null) {
					current.remove();
				} else {
					current.set(previous);
				}
				return;
			}
		}
	}
}
