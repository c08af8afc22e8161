package com.belraria.oasis.activerecord;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A row of a slice find: the id of a record and the fields the find named, in their order.
 */
public class ActiveRecordSlice extends AbstractRow implements ActiveRow.Slice {
	long id;
	Map<String, Object> properties = new LinkedHashMap<String, Object>();

	ActiveRecordSlice(ActiveClassRef<ActiveRecordBase> classRef) {
		this.classRef = classRef;
	}

	public long getId() {
		return id;
	}

	/**
	 * "id" gives the id; a field the slice does not hold gives null.
	 */
	public Object getProperty(String name) {
		if (Column.Name.ID.equals(name)) {
			return id;
		}
		return properties.get(name);
	}

	public void setProperty(String name, Object val) {
		if (Column.Name.ID.equals(name)) {
			id = ((Number) val).longValue();
		}
		else {
			properties.put(name, val);
		}
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put(Column.Name.ID, id);
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			json.put(property.getKey(), property.getValue() == null ? JSONObject.NULL : property.getValue());
		}
		return json;
	}

	JSONObject toJSONObjectAllStrings() {
		JSONObject json = new JSONObject();
		json.put(Column.Name.ID, String.valueOf(id));
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			json.put(property.getKey(), property.getValue() == null ? JSONObject.NULL : String.valueOf(property.getValue()));
		}
		return json;
	}

	/**
	 * The class ref is the sliced record class, given when the slice is read.
	 */
	@Override
	ActiveClassRef<ActiveRecordBase> getClassRef() {
		return classRef;
	}
}
