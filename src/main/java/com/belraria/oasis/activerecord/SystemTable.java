package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A database table which has special significance. You can't instantiate
 * a SystemTable; instead, call SystemTable.get<i>tablename</i> to get
 * an instance of the table.
 *
 */
public abstract class SystemTable extends SyncableTable {
    public static final String CLASS_NAME = "_Class";
    public static final String MASTER_NAME = "_Master";
    public static final String CHANGE_TRACKING_NAME = "_ChangeTracking";
    public static final String CLASS_SEQUENCE_NAME = "_ClassSequence";
    public static final String SYNC_SERVICE_NAME = "_SyncService";
    public static final String SYNC_SERVICE_STATUS_NAME = "_SyncServiceStatus";
    static final String SIGNATURE_NAME = "_Signature";
    static final String CLASS_TREE_NAME = "_ClassTree";
    public static SystemTable getClassInfoTable() {return DatabaseClassInfo.table;}
    public static SystemTable getSyncServiceTable() {return SyncService.getTable();}
    public static SystemTable getSyncServiceStatusTable() {return SyncService.getStatusTable();}
    public static SystemTable getClassTreeTable() {return ClassTreeTable.getTable();}
    public static Table getClassSequenceTable() {return ClassSequenceTable.getTable();}
    public static Table getSignatureTable() {return SignatureTable.getTable();}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                                              //
//                                                Code section                                                  //
//                                                                                                              //
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    SystemTable(String tableName) {
        super(tableName);
    }

    /**
     * The auto-increment id key is added before the inherited columns, so it comes first in the
     * table.
     */
    void addColumns() {
        addColumn(DynamicColumn.idPrimaryKeyAutoIncrement);
        super.addColumns();
    }

    /*
    Return a list of the rows that have changed with a mod num
    between lastModNum and highModNum, ordered by mod num and id.
    Also include deleted rows in that range if deletedRows is
    true.
    */
    private List<SyncEvent.Row> getEvents(Session session, long lastModNum, long highModNum,
                                          boolean deletedRows)
            throws ActiveRecordException {
        List<SyncEvent.Row> events = new ArrayList<SyncEvent.Row>();
        StringBuilder sb = new StringBuilder(256);
        // Column 1 is a marker, 1 for a changed row and 0 for a deleted row, and the reading loop
        // tests it. Column 2 is _mod_num and column 3 is id.
        sb.append("1").append(", ").
                append("_mod_num").
                append(", ").append("id");
        // Both halves of the union use the same WHERE text, so its placeholders appear twice and
        // the mod-num bounds are bound twice.
        SqlBuilder sbWhere = new SqlBuilder(1, session);
        StatementBuilder.appendModNumWhere(sbWhere.sb);
        SqlStatement changesQuery = new SqlStatement.SelectFromWhere(sb.toString(),
                getName(), sbWhere.toString());
        StatementBuilder allQuery = null;
        if (deletedRows) {
            sb = new StringBuilder(256);
            sb.append("0").append(", ").
                    append("_mod_num").
                    append(", ").append("id");
            SqlStatement deletesQuery = new SqlStatement.SelectFromWhere(sb.toString(),
                    getDeletedTable().getName(), sbWhere.toString());
            allQuery = new StatementBuilder();
            // ORDER BY after the UNION sorts the combined result, so changes and deletions
            // interleave by mod num, then by id.
            allQuery.append(changesQuery.getStatement()).
                    append(" UNION ").
                    append(deletesQuery.getStatement()).
                    append(" ORDER BY ").
                    append("_mod_num").
                    append(", ").
                    append("id");
        }
        ReadQuery rq = new ReadQuery();
        try {
            ResultSet rs;
            if (deletedRows) {
                // Parameters are bound in placeholder order: first the changes half, then the
                // deleted-rows half.
                rs = rq.execute(session, allQuery.toString(), lastModNum, highModNum,
                                        lastModNum, highModNum);
            } else {
                rs = rq.execute(session, changesQuery.getStatement(), lastModNum, highModNum);
            }
            while (rq.next()) {
                SyncEvent.Type type = (rs.getLong(1) == 0) ? SyncEvent.Type.DELETED : SyncEvent.Type.CHANGED;
                SyncEvent.Row event = new SyncEvent.Row(type, rs.getLong(2), rs.getLong(3));
                events.add(event);
            }
        }
        catch (SQLException e) {
            // If the union fails, the call is retried with changed rows only. That call uses its
            // own ReadQuery and runs before this one is closed. A failure of the changes-only
            // query is thrown, except a missing table, which has no events.
            if (deletedRows) { // the query failed - try again without deleted rows
                return getEvents(session, lastModNum, highModNum, false);
            }
            if (!SqliteAccess.isNoSuchTableSQLException(e, this)) {
                throw new ActiveRecordException(e);
            }
        }
        finally {
            Query.closeQuery(rq);
        }
        return events;
    }

    /*
    Get events from the database
    */
    public List<SyncEvent.Row> getEvents(Database database, long lastModNum, long highModNum)
            throws ActiveRecordException {
        // The session is released even when the query throws.
        Session session = database.getSession();
        try {
            return getEvents(session, lastModNum, highModNum, true);
        }
        finally {
            Session.release(session);
        }
    }
}
