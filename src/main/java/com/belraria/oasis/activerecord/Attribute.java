/*
 * Holds one column/value pair for a record and converts values between Java objects and JDBC by
 * each column's Java type. setValueToPreparedStatement and getValueFromResultSet are the write and
 * read halves of that conversion and must agree: dates travel as epoch milliseconds, and byte
 * arrays travel as Base64 text under one SQLite driver. Static helpers copy attributes into and
 * out of records through ActiveColumn, emit JSON fragments from result rows, and help migrations
 * stamp _mod_num and list existing columns. The nested Map keys attributes by column name.
 */
package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.Base64;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Attribute implements Cloneable {
	/**
	 * Source of the name, Java type and SQL type; equals and hashCode depend on it, so changing it
	 * while the attribute sits in a hash-based collection strands the entry.
	 */
	Column column;
	Object value;
	
	public Attribute(Column column) {
		this.column = column;
	}
	
	public Attribute(Column column, Object value) {
		this(column);
		this.value = value;
	}
	
	public Attribute(String name, Class<?> typeClass, Object value) {
		this (new DynamicColumn(name, typeClass), value);
	}
	
	public Attribute(String name, Class<?> typeClass) {
		this (new DynamicColumn(name, typeClass));
	}
	
	public Column getColumn() {
		return column;
	}
	
	public void setColumn(Column column) {
		this.column = column;
	}
	
	public Object getValue() {
		return value;
	}
	
	/**
	 * Casts directly, so a non-String value throws ClassCastException instead of being converted.
	 */
	public String getString() {
		return (String)value;
	}
	
	public String getName() {
		return column.getName();
	}
	
	/**
	 * Yields the value only when the column's SQL type is INTEGER; any other SQL type gives null
	 * even for a non-null value, and an INTEGER column holding a non-Long value throws
	 * ClassCastException.
	 */
	public Long getLong() {
		if (value == null) {
			return null;
		} else if (column.getSqlType() == Column.Type.SQL_TYPE_INTEGER) {
			return (Long)value;
		}
		return null;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	public void setLong(Long value) {
		this.value = value;
	}
	
	public void setString(String value) {
		this.value = value;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
	 */
	static boolean equal(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
    }
	
	@Override
	public Attribute clone() {
		Attribute copy = null;
		try {
			copy = (Attribute) super.clone();
		} catch (CloneNotSupportedException e) {
		    throw new RuntimeException("unable to clone");
		}
		return copy;
	}

	@Override
    public int hashCode() {
		// Hashes only the column; attributes that equals treats as equal always share a column, so
		// this stays consistent, and values that differ only by value land in the same bucket.
		return getColumn().hashCode();
    }

	@Override
    public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
	    if (o == null) {
			return false;
		}
	    if (!(o instanceof Attribute)) {
			return false;
		}
	    final Attribute that = (Attribute) o;
	    return column.equals(that.column) && equal(value, that.value);
    }
	
	Object getValueFromResultSet(ResultSet rs, int index) throws ActiveRecordException {
		return getValueFromResultSet(getColumn(), rs, index);
	}

	/**
	 * Appends one "name":value pair and returns whether the next pair needs a comma; e.g. the
	 * first non-null column with needComma false writes "title":<json> and returns true, so the
	 * next call prepends ','.
	 */
	static boolean appendJSONAttribute(StringBuilder sb, Column column, ResultSet rs, int columnIndex, 
			boolean needComma) throws ActiveRecordException {
		String name = column.getName();
		// Underscore-prefixed bookkeeping columns such as _mod_num, foreign keys and null values
		// are left out; needComma is passed back unchanged so the separator state carries past the
		// skipped column.
		if (name.startsWith("_") || column.isForeignKey()) {
			return needComma;
		}
		Object value = column.getValueFromResultSet(rs, columnIndex);
		if (value == null)
		{
			return needComma;
		}
		if (needComma) {
			sb.append(',');
		}
		sb.append('\"');
		sb.append(name);
		sb.append("\":");
		sb.append(column.valueToJSONString(value));
		return true;
	}

	static long dateToLong(Date date) throws ActiveRecordException {
		return date.getTime();
	}

	static void setValueToPreparedStatement(PreparedStatement ps, int index, Object value) throws ActiveRecordException {
		// SQL NULL is bound as Types.NULL whatever the column's declared type.
		if (value == null) {
			try {
				ps.setNull(index, java.sql.Types.NULL);
			} catch (SQLException e) {
				throw new ActiveRecordException(e);
			}
			return;
		}
		Class<?> type = value.getClass();
		try {
			if (type.isPrimitive()) {
				if (type.equals(Long.TYPE)) {
					ps.setLong(index, (Long)value);
				} else if (type.equals(Integer.TYPE)) {
					ps.setInt(index, (Integer)value);
				} else if (type.equals(Double.TYPE)) {
					ps.setDouble(index, (Double)value);
				} else if (type.equals(Boolean.TYPE)) {
					ps.setBoolean(index, (Boolean)value);
				} else if (type.equals(Character.TYPE)) {
					ps.setString(index, String.valueOf(value));
				} else if (type.equals(Float.TYPE)) {
					ps.setFloat(index, (Float)value);
				} else if (type.equals(Short.TYPE)) {
					ps.setShort(index, (Short)value);
				} else if (type.equals(Byte.TYPE)) {
					ps.setByte(index, (Byte)value);
				} else {
					ps.setObject(index, value);
					throw new ActiveRecordException("UnsupportedType " + type.getName());
				}
			} else {
				if (type.equals(Long.class)) {
					ps.setLong(index, (Long)value);
				} else if (type.equals(Integer.class)) {
					ps.setInt(index, (Integer)value);
				} else if (type.equals(String.class)) {
					ps.setString(index, (String)value);
				} else if (Date.class.isAssignableFrom(type)) {
					// Dates are written as epoch milliseconds; the read side turns the long back
					// into the requested Date subclass through longToDate.
					ps.setLong(index, Attribute.dateToLong((Date)value));
				} else if (type.equals(Double.class)) {
					ps.setDouble(index, (Double)value);
				} else if (type.equals(Boolean.class)) {
					ps.setBoolean(index, (Boolean)value);
				} else if (type.equals(Character.class)) {
					ps.setString(index, String.valueOf(value));
				} else if (type.equals(Float.class)) {
					ps.setFloat(index, (Float)value);
				} else if (type.equals(Short.class)) {
					ps.setShort(index, (Short)value);
				} else if (type.equals(Byte.class)) {
					ps.setByte(index, (Byte)value);
				} else if (type == byte[].class) {
					if (SqliteAccess.driver == SqliteAccess.JAVASQLITE_JDBC_DRIVER) {
						ps.setString(index, Base64.encodeBytes((byte[])value));
					} else {
						ps.setBytes(index, (byte[])value);
					}
				} else if (type == URL.class) {
					ps.setString(index, ((URL)value).toExternalForm());
				} else {
					ps.setObject(index, value);
					throw new ActiveRecordException("UnsupportedType " + type.getName());
				}
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}
	
    static Object getValueFromResultSet(Column column, ResultSet rs, int index) throws ActiveRecordException {
	    // Dispatches on the column's Java type, not on its SQL type.
	    return getValueFromResultSet(column.getType(), rs, index);
    }

	/**
	 * Date and java.sql.Date are built directly; any other Date subclass needs an accessible
	 * no-argument constructor, and reflection failures are rethrown as ActiveRecordException.
	 */
	static Date longToDate(Class<?> type, long longValue)
            throws ActiveRecordException {
	    Date date;
	    if (type.equals(Date.class)) {
	    	date = new Date(longValue);
	    } else if (type.equals(java.sql.Date.class)) {
	    	date = new java.sql.Date(longValue);
	    } else {
		    try {
		    	date = (Date)type.newInstance();
		    } catch (InstantiationException e) {
			    throw new ActiveRecordException(e);
		    } catch (IllegalAccessException e) {
			    throw new ActiveRecordException(e);
		    }				
		    date.setTime(longValue);
	    }
	    return date;
    }
	
	static URL stringToUrl(String string)
			throws ActiveRecordException {
		try {
	    	return new URL(string);
		} catch (MalformedURLException e) {
			throw new ActiveRecordException(e);
		}
	}
	
	static Object getValueFromResultSet(Class<?> type, ResultSet rs, int index)
    throws ActiveRecordException {
		try {
			Object value = null;
			// Primitive and boxed types share the read calls, but only the primitive branch turns
			// SQL NULL into a non-null default.
			if (type.isPrimitive()) {
				if (type == Long.TYPE) {
					value = rs.getLong(index);
				} else if (type == Integer.TYPE) {
					value = rs.getInt(index);
				} else if (type == Double.TYPE) {
					value = rs.getDouble(index);
					if (rs.wasNull())
					{
						value = Double.NaN;
					}
					return value;
				} else if (type == Boolean.TYPE) {
					// Booleans are stored as integers: any non-zero value reads as true, 0 as
					// false.
					value = rs.getInt(index) != 0;
				} else if (type == Character.TYPE) {
					String str = rs.getString(index);
					// Only the first character is kept; a null or empty string yields null.
					value = (str == null || str.length() == 0) ? null : str.charAt(0);
				} else if (type == Float.TYPE) {
					value = rs.getFloat(index);
					if (rs.wasNull())
					{
						value = Float.NaN;
					}
					return value;
				} else if (type == Short.TYPE) {
					value = rs.getShort(index);
				} else if (type == Byte.TYPE) {
					// Read as int, then narrowed, so out-of-range values wrap; e.g. 300 becomes
					// 44.
					value = (byte)rs.getInt(index);
				} else {
					throw new ActiveRecordException("UnsupportedType " + type.getName());
				}
			} else {
				if (type == Long.class) {
					value = rs.getLong(index);
				} else if (type == Integer.class) {
					value = rs.getInt(index);
				} else if (type == String.class) {
					value = rs.getString(index);
				} else if (Date.class.isAssignableFrom(type)) {
					value = longToDate(type, rs.getLong(index));
				} else if (type == Double.class) {
					value = rs.getDouble(index);
				} else if (type == Boolean.class) {
					value = rs.getInt(index) != 0;
				} else if (type == Character.class) {
					String str = rs.getString(index);
					if( str != null && str.length() > 0) {
						value = str.charAt(0);
					}
				} else if (type == Float.class) {
					value = rs.getFloat(index);
				} else if (type == Short.class) {
					value = rs.getShort(index);
				} else if (type == Byte.class) {
					value = (byte)rs.getInt(index);
				} else if (type == byte[].class) {
					if (SqliteAccess.driver == SqliteAccess.JAVASQLITE_JDBC_DRIVER) {
						String str = rs.getString(index);
						if (str != null) {
						    value = Base64.decode(str);
						}
					} else {
						value = rs.getBytes(index);
					}
				} else if (type == URL.class) {
					String str = rs.getString(index);
					if (str != null) {
						value = stringToUrl(str);
					}
				} else {
					// Column.Type classes stand for declared SQL types, and only primary keys are
					// readable, as long row ids; any other such type is rejected.
					if (Column.Type.class.isAssignableFrom(type)) {
						if (Column.Type.PrimaryKey.class.isAssignableFrom(type)) {
							value = rs.getLong(index);
						}
						else {
							throw new ActiveRecordException("UnsupportedType " + type.getName());
						}
					} else {
						throw new ActiveRecordException("UnsupportedType " + type.getName());
					}
				}				
			}
			// Has to follow the read because JDBC reports NULL only after a getter; it turns the 0
			// or false a getter returns for SQL NULL into null.
			if (rs.wasNull()) {
				value = null;
	        }
			return value;
		} catch (SQLException e) {
        	throw new ActiveRecordException("UnsupportedType " + type.getName(), e);
        } catch (SecurityException e) {
			throw new ActiveRecordException(e);
        }
    }
	
	/**
	 * Each attribute starts with a null value and follows the order of the columns list.
	 */
	public static List<Attribute> createList(List<Column> columns) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (Column column : columns) {
			attributes.add(new Attribute(column));
		}
		return attributes;
	}
	
	/**
	 * Keyed by the name at insertion time; putting a second attribute with the same name replaces
	 * the first.
	 */
	public static class Map extends HashMap<String, Attribute> {
		private static final long serialVersionUID = 1L;

		public void put(Attribute attribute) {
			put(attribute.getName(), attribute);
		}
		
		/**
		 * The name must already be present; otherwise get returns null and this throws
		 * NullPointerException.
		 */
		public void setValue(String name, Object value) {
			Attribute attribute = get(name);
			attribute.setValue(value);
		}
		
		public Object getValue(String name) {
			Attribute attribute = get(name);
			if (attribute != null) {
				return attribute.getValue();
			}
			return null;
		}
	}
	
	/**
	 * A null collection gives null rather than an empty map; on duplicate names the attribute
	 * appearing later wins.
	 */
	public static Map createMap(Collection<Attribute> attributes) {
		if (attributes == null) {
			return null;
		}
		Map map = new Map();
		for (Attribute attribute : attributes) {
			map.put(attribute);
		}
		return map;
	}

	/**
	 * Only writeable ActiveColumn columns are copied into the record; attributes on other columns
	 * are skipped without error.
	 */
	public static <T extends ActiveRecordBase> void set(T record, Attribute attribute) throws ActiveRecordException {
		if (attribute.column instanceof ActiveColumn)
		{
			ActiveColumn activeColumn = (ActiveColumn)attribute.column;
			if (activeColumn.isWriteable())
			{
				activeColumn.setValue(record, attribute.getValue());
			}
		}
	}
	
	public static <T extends ActiveRecordBase> void set(T record, Collection<Attribute> attributes) throws ActiveRecordException {
		for(Attribute attribute : attributes) {
			set(record, attribute);
		}
	}
	
	/**
	 * Walks the record's columns in iterator order and reads only ActiveColumn columns, so other
	 * columns are absent from the result rather than present with null.
	 */
	public static <T extends ActiveRecordBase> List<Attribute> getList(T record) throws ActiveRecordException {
		List<Attribute> attributes = new ArrayList<Attribute>();
		Iterator<Column> iter = record.getColumnsIterator();
		while (iter.hasNext()) {
			Column column = iter.next();
			if (column instanceof ActiveColumn)
			{
				ActiveColumn activeColumn = (ActiveColumn)column;
				Object value = activeColumn.getValue(record);
				attributes.add(new Attribute(column, value));
			}
		}
		return attributes;
	}
	
	/**
	 * The next modification number takes the first placeholder, so any where parameters are
	 * appended after it; e.g. where "id = ?" with param 7 binds (modNum, 7). The session only
	 * fetches the number and is released in finally, while the UPDATE waits in the batch until it
	 * runs.
	 */
	public static void updateModNum(Migration<? extends ActiveRecordBase> migration, Batch b, String tableName, String where, Object... params) throws ActiveRecordException {
		Session session = migration.getDatabase().getSession();
    	try {
    		Long modNum = ModificationNumber.getNext(session);
    		if (params.length > 0) {
    			List<Object> fullParams = new ArrayList<Object>();
    			fullParams.add(modNum);
    			fullParams.addAll(Arrays.asList(params));  
	    		b.sqlWrite("UPDATE " + tableName + " SET _mod_num = ? WHERE " + where, fullParams.toArray());
    		} else {
	    		b.sqlWrite("UPDATE " + tableName + " SET _mod_num = ? WHERE " + where, modNum);	    		
    		}
    	} finally {
    		Session.release(session);
    	}
	}
	
	/**
	 * Compares exact, case-sensitive names against the columns the database currently reports for
	 * the migration's table; a null name is never found.
	 */
	public static boolean columnExists(Migration<? extends ActiveRecordBase> migration, String columnName) throws ActiveRecordException {
		if (columnName == null) {
			return false;
		}
		
		List<Column> columns = migration.classRef.getInfo().getTable().getColumns(migration.getDatabase());
		for (Column column : columns) {
			String name = column.getName();
			if (name.equals(columnName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills both builders from the table's current columns minus the exclusions; e.g. columns a
	 * and b with b excluded give "a <type>" and "a", and with nothing excluded "a <type>,b <type>"
	 * and "a,b".
	 */
	public static <T extends ActiveRecordBase> void getOldTableColumnStrings(StringBuilder withTypes,
			                                                                 StringBuilder withoutTypes,
			                                                                 Migration<? extends ActiveRecordBase> migration,
			                                                                 String... columnsToExclude)
		throws ActiveRecordException {

		// If either builder is null, neither is touched.
		if (withTypes == null || withoutTypes == null) {
			return;
		}
		List<Column> columns = migration.classRef.getInfo().getTable().getColumns(migration.getDatabase());
		String delim = "";
		for (Column column : columns) {
			String name = column.getName();
			if (!shouldExcludeColumn(name, columnsToExclude)) {
				String type = column.getSqlCreateTableType();
				withTypes.append(delim + name);
				withTypes.append(" ");
				withTypes.append(type);
				withoutTypes.append(delim + name);
				// The delimiter starts empty so the first kept column has no leading comma;
				// excluded columns never switch it on.
				if (delim.length() == 0) {
					delim = ",";
				}
			}
		}
	}

	/**
	 * A null column name is never excluded, and null entries in the exclusion list are skipped;
	 * the first exact match ends the scan.
	 */
	private static boolean shouldExcludeColumn(String colName, String[] columnsToExclude) {
		boolean shouldExclude = false;

		if (colName == null) {
			return shouldExclude;
		}

		for (int i = 0; i < columnsToExclude.length; i++) {
			if (columnsToExclude[i] != null && colName.equals(columnsToExclude[i])) {
				shouldExclude = true;
				break;
			}
		}

		return shouldExclude;
	}

}
