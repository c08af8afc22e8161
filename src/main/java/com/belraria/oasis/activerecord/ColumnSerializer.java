package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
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
	 * Binds value to parameter index as this column's type stores it; null binds SQL NULL. A value
	 * of another class than the column's is bound by its own class (Attribute's rule).
	 */
	void setValueToPreparedStatement(PreparedStatement ps, int index, Object value)
			throws SQLException, ActiveRecordException {
		if (kind == Kind.ONE && value instanceof Association.One) {
			value = getAssociateId((Association.One<?>) value);
		}
		if (value == null) {
			ps.setNull(index, Types.NULL);
			return;
		}
		switch (kind) {
		case LONG:
		case ONE:
			if (value instanceof Number) {
				ps.setLong(index, ((Number) value).longValue());
				return;
			}
			break;
		case INT:
			if (value instanceof Number) {
				ps.setInt(index, ((Number) value).intValue());
				return;
			}
			break;
		case SHORT:
			if (value instanceof Number) {
				ps.setShort(index, ((Number) value).shortValue());
				return;
			}
			break;
		case BYTE:
			if (value instanceof Number) {
				ps.setByte(index, ((Number) value).byteValue());
				return;
			}
			break;
		case BOOLEAN:
			if (value instanceof Boolean) {
				ps.setBoolean(index, (Boolean) value);
				return;
			}
			break;
		case DOUBLE:
			if (value instanceof Number) {
				ps.setDouble(index, ((Number) value).doubleValue());
				return;
			}
			break;
		case FLOAT:
			if (value instanceof Number) {
				ps.setFloat(index, ((Number) value).floatValue());
				return;
			}
			break;
		case CHAR:
		case STRING:
			ps.setString(index, String.valueOf(value));
			return;
		case DATE:
			if (value instanceof Date) {
				ps.setLong(index, Attribute.dateToLong((Date) value));
				return;
			}
			break;
		case BLOB:
			if (value instanceof byte[]) {
				// Same rule as Attribute: Base64 text under the javasqlite driver.
				if (SqliteAccess.driver == SqliteAccess.JAVASQLITE_JDBC_DRIVER) {
					ps.setString(index, Base64.encodeBytes((byte[]) value));
				} else {
					ps.setBytes(index, (byte[]) value);
				}
				return;
			}
			break;
		case URL:
			if (value instanceof URL) {
				ps.setString(index, ((URL) value).toExternalForm());
				return;
			}
			break;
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
	 * Reads column index as this column's type: a boxed value, null for SQL NULL (primitives: their
	 * zero, NaN for double and float). A belongs-to column gives the associate id as a Long.
	 */
	Object getValueFromResultSet(ResultSet rs, int index) throws SQLException, ActiveRecordException {
		boolean primitive = type.isPrimitive();
		Object value;
		switch (kind) {
		case LONG:
		case ONE:
			value = rs.getLong(index);
			break;
		case INT:
			value = rs.getInt(index);
			break;
		case SHORT:
			value = rs.getShort(index);
			break;
		case BYTE:
			value = (byte) rs.getInt(index);
			break;
		case BOOLEAN:
			value = rs.getInt(index) != 0;
			break;
		case DOUBLE:
			value = rs.getDouble(index);
			if (rs.wasNull()) {
				return primitive ? Double.NaN : null;
			}
			return value;
		case FLOAT:
			value = rs.getFloat(index);
			if (rs.wasNull()) {
				return primitive ? Float.NaN : null;
			}
			return value;
		case CHAR: {
			String str = rs.getString(index);
			if (str == null || str.length() == 0) {
				return primitive ? Character.valueOf('\0') : null;
			}
			return str.charAt(0);
		}
		case STRING:
			return rs.getString(index);
		case DATE: {
			long time = rs.getLong(index);
			return rs.wasNull() ? null : Attribute.longToDate(type, time);
		}
		case BLOB:
			if (SqliteAccess.driver == SqliteAccess.JAVASQLITE_JDBC_DRIVER) {
				String str = rs.getString(index);
				return (str == null) ? null : Base64.decode(str);
			}
			return rs.getBytes(index);
		case URL: {
			String str = rs.getString(index);
			return (str == null) ? null : Attribute.stringToUrl(str);
		}
		default:
			throw new ActiveRecordException("UnsupportedType " + type.getName());
		}
		// Integer kinds: their zero for a primitive, null for a boxed type.
		if (rs.wasNull() && !primitive) {
			return null;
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
