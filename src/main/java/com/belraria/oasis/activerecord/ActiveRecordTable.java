/*
 * Creates and maintains the SQLite schema behind an active-record class: the class table, an
 * insert trigger that keeps a _ClassSequence row current, a deleted-record table and a BEFORE
 * DELETE trigger for sync columns, class-tree rows, per-class views and relationship triggers.
 * When SyncableTable runs afterCreate, it registers the table and builds the sequence trigger. If
 * classInfo is set, it then calls handleSyncColumns and callAfterClassCreateCallback. That
 * callback finds the classes in the hierarchy that are not yet in the database and runs
 * afterClassCreate on each, root first. afterClassCreate writes class metadata and runs the
 * class's reflective SQL hooks. It calls handleBothSideExists for relationships whose other class
 * already exists. The classInfo field is shared state: the name-only constructor leaves it null,
 * and afterCreate and trackChanges then skip their class-specific steps.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActiveRecordTable extends SyncableTable {
    /**
     * Class metadata, set by the ClassInfo constructor or by create(Session, ClassInfo); it is
     * null when the table was built from a bare name.
     */
    ClassInfo classInfo;

    public static SyncableTable getTable(
            Class<? extends ActiveRecordBase> arClass){
        // Resolves the ClassInfo for the record class and returns the table that ClassInfo holds,
        // so callers never construct the table themselves.
        return ClassInfo.getClassInfo(arClass).getTable();
    }
    
    ActiveRecordTable(ClassInfo classInfo) {
        // The table name is derived by ClassInfo.generateTableName from the fully qualified class
        // name, not the simple name.
        super(ClassInfo.generateTableName(classInfo.arClass.getName()));
        this.classInfo = classInfo;
    }

    ActiveRecordTable(String tableName){
        // Leaves classInfo null, so only the steps that do not depend on class metadata run for
        // this table.
        super(tableName);
    }

    /**
     * Drops the insert-sequence trigger named by getInsertTrigger, the same name afterCreate used.
     * It then removes the ClassTable rows recorded against this class before the superclass
     * finishes the drop.
     */
    @Override void afterDrop(Session session, Long tableId) throws ActiveRecordException {
        Trigger trigger = getInsertTrigger();
        trigger.drop(session);
        
        ClassTable classTable = ClassTable.getTable();
        // Reads the id column of the ClassTable row whose className matches this class's full
        // name; that id is the key the next delete filters on.
        Long baseId = (Long)classTable.read(session, DynamicColumn.id,
                DynamicColumn.className.getName() + " = ?", classInfo.arClass.getName());
    
        // Deletes every ClassTable row whose base-class-id column equals the id just read.
        ClassTable.getTable().doDeleteWhereFieldEqual(session,
                ClassTable.baseClassIdColumn.getName(), baseId);
        super.afterDrop(session, tableId);
    }

    /**
     * Builds the database objects for one side of a relationship once both classes exist: for type
     * 3 a join table, its optional index and a delete trigger, for types 1 and 2 foreign-key
     * triggers or an index. It ends with the class's optional
     * getClassCreateSqlCommands(Relationship) hook. Each created object is recorded in
     * ClassObjectTable under a class id.
     */
    void handleBothSideExists(Session session,
            RelationshipBase relationship,
            DatabaseClassInfo parentDbClassInfo,
            DatabaseClassInfo associateDbClassInfo)
            throws ActiveRecordException {
        // See if this relationship is using a join table.
        int type = relationship.info.type;
        ClassObjectTable classObjectTable = ClassObjectTable.getTable();
        // Type 3 is the join-table case; every path in this branch reads and writes through
        // joinTable.
        if (type == 3) {
            JoinTable joinTable = relationship.info.getJoinTable();
            // Only the has side creates the join table and registers it under both class ids.
            // afterClassCreate calls this method for both sides, so the table is still created
            // just once.
            if(relationship.isHasSide()){
                joinTable.create(session);
                classObjectTable.add(session, parentDbClassInfo.getId(), "table", joinTable.getName());
                classObjectTable.add(session, associateDbClassInfo.getId(), "table", joinTable.getName());
                // The has_id/belongs_id index is created only when the value 4 bit is set in the
                // relationship options.
                if((relationship.options & 4) != 0){
                    Index.createIndex(session, true, joinTable.getName(),
                        "has_id", 
                        "belongs_id");
                }
            }

            // Create the delete trigger for the join table.
            String tableName = relationship.getParentClassInfo().getTableName();
            StringBuilder sb = new StringBuilder(256);
            // Name is unique per parent table and field, e.g. parent table "Foo" and field "bars"
            // give "Foo_bars_delete_trigger".
            sb.append(tableName).append("_").append(relationship.getField().getName()).append("_delete_trigger");
            String triggerName = sb.toString();

            sb = new StringBuilder(512);
            sb.append("CREATE TRIGGER ").append(triggerName);
            // The trigger fires after a parent row is deleted, so OLD.id below is the id of that
            // deleted row.
            sb.append(" AFTER DELETE ON ").append(tableName).append(" BEGIN ");

            // Add trigger to delete associated objects of the relationship
            // where the trigger is placed.
            int dependentOption = relationship.getDependentOption();
            // For dependent options 1 and 3, associate rows are deleted first. Their ids are
            // selected from the join table, so this must precede the join-row delete, or the
            // subquery would find nothing.
            if(dependentOption == 1 ||
                    dependentOption == 3){
                String associateTableName = relationship.getAssociateClassInfo().getTableName();
                sb.append("DELETE FROM ").append(associateTableName).append(" WHERE ");
                sb.append("id").append(" IN (SELECT ");
                sb.append(relationship.getJoinTableAssociateForeignKeyName()).append(" FROM ");
                sb.append(joinTable.getName()).append(" WHERE ").append(
                        relationship.getJoinTableForeignKeyName()).append(" = OLD.id) ; ");
            }

            // Add trigger to delete rows in the join table.
            sb.append("DELETE FROM ").append(joinTable.getName()).append(" WHERE ").
                    append(relationship.getJoinTableForeignKeyName()).
                    append(" = OLD.id ; END");

            // The trigger body is complete here: optional associate delete, then removal of every
            // join row pointing at the deleted parent.
            Trigger trigger = new Trigger(triggerName);
            trigger.create(session, sb.toString());
            // The trigger is registered under the associate class's id, not the parent's.
            classObjectTable.add(session, associateDbClassInfo.getId(), "trigger", trigger.name);

        }

        // Types 1 and 2 keep a foreign-key column on one table instead of a join table.
        if (relationship.info.type == 2 ||
                relationship.info.type == 1) {

            if(relationship.isHasSide()){//Only for has_xxx relationships
                int dependentOption = relationship.getDependentOption();

                // With dependent option 1 or 3, deleting a parent deletes the associate rows that
                // reference it, e.g. "DELETE FROM Bar WHERE <fk> = OLD.id".
                if(dependentOption == 1 ||
                   dependentOption == 3){
                    //create delete trigger on the parent table to delete corresponding associated rows.

                    String tableName = relationship.getParentClassInfo().getTableName();
                    StringBuilder sb = new StringBuilder(256);
                    sb.append(tableName).append("_").append(relationship.getField().getName()).append("_dependent_delete_trigger");
                    String triggerName = sb.toString();

                    String associateTableName = relationship.getAssociateClassInfo().getTableName();
                    // The foreign-key column name comes from the relationship name and the parent
                    // table name, matching the column the associate table carries.
                    String associateTableForeignKeyColumnName = AssociationInfo.getForeignKeyName(relationship.name, tableName);

                    sb = new StringBuilder(512);
                    sb.append("CREATE TRIGGER ").append(triggerName).
                            append(" AFTER DELETE ON ").
                            append(tableName).append(" BEGIN DELETE FROM ").append(associateTableName).append(" WHERE ").append(associateTableForeignKeyColumnName).append(" = OLD.id; END");

                    Trigger trigger = new Trigger(triggerName);
                    trigger.create(session, sb.toString());
                    classObjectTable.add(session, associateDbClassInfo.getId(), "trigger", trigger.name);

                }else{

                    //create update trigger on the parent table to set the associated table reference to null

                    String tableName = relationship.getParentClassInfo().getTableName();
                    StringBuilder sb = new StringBuilder(256);
                    sb.append(tableName).append("_").append(relationship.getField().getName()).append("_delete_trigger");
                    String triggerName = sb.toString();

                    String associateTableName = relationship.getAssociateClassInfo().getTableName();
                    String associateTableForeignKeyColumnName = AssociationInfo.getForeignKeyName(relationship.name, tableName);

                    sb = new StringBuilder(512);
                    // Associate rows are kept rather than deleted. Their foreign key is set to
                    // NULL and _mod_num is set from ModificationNumber's read statement, embedded
                    // as a subquery so the value is read when the trigger fires.
                    sb.append("CREATE TRIGGER ").append(triggerName).
                            append(" AFTER DELETE ON ").
                            append(tableName).append(" BEGIN UPDATE ").append(associateTableName).append(" SET _mod_num = (").
                            append(ModificationNumber.getReadStatement(session)).
                            append("), ").append(associateTableForeignKeyColumnName).
                            append(" = NULL WHERE ").append(associateTableForeignKeyColumnName).append(" = OLD.id; END");

                    Trigger trigger = new Trigger(triggerName);
                    trigger.create(session, sb.toString());
                    classObjectTable.add(session, associateDbClassInfo.getId(), "trigger", trigger.name);
                }

            }else{//only for belongs_to relationships.

                // Create the index only when the object is created.
                String foreignKeyName = relationship.info.getForeignKeyName();
                // On the belongs side the foreign key lives in the parent class's own table, so
                // that table is indexed.
                Table table = relationship.getParentClassInfo().getTable();

                // For type 1 the index is unique, allowing at most one row per referenced id; for
                // type 2 duplicates are allowed.
                boolean unique = relationship.info.type == 1;

                table.createIndex(session, unique, foreignKeyName);

                // When a 'belongs to' object is deleted, delete the 'has'
                // objects.
                int dependentOption = relationship.getDependentOption();
                // With dependent option 1 or 3, deleting this row deletes the row it points to:
                // "WHERE id = OLD.<fk>", the reverse direction of the has-side trigger.
                if(dependentOption == 1 ||
                   dependentOption == 3){

                    String tableName = relationship.getParentClassInfo().getTableName();
                    StringBuilder sb = new StringBuilder(256);
                    sb.append(tableName).append("_").
                            append(relationship.getField().getName()).
                            append("_dependent_delete_trigger");
                    String triggerName = sb.toString();

                    String associateTableName = relationship.getAssociateClassInfo().getTableName();
                    // Here the foreign-key name is built from the associate table name, unlike the
                    // has-side branches, which pass the parent table name.
                    String associateTableForeignKeyColumnName = AssociationInfo.getForeignKeyName(relationship.name, associateTableName);

                    sb = new StringBuilder(512);
                    sb.append("CREATE TRIGGER ").append(triggerName).
                            append(" AFTER DELETE ON ").append(tableName).append(" BEGIN DELETE FROM ").
                            append(associateTableName).append(" WHERE id = OLD.").append(
                            associateTableForeignKeyColumnName).append( "; END");

                    Trigger trigger = new Trigger(triggerName);
                    trigger.create(session, sb.toString());
                    classObjectTable.add(session, associateDbClassInfo.getId(), "trigger", trigger.name);
                }

            }
        }

        // Create other necessary SQL commands for this relationship
        try {
            // getDeclaredMethod finds only a method declared directly on the class, not an
            // inherited one, and invoke(null, ...) calls it as a static method.
            Method m = relationship.getParentClassInfo().arClass.getDeclaredMethod("getClassCreateSqlCommands", Relationship.class);
            List<String> list = (List<String>)m.invoke(null, relationship);
            // A null list means no extra statements for this relationship.
            if (list != null) {
                for (String stmt : list) {
                    try {
                        WriteQuery.execute(session, stmt);
                    } catch (SQLException e) {
                        // The failing statement text is appended to the message so the error
                        // identifies which hook statement failed.
                        throw new ActiveRecordException(e.getMessage() + " - executing " + stmt, e);
                    }
                }
            }
        } catch (SecurityException e) {
            throw new ActiveRecordException(e);
        } catch (NoSuchMethodException e) {
            //No getClassCreateSqlCommands method, ignore
        } catch (IllegalArgumentException e) {
            throw new ActiveRecordException(e);
        } catch (InvocationTargetException e) {
            throw new ActiveRecordException(e);
        } catch (IllegalAccessException e) {
            throw new ActiveRecordException(e);
        }

    }

    // Create the corresponding SuperTable view for this database class info.
    void createView(Session session, DatabaseClassInfo dbClassInfo) throws ActiveRecordException {
        // Builds a view over the table named by commonClassInfo that selects only rows whose
        // _class_id is a child of this class in _ClassTree. For example, class id 7 gives "...
        // WHERE parent_id = 7)".
        StringBuilder sb = new StringBuilder(256);
        String viewName = dbClassInfo.commonClassInfo.getViewName();
        sb.append("CREATE VIEW ").append(viewName).append(
                " AS SELECT * FROM ").append(
                dbClassInfo.commonClassInfo.getTableName()).append(
                " WHERE _class_id IN (SELECT child_id FROM ").
                append("_ClassTree").append(" WHERE parent_id = ").
                append(String.valueOf(dbClassInfo.id)).append(")");
        try {
            WriteQuery.execute(session, sb.toString());
            // Registration happens only after the view is created, so when the create fails as
            // already existing, no second ClassObjectTable row is added.
            ClassObjectTable.getTable().add(session, dbClassInfo.getId(), "view", viewName);
        } catch (SQLException e) {
            // SQL error - possible because this was already created...
            if (!SqliteAccess.isAlreadyExistsSQLException(e)){
                throw new ActiveRecordException(e);
            }
        }
    }

    /**
     * Writes the class's database metadata, places it in the class tree and runs its index and SQL
     * hooks. It then builds relationship objects for every associate class already in the
     * database.
     */
    void afterClassCreate(Session session, DatabaseClassInfo dbClassInfo) throws ActiveRecordException{
        ClassInfo classInfo = dbClassInfo.commonClassInfo;
        // The argument is replaced by the record writeNew stores, so the id used below is the
        // newly written one.
        dbClassInfo = DatabaseClassInfo.writeNew(session, classInfo);
        // Create the class tree entry for this class.
        if (!classInfo.parent.isCommon()) {
            ClassTreeTable.getTable().add(session,
                    DatabaseClassInfo.getClassId(session, classInfo.parent.arClass), dbClassInfo.id);
            // Create the view for this non-root class.
            createView(session, dbClassInfo);
        } else {
            ClassTreeTable.getTable().addRoot(session, dbClassInfo.id);
            // Set the view name for the root class for use in foreign key
            // associations.
            classInfo.viewName = classInfo.getTableName();
        }

        // Record the class created event into Event Table.
        session.getTransaction().addEvent(Event.createClassCreatedEvent(
                session.getDatabase(), classInfo.arClass));

        //add indices
        try{
            // The optional static getIndices hook returns index definitions. Each one is turned
            // into a CREATE INDEX statement on the class's table by StatementBuilder.
            Method m = classInfo.arClass.getDeclaredMethod("getIndices");
            List<String> list = (List<String>)m.invoke(null);
            for (String index : list) {
                WriteQuery.execute(session, StatementBuilder.getCreateIndexString(
                        ActiveRecord.tableName(classInfo.arClass), index));
            }
        } catch (SecurityException e) {
            throw new ActiveRecordException(e);
        } catch (NoSuchMethodException e) {
            //No getIndices method, ignore
        } catch (IllegalArgumentException e) {
            throw new ActiveRecordException(e);
        } catch (InvocationTargetException e) {
            throw new ActiveRecordException(e);
        } catch (IllegalAccessException e) {
            throw new ActiveRecordException(e);
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        }

        // Create other necessary SQL commands for this class
        try {
            // The optional no-argument getClassCreateSqlCommands hook runs after indices; its
            // statements execute in list order.
            Method m = classInfo.arClass.getDeclaredMethod("getClassCreateSqlCommands");
            List<String> list = (List<String>)m.invoke(null);
            for (String stmt : list) {
                WriteQuery.execute(session, stmt);
            }
        } catch (SecurityException e) {
            throw new ActiveRecordException(e);
        } catch (NoSuchMethodException e) {
            //No getClassCreateSqlCommands method, ignore
        } catch (IllegalArgumentException e) {
            throw new ActiveRecordException(e);
        } catch (InvocationTargetException e) {
            throw new ActiveRecordException(e);
        } catch (IllegalAccessException e) {
            throw new ActiveRecordException(e);
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        }

        List<RelationshipBase> relationships = classInfo.getRelationships();
        for (RelationshipBase relationship : relationships) {
            DatabaseClassInfo associateDbClassInfo = DatabaseClassInfo.get(
                    session, relationship.getAssociateType());
            // Relationships whose associate class has no database entry yet are skipped here.
            if (associateDbClassInfo.exists()) {
                // In both branches the has side is processed before the belongs side, so the join
                // table and its registrations exist before the opposite side's trigger is built.
                if(relationship.isHasSide()){//has side
                    handleBothSideExists(session, relationship,
                            dbClassInfo, associateDbClassInfo);
                    //Also handle the opposite side
                    RelationshipBase oppositeRelationship =
                            relationship.info.right.relationship;
                    handleBothSideExists(session, oppositeRelationship,
                            associateDbClassInfo, dbClassInfo);
                }else{//belongs to side
                    RelationshipBase oppositeRelationship =
                            relationship.info.left.relationship;
                    handleBothSideExists(session, oppositeRelationship,
                            associateDbClassInfo, dbClassInfo);
                    handleBothSideExists(session, relationship,
                            dbClassInfo, associateDbClassInfo);
                }
            }
        }
    }

    /**
     * Returns a fresh Trigger whose name depends only on the table name, e.g. "Foo" gives
     * "Foo_insert_sequence_trg", so afterCreate and afterDrop address the same trigger.
     */
    Trigger getInsertTrigger(){
        return new Trigger(getName() + "_insert_sequence" + "_trg");
    }

    @Override void afterCreate(Session session) throws ActiveRecordException{
        // addToMaster returns the table's id, which keys the _ClassSequence row and the trigger's
        // WHERE clause below.
        Long tableId = addToMaster(session);

        //Create record in ClassSequence
        ClassSequenceTable classSequenceTable = ClassSequenceTable.getTable();
        classSequenceTable.insert(session, tableId);

        //Create insert trigger
        Trigger trigger = getInsertTrigger();
        StringBuilder sb = new StringBuilder();
        // After each insert, the trigger stores NEW.id masked by the bitwise AND constant into
        // _ClassSequence.number for this table's row. With tableId 12 the body ends "WHERE id =
        // 12; END".
        sb.append("CREATE TRIGGER ").append(trigger.name).
            append(" AFTER INSERT ON ").append(this.getName()).
            append(" BEGIN ").

            append("UPDATE ").append("_ClassSequence").
            append(" SET ").
            append("number").
            append(" = ").

            append('(').append("NEW.").append("id").
            append(" & 1099511627775").
            append(')').

            append(" WHERE ").
            append("id").
            append(" = ").append(tableId).
            append(';').
            
            append(" END");

        trigger.create(session, sb.toString());

        // Tables built by name only stop here: no sync columns, event or class-hierarchy work.
        if(classInfo != null){
            handleSyncColumns(session, classInfo.getColumnsIterator());
            // Record the table created event into Event Table.
            session.getTransaction().addEvent(Event.createTableCreatedEvent(
                    session.getDatabase(), classInfo.arClass));
            // The callback walks the class hierarchy and writes the class metadata, tree entries
            // and views.
            callAfterClassCreateCallback(session, classInfo);
        }
    }

    /**
     * Turns delete tracking on or off inside its own transaction. The transaction is committed
     * only when the work completes, and ended in the finally block on every path.
     */
    @Override void trackChanges(Session session, boolean on) throws ActiveRecordException{
        DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
        try{
            String triggerName = getDeletedTriggerName();
            String deletedTableName = getDeletedTableName();

            if(on){

                // Tracking is already on. The early return skips commit, but the finally block
                // still ends the transaction.
                if (Trigger.exists(session, triggerName))
                    return;

                DeletedRecordTable table = new DeletedRecordTable(deletedTableName);
                // The deleted-record table gets every sync column of the class; with no classInfo
                // it has only the columns DeletedRecordTable itself defines.
                if(classInfo != null){
                    Iterator<Column> columnIterator = classInfo.getColumnsIterator();
                    while (columnIterator.hasNext()){
                        Column column = columnIterator.next();
                        if(column.isSync()){
                            table.addColumn(column);
                        }
                    }
                }
                table.create(session);

                // Columns are read back from the database rather than taken from classInfo, so the
                // INSERT lists exactly the deleted table's real columns, including any added
                // earlier by handleSyncColumns.
                List<Column> columns = table.getColumns(session);

                StringBuilder sb = new StringBuilder();
                sb.append("CREATE TRIGGER ").append(triggerName).
                    append(" BEFORE DELETE ON ").append(this.getName()).
                    append(" BEGIN ").
                    append("INSERT INTO ").append(table.getName()).
                    append(" (");

                // Column names are joined with ", " and no trailing separator; the same pattern
                // builds the VALUES list, so both lists stay in the same order.
                Iterator<Column> iterator = columns.iterator();
                boolean hasNext = iterator.hasNext();
                while(hasNext){
                    hasNext = iterator.hasNext();
                    Column column = iterator.next();
                    sb.append(column.getName());
                    hasNext = iterator.hasNext();
                    if(hasNext){
                        sb.append(", ");
                    }
                }

                sb.append(')').
                    append(" VALUES (");
        
                iterator = columns.iterator();
                hasNext = iterator.hasNext();
                while(hasNext){
                    Column column = iterator.next();
                    String name = column.getName();
                    // _mod_num is not copied from the deleted row; it receives the current
                    // modification number. For example, columns id, name, _mod_num give "VALUES
                    // (OLD.id, OLD.name, (<read statement>))".
                    if(name.equals("_mod_num")){
                        sb.append('(').append(ModificationNumber.getReadStatement(session)).append(')');
                    }else{
                        sb.append("OLD.").append(name);
                    }
                    hasNext = iterator.hasNext();
                    if(hasNext){
                        sb.append(", ");
                    }
                }

                sb.append(')').append(';').append(" END");

                try{
                    WriteQuery.execute(session, sb.toString());
                }catch(SQLException sqlException){
                    //check if the trigger exists.
                    if (!Trigger.exists(session, triggerName)){
                        throw new ActiveRecordException(sqlException);
                    }
                }
            }else{
                // Turning tracking off removes only the trigger; the deleted-record table and its
                // rows stay.
                Trigger.deleteIfExists(session, triggerName);
            }
            DatabaseTransaction.commit(transaction);
        }finally{
            DatabaseTransaction.end(transaction);
        }
    }

    public void create(Session session, ClassInfo classInfo)
            throws ActiveRecordException, SQLException {
        // The field is set before the column-based create runs, so later steps in the create path
        // that read classInfo see this class.
        this.classInfo = classInfo;
        create(session, classInfo.getColumnsIterator());
    }

    /**
     * Ensures every sync column in the iterator exists in the deleted-record table. Because the
     * delete trigger's column list is fixed when it is created, the trigger is dropped first and
     * rebuilt afterwards, but only if it already existed.
     */
    public void handleSyncColumns(Session session, Iterator<Column> columnIterator)
            throws ActiveRecordException{
        ArrayList<Column> syncColumns = null;
        while (columnIterator.hasNext()){
            Column column = columnIterator.next();
            if(column.isSync()){
                if(syncColumns == null){
                    syncColumns = new ArrayList<Column>();
                }
                syncColumns.add(column);
            }
        }

        // With no sync columns the deleted-record table and trigger are left untouched.
        if(syncColumns != null){
            boolean hadTrigger = Trigger.exists(session, getDeletedTriggerName());
            if(hadTrigger){
                trackChanges(session, false); //remove the deleted trigger if exists.
            }

            DeletedRecordTable table = new DeletedRecordTable(getDeletedTableName());
            table.create(session);
            Iterator<Column> it = syncColumns.iterator();
            while (it.hasNext()){
                try {
                    table.alterAddColumn(session, it.next());
                }catch (SQLException e){
                    // A duplicate-column error means the column is already there, which makes the
                    // method safe to rerun on the same columns.
                    if (SqliteAccess.isDuplicateColumnSQLException(e)) {
                        //we can safely ignore since the column already added
                        continue;
                    } else
                        throw new ActiveRecordException(e);
                }
            }

            //Create the tracked delete trigger.
            if(hadTrigger){
                // Rebuilding the trigger picks up the newly added columns, because trackChanges
                // reads the table's columns from the database.
                trackChanges(session, true);
            }
        }
    }

    /**
     * Adds each column to this table, skipping ones that already exist. It then passes the full
     * list, not only the newly added columns, to handleSyncColumns.
     */
    void addColumns(Session session, List<Column> columns)
            throws ActiveRecordException, SQLException {
        // add new columns into the table
        Iterator<Column> it = columns.iterator();
        while (it.hasNext())  {
            try {
                alterAddColumn(session, it.next());
            }catch (SQLException e){
                if (SqliteAccess.isDuplicateColumnSQLException(e)) {
                    //we can safely ignore since the column already added
                    continue;
                } else
                    throw new ActiveRecordException(e);
            }
        }

        handleSyncColumns(session, columns.iterator());
    }

    /**
     * Adds the class's columns that the table lacks, then updates sync tracking and the hierarchy.
     * For example, map {id, name, age} against a table with id and name adds only age.
     */
    void updateSchema(Session session, ClassInfo classInfo) throws ActiveRecordException {
        // Make a clone of the columns map in the class thread safely.
        HashMap<String, Column> columnsNotInTable;
        // The clone is taken under the lock on classInfo.base, so only code synchronizing on that
        // same object is excluded while copying.
        synchronized (classInfo.base) {
            columnsNotInTable = (HashMap<String, Column>) classInfo.getColumnsMap().clone();
        }
        // To make sure the related table is updated, loop thru the columns in
        // the
        // database corresponding to this property and remove the
        // associated column in the clone.
        Collection<Column> columnsToAdd;
        try {
            ReadQuery query = new ReadQuery();

            try {
                StringBuilder sb = new StringBuilder();
                sb.append("PRAGMA table_info(");
                sb.append(classInfo.getTableName());
                sb.append(")");
                ResultSet rs = query.execute(session, sb.toString());
                while (query.next()) {
                    String colName = rs.getString("name");
                    columnsNotInTable.remove(colName);
                }
            } finally {
                // The query is closed in finally so the cursor is released even when reading
                // fails.
                query.close();
            }

            // The values are a view over the clone and hold only columns absent from the database
            // table.
            columnsToAdd = columnsNotInTable.values();
            Iterator<Column> i = columnsToAdd.iterator();
            while (i.hasNext()) {
                Column column = i.next();
                alterAddColumn(session, column);
            }
        } catch (SQLException e) {
            throw new ActiveRecordException(e);
        }

        // Only the newly added columns are checked for sync, because existing ones were handled
        // when they were first added.
        handleSyncColumns(session, columnsToAdd.iterator());
        callAfterClassCreateCallback(session, classInfo);
    }

    // Create callback
    void callAfterClassCreateCallback(Session session, ClassInfo classInfo) throws ActiveRecordException {
        // Collects the classes from this one up to the nearest one already in the database,
        // creates them root first, and rebuilds the views of existing non-root ancestors when a
        // new class defines its own columns.
        DatabaseClassInfo dbClassInfo = DatabaseClassInfo.get(session, classInfo.arClass);

        // New Class Hierarchy.
        // Track the new class hierarchy and create all related classes and
        // views.
        // Retrieve the exists Database ClassInfo for this class and all it's
        // parents.
        boolean needToUpdateSuperView = false;
        List<DatabaseClassInfo> dbNewClassInfos =
                new ArrayList<DatabaseClassInfo>(10);
        List<DatabaseClassInfo> dbOldClassInfos =
                new ArrayList<DatabaseClassInfo>(10);
        // Walk up the class hierarchy until crossed the first class that is
        // derived from ActiveRecordBase
        // i.e. common ClassInfo
        while (true) {
            // Inserting at index 0 puts the list in root-first order. For C extends B extends A
            // with A already stored, the list becomes [B, C].
            dbNewClassInfos.add(0, dbClassInfo);
            dbClassInfo = dbClassInfo.getParent(session);
            if (dbClassInfo == null) {
                // No more classes to crossover
                break;
            } else if (dbClassInfo.exists()) {
                // Class info has already been created i.e. this is not a new
                // hierarchy.
                // Keep walking up the hierarchy to find the first common class
                // to make note of all parent classes that need to have their
                // views updated.
                while (true) {
                    // Existing ancestors are collected nearest first and the walk stops at a root.
                    // Roots are never added, since their view is their table.
                    if (dbClassInfo.commonClassInfo.parent.isCommon()) {
                        break;
                    } else {
                        dbOldClassInfos.add(dbClassInfo);
                        dbClassInfo = dbClassInfo.getParent(session);
                        if (dbClassInfo == null) {
                            break;
                        }
                    }
                }
                break;
            }
        }

        for (DatabaseClassInfo info : dbNewClassInfos) {
            // Root-first order ensures each parent has its class id and tree entry before its
            // child is attached under it.
            this.afterClassCreate(session, info);
            if (!info.commonClassInfo.getClassColumns().isEmpty()) {
                // Columns added / removed from parent affects child views.
                needToUpdateSuperView = true;
            }
        }
        // Ancestor views are dropped and recreated only when some new class defines its own
        // columns; each recreated view again selects through _ClassTree.
        if (needToUpdateSuperView) {
            // For the new classes that were added, Retrieve the exists Database
            // ClassInfo of all it's parents until we find the common ClassInfo.
            for (DatabaseClassInfo info : dbOldClassInfos) {
                // Columns Added / Removed from parent class affects child
                // classes
                // Need to update all the child classes views.
                if (needToUpdateSuperView) {
                    // Construct the drop view statement.
                    StringBuilder sb = new StringBuilder(256);
                    sb.append("DROP VIEW ").append(info.commonClassInfo.getViewName());
                    try {
                        WriteQuery.execute(session, sb.toString());
                    } catch (SQLException e) {
                        throw new ActiveRecordException(e);
                    }
                    this.createView(session, info);
                }
            }
        }
    }
}
