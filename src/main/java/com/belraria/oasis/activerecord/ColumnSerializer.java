package com.belraria.oasis.activerecord;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.json.JSONObject;

import com.belraria.oasis.util.Base64;

/**
 * Moves the value of one column between a record field, a statement parameter, a result column and
 * JSON text, by the column's Java type. Values are stored as Attribute stores them: dates as epoch
 * milliseconds, booleans as 0/1, chars and URLs as text, byte arrays as blobs (Base64 text under
 * the javasqlite driver), a belongs-to association as the associate's id. A SQL NULL read into a
 * primitive gives 0, false or '\0', and NaN for double and float.
 */
class ColumnSerializer {
	private enum Kind { LONG, INT, SHORT, BYTE, BOOLEAN, DOUBLE, FLOAT, CHAR, STRING, DATE, BLOB, URL, ONE }

	private final Class<?> type;
	private final Kind kind;

	private ColumnSerializer(Class<?> type, Kind kind) {
		this.type = type;
		this.kind = kind;
	}

	/**
	 * The serializer for the column's type; an ActiveRecordException for a type no column can
	 * store (enums, lists, to-many associations and the like).
	 */
	static ColumnSerializer get(Column column) throws ActiveRecordException {
		Class<?> type = column.getType();
		Kind kind = (type == null) ? null : getKind(type);
		if (kind == null) {
			throw new ActiveRecordException("UnsupportedType " + (type == null ? null : type.getName()) +
					" of column " + column.getName());
		}
		return new ColumnSerializer(type, kind);
	}

	private static Kind getKind(Class<?> type) {
		if (type == long.class || type == Long.class || Column.Type.PrimaryKey.class.isAssignableFrom(type)) {
			return Kind.LONG;
		} else if (type == int.class || type == Integer.class) {
			return Kind.INT;
		} else if (type == short.class || type == Short.class) {
			return Kind.SHORT;
		} else if (type == byte.class || type == Byte.class) {
			return Kind.BYTE;
		} else if (type == boolean.class || type == Boolean.class) {
			return Kind.BOOLEAN;
		} else if (type == double.class || type == Double.class) {
			return Kind.DOUBLE;
		} else if (type == float.class || type == Float.class) {
			return Kind.FLOAT;
		} else if (type == char.class || type == Character.class) {
			return Kind.CHAR;
		} else if (type == String.class) {
			return Kind.STRING;
		} else if (Column.Type.isSqlDate(type)) {
			return Kind.DATE;
		} else if (type == byte[].class) {
			return Kind.BLOB;
		} else if (type == URL.class) {
			return Kind.URL;
		} else if (Association.One.class.isAssignableFrom(type)) {
			return Kind.ONE;
		}
		return null;
	}

	/**
	 * Binds the field's value of object to parameter index and returns that value. With a null
	 * field (a column with no record field), object is itself the value.
	 */
	Object setFieldToPreparedStatement(Object object, Field field, PreparedStatement ps, int index)
			throws IllegalAccessException, SQLException, ActiveRecordException {
		Object value = (field == null) ? object : field.get(object);
		setValueToPreparedStatement(ps, index, value);
		return value;
	}

	/**
	 * Binds value to parameter index as Attribute binds it (by the value's own class); a belongs-to
	 * association binds its associate's id, null binds SQL NULL.
	 */
	void setValueToPreparedStatement(PreparedStatement ps, int index, Object value) throws ActiveRecordException {
		if (kind == Kind.ONE && value instanceof Association.One) {
			value = getAssociateId((Association.One<?>) value);
		}
		Attribute.setValueToPreparedStatement(ps, index, value);
	}

	/**
	 * Reads column index into the field of object and returns the value read. A belongs-to field
	 * keeps its association object and takes the id read as its associate id.
	 */
	Object getFieldFromResultSet(Object object, Field field, ResultSet rs, int index)
			throws IllegalAccessException, SQLException, ActiveRecordException {
		Object value = getValueFromResultSet(rs, index);
		if (field != null) {
			if (kind == Kind.ONE) {
				setAssociateId(field.get(object), (value == null) ? 0 : (Long) value);
			} else {
				field.set(object, value);
			}
		}
		return value;
	}

	/**
	 * Reads column index as this column's type, as Attribute reads it: a boxed value, null for SQL
	 * NULL, except a primitive, which gets its zero ('\0' for char, NaN for double and float). A
	 * belongs-to column gives the associate id as a Long.
	 */
	Object getValueFromResultSet(ResultSet rs, int index) throws SQLException, ActiveRecordException {
		if (kind == Kind.ONE) {
			long id = rs.getLong(index);
			return rs.wasNull() ? null : Long.valueOf(id);
		}
		if (type == char.class) {
			String str = rs.getString(index);
			return (str == null || str.length() == 0) ? Character.valueOf('\0') : Character.valueOf(str.charAt(0));
		}
		Object value = Attribute.getValueFromResultSet(type, rs, index);
		if (value == null && type.isPrimitive()) {
			value = Array.get(Array.newInstance(type, 1), 0);
		}
		return value;
	}

	/**
	 * JSON text of a value of this column: strings, chars and URLs quoted, byte arrays as quoted
	 * Base64, dates as epoch milliseconds, a belongs-to as the associate id; null and non-finite
	 * numbers give null.
	 */
	String valueToJSONString(Object value) {
		if (value instanceof Association.One) {
			long id = getAssociateIdOrZero((Association.One<?>) value);
			value = (id == 0) ? null : Long.valueOf(id);
		}
		if (value == null) {
			return "null";
		}
		if (value instanceof byte[]) {
			return JSONObject.quote(Base64.encodeBytes((byte[]) value));
		} else if (value instanceof Date) {
			return Long.toString(((Date) value).getTime());
		} else if (value instanceof URL) {
			return JSONObject.quote(((URL) value).toExternalForm());
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return "null";
			}
			return JSONObject.numberToString((Number) value);
		} else if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		return JSONObject.quote(value.toString());
	}

	/**
	 * The id a belongs-to association stores; null when it has no associate. The has side of a
	 * one-to-one stores no id here.
	 */
	private static Long getAssociateId(Association.One<?> association) throws ActiveRecordException {
		if (!(association instanceof Association.Right)) {
			return null;
		}
		long id = association.getId();
		return (id == 0) ? null : Long.valueOf(id);
	}

	private static long getAssociateIdOrZero(Association.One<?> association) {
		try {
			Long id = getAssociateId(association);
			return (id == null) ? 0 : id;
		} catch (ActiveRecordException e) {
			return 0;
		}
	}

	private static void setAssociateId(Object association, long id) {
		if (association instanceof BelongsTo) {
			BelongsTo<?> belongsTo = (BelongsTo<?>) association;
			// A zero id on an association with no data yet would create the data for nothing.
			if (id != 0 || belongsTo.data != null) {
				belongsTo.setAssociationId(id);
			}
		} else if (association instanceof BelongsToBase) {
			((BelongsToBase<?>) association).setCurrentAssociateId(id);
		}
	}
}
