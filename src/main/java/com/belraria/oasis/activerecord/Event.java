package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import com.belraria.oasis.util.SQLiteJSONHelper;

public class Event {
	long id;
	String description;
	String value;
	String[] fields;
	Event(Database database, Event.Type type, Class<? extends ActiveRecordBase> objectClass, long id, Relationship<?> relationship, Class<? extends ActiveRecordBase> associateClass, long associateId) {
		throw new UnsupportedOperationException();
	}
	static Event createClassCreatedEvent(Database database, Class<? extends ActiveRecordBase> arClass) {
		throw new UnsupportedOperationException();
	}
	static Event createTableCreatedEvent(Database database, Class<? extends ActiveRecordBase> arClass) {
		throw new UnsupportedOperationException();
	}
	public Event.Type getType() {
		throw new UnsupportedOperationException();
	}
	public long getAssociateId() {
		throw new UnsupportedOperationException();
	}
	public Class<? extends ActiveRecordBase> getObjectClass() {
		throw new UnsupportedOperationException();
	}
	public Class<? extends ActiveRecordBase> getAssociateClass() {
		throw new UnsupportedOperationException();
	}
	public ActiveRecordBase getRecord() throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}

	/** Hands the events of one committed transaction to the observers of their classes (called once per outermost commit). */
	static void deliver(Database database, List<Event> events) {
		throw new UnsupportedOperationException();
	}

	public enum Type {
		CREATED, DELETED, CHANGED, ASSOCIATED, UNASSOCIATED, TABLE_CREATED, CLASS_CREATED, CLASS_REFRESH_NEEDED;
	}
}
