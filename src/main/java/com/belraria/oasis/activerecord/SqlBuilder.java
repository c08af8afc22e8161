/*
 * Builds SQL text for a session and adds helpers that turn an ActiveRecord class into a filter on
 * the class ids of it and its subclasses, looked up through DatabaseClassInfo.
 */
package com.belraria.oasis.activerecord;

class SqlBuilder extends StatementBuilder {

	Session session;
    int type;

    boolean failed = false;

	static final String ID_SUFFIX = "_id";
	static final String ID = "id";
	static final String SEPARATOR = ".";

    static final String COLUMN_NAME_ID = "id";

	static final String TABLE_ALIAS_MAIN = "main";

    SqlBuilder(Session session) {
        this.session = session;
    }

    SqlBuilder(int type, Session session) {
        this.type = type;
        this.session = session;
    }

    <T extends ActiveRecordBase> SqlBuilder appendInSubclasses(Class<T> arClass) throws ActiveRecordException {
        Long[] ids = DatabaseClassInfo.getSubClassIds(session, arClass);
        // Ids are written comma-separated with no comma after the last, so [3, 7] gives _class_id
        // IN (3, 7). With no ids the filter is 0 = 1, which matches nothing.
        if (ids.length > 0) {
        	append("_class_id").append(" IN (");
            int i=0;
            for (i=0; i<ids.length-1; ++i) {
                append(String.valueOf(ids[i])).append(", ");
            }
            append(String.valueOf(ids[i])).append(")");
        }
        else {
            // Class is not persisted, so its subtree will not exist in the database
            // query is "... WHERE 0 = 1"
            append("0 = 1");
        }
        return this;
    }
    
    <T extends ActiveRecordBase> StatementBuilder appendInClass(Class<T> arClass) throws ActiveRecordException {
    	// Writes only the IN list for a column already appended; with no ids it calls invalidate()
    	// instead of listing any.
    	Long[] ids = DatabaseClassInfo.getSubClassIds(session, arClass);
    	
        append(" IN (");
        if (ids.length == 0) {
            // Class is not persisted, behaves like false
        	invalidate();
        }
        else {
            int i=0;
            for (i=0; i<ids.length-1; ++i) {
                sb.append(String.valueOf(ids[i]));
                sb.append(", ");
            }
            sb.append(String.valueOf(ids[i]));
            sb.append(")");
    	}
        return this;
    }
    
    StatementBuilder appendClassId(String id) {
        // Takes the bits of the id above its lowest 40, so an id of (5 << 40) + 12 gives 5.
        sb.append(id).append(" >> 40");
        return this;
    }
    
    <T extends ActiveRecordBase> StatementBuilder appendTableName(Class<T> arClass)
    		throws ActiveRecordException {
		return append(ActiveRecord.tableName(arClass));
    }
    
}
