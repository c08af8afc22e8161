/*
 * Base for row objects that expose properties and JSON forms; toString gives the JSON text, and
 * database access goes through a class reference built lazily from the runtime class.
 */
package com.belraria.oasis.activerecord;

import org.json.JSONObject;

abstract class AbstractRow implements ActiveRow {
	transient ActiveClassRef<ActiveRecordBase> classRef;

    public abstract long getId();
	
	public abstract Object getProperty(String name);
	public abstract void setProperty(String name, Object val);

	public abstract JSONObject toJSONObject();

    abstract JSONObject toJSONObjectAllStrings();

	public String toJSONString() {
		return toJSONObject().toString();
	}

	String toJSONAllStrings() {
		return toJSONObjectAllStrings().toString();
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	ActiveClassRef<ActiveRecordBase> getClassRef() {
		// classRef is transient, so it is null after Java deserialization as well as before first
		// use; it is then rebuilt from getClass().
		if (classRef == null) {
			classRef = ActiveClassRef.create((Class<ActiveRecordBase>) (Class<?>) this.getClass());
		}

		return classRef;
	}

	public final Database getDatabase() {
		return getClassRef().getDatabase();
	}

    public final Database checkDatabase() {
		return getClassRef().checkDatabase();
	}

	final void doSetDatabase(Database database) {
		getClassRef().setDatabase(database);
	}

}
