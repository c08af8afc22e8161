/*
 * Describes one mapped column of a record table and turns its Java field type into SQLite storage
 * choices. The nested Type helper maps Java classes to integer storage codes, to SQL keywords and
 * to short type names and back. Each Column asks getType() for its class and derives its
 * create-table declaration, its integer check and its serializer from it. Values are read and
 * written through a ColumnSerializer that is fetched once per column and reused, with reflection
 * and SQL failures rewrapped as ActiveRecordException. Alias reuses another column's type and
 * serializer under a new name, and Map indexes columns by name.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply getType() and may override the flag methods (unique, localized,
 * auto-increment, read-only, sync) and getField. The base versions of these return false or null.
 */
public abstract class Column {
    /**
     * Column name as used in SQL and as the key in Map; hashCode depends only on this value.
     */
    String name;
    /**
     * Cached serializer, null until getSerializer first runs.
     */
    ColumnSerializer serializer;

    protected Column(String name) {
        setName(name);
    }

    /**
     * Reserved column names. ID also decides isPrimaryKey, so a column named exactly "id" gets a
     * primary-key declaration whatever its type.
     */
    public abstract static class Name {
        public static final String ID = "id";
        static final String _ID = "_id";
        static final String _CLASS_ID = "_class_id";
        static final String CLASS_ID = "classId";
        public static final String _MOD_NUM = "_mod_num";
        static final String _FLAGS = "_flags";

        static final String LEFT_ID = "has_id";
        static final String RIGHT_ID = "belongs_id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        static final String NUMBER = "number";
        static final String CLASS_SCHEMA = "schema";
        public static final String CLASS_NAME = "className";
        static final String TABLE_ID = "table_id";
        static final String PARENT_ID = "parent_id";
        static final String CHILD_ID = "child_id";
        static final String DEPTH = "depth";
        static final String LEFT = "left";
        static final String RIGHT = "right";
    }

    /**
     * SQL_TYPE_* are the integer codes getSqlType returns, SQL_* are declaration keywords, and
     * NAME_* are the strings that getName and getType convert between.
     */
    abstract static class Type {
        static final String SQL_INTEGER_PRIMARY_KEY_AUTOINCREMENT = "INTEGER PRIMARY KEY AUTOINCREMENT";
        static final String SQL_INTEGER_PRIMARY_KEY = "INTEGER PRIMARY KEY";
        static final int SQL_TYPE_INTEGER = 1;
        static final int SQL_TYPE_TEXT = 2;
        static final int SQL_TYPE_BLOB = 3;
        static final int SQL_TYPE_REAL = 4;
        static final String SQL_REAL = "REAL";
        static final String SQL_TEXT = "TEXT";
        static final String SQL_INTEGER = "INTEGER";
        static final String SQL_BLOB = "BLOB";

        /**
         * Marker class: a column whose getType() is this is stored as an integer and declared as a
         * plain primary key.
         */
        abstract static class PrimaryKey extends Type {
        }

        /**
         * Marker for a primary key declared with AUTOINCREMENT.
         */
        abstract static class PrimaryKeyAutoIncrement extends PrimaryKey {
        }

        /**
         * Java classes that getFromSql returns for each declared SQL keyword.
         */
        static final Class<byte[]> BLOB = byte[].class;
        static final Class<Double> REAL = Double.class;
        static final Class<Long> INTEGER = Long.class;
        static final Class<String> TEXT = String.class;

        static final String NAME_LONG = "long";
        static final String NAME_INT = "int";
        static final String NAME_DOUBLE = "double";
        static final String NAME_FLOAT = "float";
        static final String NAME_CHAR = "char";
        static final String NAME_BOOLEAN = "boolean";
        static final String NAME_SHORT = "short";
        static final String NAME_BYTE = "byte";

        static final String NAME_LONG_OBJECT = "Long";
        static final String NAME_INTEGER_OBJECT = "Integer";
        static final String NAME_STRING_OBJECT = "String";
        static final String NAME_DATE_OBJECT = "Date";
        static final String NAME_DOUBLE_OBJECT = "Double";
        static final String NAME_FLOAT_OBJECT = "Float";
        static final String NAME_CHARACTER_OBJECT = "Character";
        static final String NAME_SHORT_OBJECT = "Short";
        static final String NAME_BYTE_OBJECT = "Byte";
        static final String NAME_BLOB_OBJECT = "Blob";
        static final String NAME_URL_OBJECT = "Url";
        static final String NAME_BOOLEAN_OBJECT = "Boolean";

        /**
         * Any subclass of java.util.Date counts, so java.sql.Timestamp also maps to integer
         * storage.
         */
        static boolean isSqlDate(Class<?> type) {
            return Date.class.isAssignableFrom(type);
        }

        /**
         * Sorts a Java class into one of the four storage codes. Booleans, small integers, dates,
         * BelongsTo and primary-key markers all become SQL_TYPE_INTEGER; for example boolean.class
         * gives 1 and Double.class gives 4.
         */
        static int getSqlType(Class<?> type) {
            if (type.isPrimitive()) {
                if (type.equals(boolean.class) || type.equals(short.class) || type.equals(int.class) ||
                        type.equals(byte.class) || type.equals(long.class)) {
                    return Type.SQL_TYPE_INTEGER;
                } else if (type.equals(float.class) || type.equals(double.class)) {
                    return Type.SQL_TYPE_REAL;
                } else if (type.equals(char.class)) {
                    return Type.SQL_TYPE_TEXT;
                }
            } else {
                if (type.equals(Long.class) || type.equals(Integer.class) || isSqlDate(type) ||
                        type.equals(Boolean.class) || type.equals(Byte.class) || type.equals(Short.class)) {
                    return Type.SQL_TYPE_INTEGER;
                } else if (type.equals(String.class) || type.equals(URL.class) || type.equals(Character.class)) {
                    return Type.SQL_TYPE_TEXT;
                } else if (type.equals(Float.class) || type.equals(Double.class)) {
                    return Type.SQL_TYPE_REAL;
                } else if (type.equals(byte[].class)) {
                    return Type.SQL_TYPE_BLOB;
                } else if (type.equals(BelongsTo.class)) {
                    return Type.SQL_TYPE_INTEGER;
                } else if (Type.PrimaryKey.class.isAssignableFrom(type)) {
                    return Type.SQL_TYPE_INTEGER;
                }
            }
            // Reached by any primitive or class not matched above; the exception is unchecked,
            // unlike the one getName throws.
            throw new RuntimeException("UnsupportedType " + type.getName());
        }

        /**
         * Only primary-key markers have a base type, which is long; every other class yields null.
         */
        static Class<?> getBaseType(Class<? extends Type> type) {
            if (Type.PrimaryKey.class.isAssignableFrom(type)) {
                return Long.TYPE;
            }
            return null;
        }

        /**
         * Matching is exact, so "INTEGER PRIMARY KEY" or lowercase "integer" gives null rather
         * than Long.
         */
        static Class<?> getFromSql(String sqlType) {
            if (sqlType.equals(Column.Type.SQL_BLOB)) {
                return Column.Type.BLOB;
            } else if (sqlType.equals(Column.Type.SQL_TEXT)) {
                return Column.Type.TEXT;
            } else if (sqlType.equals(Column.Type.SQL_INTEGER)) {
                return Column.Type.INTEGER;
            } else if (sqlType.equals(Column.Type.SQL_REAL)) {
                return Column.Type.REAL;
            }
            return null;
        }

        /**
         * Produces the short stored type name. Primitives and wrappers get distinct names:
         * long.class gives "long" while Long.class gives "Long".
         */
        @SuppressWarnings("unchecked")
        static String getName(Class<?> type) throws ActiveRecordException {
            if (type.isPrimitive()) {
                if (type.equals(Long.TYPE)) {
                    return Column.Type.NAME_LONG;
                }
                if (type.equals(Integer.TYPE)) {
                    return Column.Type.NAME_INT;
                }
                if (type.equals(Double.TYPE)) {
                    return Column.Type.NAME_DOUBLE;
                }
                if (type.equals(Boolean.TYPE)) {
                    return Column.Type.NAME_BOOLEAN;
                }
                if (type.equals(Character.TYPE)) {
                    return Column.Type.NAME_CHAR;
                }
                if (type.equals(Float.TYPE)) {
                    return Column.Type.NAME_FLOAT;
                }
                if (type.equals(Short.TYPE)) {
                    return Column.Type.NAME_SHORT;
                }
                if (type.equals(Byte.TYPE)) {
                    return Column.Type.NAME_BYTE;
                }
            } else {
                if (type.equals(Long.class)) {
                    return Column.Type.NAME_LONG_OBJECT;
                }
                if (type.equals(Integer.class)) {
                    return Column.Type.NAME_INTEGER_OBJECT;
                }
                if (type.equals(String.class)) {
                    return Column.Type.NAME_STRING_OBJECT;
                }
                // Any Date subclass is named "Date", so reading the name back with getType yields
                // java.util.Date itself.
                if (Date.class.isAssignableFrom(type)) {
                    return Column.Type.NAME_DATE_OBJECT;
                }
                if (type.equals(Double.class)) {
                    return Column.Type.NAME_DOUBLE_OBJECT;
                }
                if (type.equals(Boolean.class)) {
                    return Column.Type.NAME_BOOLEAN_OBJECT;
                }
                if (type.equals(Character.class)) {
                    return Column.Type.NAME_CHARACTER_OBJECT;
                }
                if (type.equals(Float.class)) {
                    return Column.Type.NAME_FLOAT_OBJECT;
                }
                if (type.equals(Short.class)) {
                    return Column.Type.NAME_SHORT_OBJECT;
                }
                if (type.equals(Byte.class)) {
                    return Column.Type.NAME_BYTE_OBJECT;
                }
                if (type == byte[].class) {
                    return Column.Type.NAME_BLOB_OBJECT;
                }
                if (type == URL.class) {
                    return Column.Type.NAME_URL_OBJECT;
                }
                // Marker types are named after their base type, so PrimaryKey becomes "long".
                if (Type.class.isAssignableFrom(type)) {
                    return Column.Type.getName(getBaseType((Class<? extends Type>) type));
                }
            }
            throw new ActiveRecordException("UnsupportedType " + type.getName());
        }

        /**
         * Inverse of getName: returns the class for a stored type name, or null for an unknown
         * one. Names are case-sensitive, so "long" gives long.class and "Long" gives Long.class.
         */
        static Class<?> getType(String name) throws ActiveRecordException {
            if (name.equals(Column.Type.NAME_LONG)) {
                return Long.TYPE;
            } else if (name.equals(Column.Type.NAME_INT)) {
                return Integer.TYPE;
            } else if (name.equals(Column.Type.NAME_STRING_OBJECT)) {
                return String.class;
            } else if (name.equals(Column.Type.NAME_DATE_OBJECT)) {
                return Date.class;
            } else if (name.equals(Column.Type.NAME_LONG_OBJECT)) {
                return Long.class;
            } else if (name.equals(Column.Type.NAME_INTEGER_OBJECT)) {
                return Integer.class;
            } else if (name.equals(Column.Type.NAME_DOUBLE)) {
                return Double.TYPE;
            } else if (name.equals(Column.Type.NAME_DOUBLE_OBJECT)) {
                return Double.class;
            } else if (name.equals(Column.Type.NAME_URL_OBJECT)) {
                return URL.class;
            } else if (name.equals(Column.Type.NAME_BOOLEAN)) {
                return Boolean.TYPE;
            } else if (name.equals(Column.Type.NAME_CHAR)) {
                return Character.TYPE;
            } else if (name.equals(Column.Type.NAME_FLOAT)) {
                return Float.TYPE;
            } else if (name.equals(Column.Type.NAME_SHORT)) {
                return Short.TYPE;
            } else if (name.equals(Column.Type.NAME_BYTE)) {
                return Byte.TYPE;
            } else if (name.equals(Column.Type.NAME_BOOLEAN_OBJECT)) {
                return Boolean.class;
            } else if (name.equals(Column.Type.NAME_CHARACTER_OBJECT)) {
                return Character.class;
            } else if (name.equals(Column.Type.NAME_FLOAT_OBJECT)) {
                return Float.class;
            } else if (name.equals(Column.Type.NAME_SHORT_OBJECT)) {
                return Short.class;
            } else if (name.equals(Column.Type.NAME_BYTE_OBJECT)) {
                return Byte.class;
            } else if (name.equals(Column.Type.NAME_BLOB_OBJECT)) {
                return byte[].class;
            } else {
                return null;
            }
        }
    }

    /**
     * Name of this column's Java type as produced by Type.getName; it throws for unsupported
     * types.
     */
    String getTypeName() throws ActiveRecordException {
        return Column.Type.getName(getType());
    }

    public abstract Class<?> getType();

    public boolean isForeignKey() {
        return false;
    }

    /**
     * Base columns have no backing field, and the field-based read and write methods pass this
     * null on to the serializer.
     */
    Field getField() {
        return null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Set only through setIdColumn and independent of isPrimaryKey, which checks just the name.
     */
    boolean isIdColumn = false;

    public void setIdColumn(boolean isIdColumn) {
        this.isIdColumn = isIdColumn;
    }

    public boolean isIdColumn() {
        return isIdColumn;
    }

    /**
     * Expression used in a SELECT list; Alias overrides it to produce "original AS alias".
     */
    public String getSelectName() {
        return getName();
    }

    String getSqlName() {
        return getName();
    }

    /**
     * Decided only by name, so any column named "id" counts, whatever its type.
     */
    public boolean isPrimaryKey() {
        return getName().equals(Column.Name.ID);
    }

    boolean isAutoIncrement() {
        return false;
    }

    /**
     * Builds the type part of a CREATE TABLE column definition. Integer-like types give "INTEGER",
     * and a column named "id" returns "INTEGER PRIMARY KEY" at once, skipping the UNIQUE check.
     * For example String gives "TEXT", double gives "REAL", byte[] gives "BLOB", and a unique Long
     * column gives "INTEGER UNIQUE".
     */
    String getSqlCreateTableType() throws ActiveRecordException {
        // TODO have java type be the base class and have the Sqlite
        // definitions be subclasses?
        String sqlType = null;
        if (isSqlInteger()) {
            sqlType = Column.Type.SQL_INTEGER;
            if (isPrimaryKey()) {
                return sqlType + " PRIMARY KEY";
            }
        } else {
            // The only primitives that reach this branch are float, double and char, because
            // isSqlInteger has already claimed the rest.
            Class<?> typeClass = getType();
            if (typeClass.isPrimitive()) {
                if (typeClass.equals(float.class) || typeClass.equals(double.class)) {
                    sqlType = Column.Type.SQL_REAL;
                }
                if (typeClass.equals(char.class)) {
                    sqlType = Column.Type.SQL_TEXT;
                }
            } else {
                if (typeClass.equals(String.class)) {
                    sqlType = Column.Type.SQL_TEXT;
                    // A collation suffix is added only when SqliteAccess reports the extension
                    // available; otherwise the column stays plain TEXT. The localized check wins
                    // over localized-secondary.
                    if (isLocalized()) {
                        if (SqliteAccess.isPalmExtensionAvailable()) {
                            sqlType = sqlType + " COLLATE LOCALIZED";
                        }
                    } else if (isLocalizedSecondary()) {
                        if (SqliteAccess.isPalmExtensionAvailable()) {
                            sqlType = sqlType + " COLLATE LOCALIZED_SECONDARY";
                        }
                    }
                } else if (typeClass.equals(URL.class) || typeClass.equals(Character.class)) {
                    sqlType = Column.Type.SQL_TEXT;
                } else if (typeClass.equals(Float.class) || typeClass.equals(Double.class)) {
                    sqlType = Column.Type.SQL_REAL;
                } else if (typeClass.equals(byte[].class)) {
                    sqlType = Column.Type.SQL_BLOB;
                } else if (Association.One.class.isAssignableFrom(typeClass)) {
                    sqlType = Column.Type.SQL_INTEGER;
                } else if (Association.class.isAssignableFrom(typeClass)) {
                    sqlType = null;
                } else if (Column.Type.class.isAssignableFrom(typeClass)) {
                    // Classes are matched exactly, so any other Type subclass leaves sqlType null.
                    if (typeClass.equals(Column.Type.PrimaryKeyAutoIncrement.class)) {
                        sqlType = Column.Type.SQL_INTEGER_PRIMARY_KEY_AUTOINCREMENT;
                    } else if (typeClass.equals(Column.Type.PrimaryKey.class)) {
                        sqlType = Column.Type.SQL_INTEGER_PRIMARY_KEY;
                    }
                } else {
                    throw new ActiveRecordException("UnsupportedType: " + getType());
                }
            }

        }
        if (isUnique()) {
            return sqlType + " UNIQUE";
        }
        return sqlType;
    }

    /**
     * Hashes the name only, which stays consistent with equals because equal columns must have
     * equal names.
     */
    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    /**
     * Compares name and Java type through Attribute.equal. Only the instanceof Column check
     * applies, so columns of different subclasses can be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof Column)) {
            return false;
        }
        Column that = (Column)o;
        return Attribute.equal(this.getName(), that.getName()) && Attribute.equal(this.getType(), that.getType());
    }

    /**
     * Covers the same integer family as Type.getSqlType except BelongsTo and primary-key markers,
     * for which this returns false.
     */
    boolean isSqlInteger() {
        Class<?> type = getType();
        if (type.isPrimitive()) {
            if (type.equals(boolean.class) || type.equals(short.class) || type.equals(int.class) ||
                    type.equals(byte.class) || type.equals(long.class)) {
                return true;
            }
        } else {
            // Date subclasses count as integers, so dates are declared INTEGER.
            if (isSqlDate() || type.equals(Boolean.class) || type.equals(Byte.class) || type.equals(Short.class) ||
                    type.equals(Integer.class) || type.equals(Long.class)) {
                return true;
            }
        }
        return false;
    }

    boolean isSqlDate() {
        return Date.class.isAssignableFrom(getType());
    }

    boolean isUnique() {
        return false;
    }

    boolean isReadOnly() {
        return false;
    }

    boolean isSync() {
        return false;
    }

    boolean isLocalized() throws ActiveRecordException {
        return false;
    }

    boolean isLocalizedSecondary() throws ActiveRecordException {
        return false;
    }

    /**
     * Name-keyed lookup; putting a column whose name is already present replaces the earlier
     * column.
     */
    static class Map extends HashMap<String, Column> {
        private static final long serialVersionUID = 1L;

        void put(Column column) {
            put(column.getName(), column);
        }
    }

    /**
     * Fills the map in list order, so with duplicate names the last column wins; an empty list
     * gives an empty map.
     */
    public static Map createMap(List<Column> columns) {
        Map map = new Map();
        for (Column column : columns) {
            map.put(column);
        }
        return map;
    }

    int getSqlType() {
        return Column.Type.getSqlType(getType());
    }

    /**
     * Fetches the serializer from ColumnSerializer.get on first use and keeps it for later calls.
     */
    ColumnSerializer getSerializer() throws ActiveRecordException {
        if (serializer == null) {
            this.serializer = ColumnSerializer.get(this);
        }
        return serializer;
    }

    /**
     * Writes the object's field value into parameter index of ps through the serializer and
     * returns the serializer's result. Argument errors are rewrapped with the index, class and
     * field name for context.
     */
    Object setFieldToPreparedStatement(Object object, PreparedStatement ps, int index) throws ActiveRecordException {
        Field field = getField();
        try {
            ColumnSerializer serializer = getSerializer();
            return serializer.setFieldToPreparedStatement(object, field, ps, index);
        } catch (IllegalArgumentException e) {
            throw new ActiveRecordException("Settings column " + index + " from field " + object.getClass() + "." +
                    field.getName(), e);
        } catch (IllegalAccessException e) {
            throw new ActiveRecordException(e);
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        }
    }

    /**
     * Leaves JSON formatting of a value to the serializer.
     */
    String valueToJSONString(Object value) throws ActiveRecordException {
        return getSerializer().valueToJSONString(value);
    }

    /**
     * Mirror of setFieldToPreparedStatement: reads column index of rs into the object's field and
     * returns the serializer's result.
     */
    Object getFieldFromResultSet(Object object, ResultSet rs, int index) throws ActiveRecordException {
        Field field = getField();
        try {
            ColumnSerializer serializer = getSerializer();
            return serializer.getFieldFromResultSet(object, field, rs, index);
        } catch (IllegalArgumentException e) {
            throw new ActiveRecordException("Settings field " + object.getClass() + "." + field.getName() +
                    " from column " + index + ": " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ActiveRecordException(e);
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        }
    }

    /**
     * Reads the value at index without touching any object field.
     */
    Object getValueFromResultSet(ResultSet rs, int index) throws ActiveRecordException {
        try {
            return getSerializer().getValueFromResultSet(rs, index);
        } catch (IllegalArgumentException e) {
            throw new ActiveRecordException(
                    "Fail to get field " + getName() + " from column " + index + ": " + e.getMessage(), e);
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        }
    }

    /**
     * Returns a new Alias wrapping this column; this column itself is unchanged.
     */
    public Column alias(String name) {
        return new Alias(name, this);
    }

    /**
     * Borrows its type and serializer from original so values decode exactly as in the original
     * column, while getName and getSqlName return the alias name.
     */
    static class Alias extends Column {
        Column original;

        protected Alias(String name, Column original) {
            super(name);
            this.original = original;
        }

        @Override
        public Class<?> getType() {
            return original.getType();
        }

        @Override
        ColumnSerializer getSerializer() throws ActiveRecordException {
            return original.getSerializer();
        }

        @Override
        public String getSelectName() {
            // Example: an original "title" aliased as "t" yields "title AS t". If the original is
            // itself an alias, its own "x AS y" text is nested inside.
            StringBuilder sb = new StringBuilder(256);
            sb.append(original.getSelectName()).append(" AS ").append(super.getSelectName());
            return sb.toString();
        }
    }

    /**
     * Factory returning a DynamicColumn for the given name and Java type.
     */
    public static Column create(String name, Class<?> type) {
        return new DynamicColumn(name, type);
    }

}
