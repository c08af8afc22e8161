/*
 * Keeps the database signature (name, company name, version and locale) as four rows of
 * _Signature, one per fixed id. Strings go in the name column and the version in the number
 * column. One shared instance comes from getTable. write creates the table and inserts all four
 * rows, read maps the rows back into a Database.Signature, and updateVersion and updateLocale
 * rewrite one row each.
 */
package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;

class SignatureTable extends SyncableTable {
	final static String TABLE_NAME = "_Signature";

	// Columns
	final static int NAME_ID = 1;
	/**
	 * These row ids are matched in read's switch, so a new entry needs both a case there and an
	 * insert in write.
	 */
	final static int COMPANY_ID = 2;
	final static int VERSION_ID = 3;
    final static int LOCALE_ID = 4;

	private static volatile SignatureTable table;

	SignatureTable() {
		super(TABLE_NAME);
	}

	/**
	 * Lazily builds the single instance with double-checked locking; the volatile field makes the
	 * finished table visible to other threads.
	 */
	static SignatureTable getTable() {
		if (table == null) {
			synchronized (SignatureTable.class) {
				if (table == null) {
					table = new SignatureTable();
				}
			}
		}
		return table;
	} // end - getTable

    void updateVersion(Session session, int version) throws ActiveRecordException {
        try {
            update(session, VERSION_ID, new Attribute(DynamicColumn.number, Long.valueOf(version)));
        }
        catch (SQLException e) {
            throw new ActiveRecordException(e);
        }
    }

    void updateLocale(Session session, String locale) throws ActiveRecordException {
        try {
            update(session, LOCALE_ID, new Attribute(DynamicColumn.name, locale));
        }
        catch (SQLException e) {
            throw new ActiveRecordException(e);
        }
    }

	/**
	 * The table is created before inserting. The same id and name Attribute objects are reset
	 * between inserts, and every row gets modification number 1.
	 */
	void write(Session session, Database.Signature signature) throws ActiveRecordException {
        create(session);

		Attribute id = new Attribute(DynamicColumn.idPrimaryKey);
		Attribute name = new Attribute(DynamicColumn.name);
		Attribute number = new Attribute(DynamicColumn.number);
		Attribute modNum = new Attribute(DynamicColumn.modificationNumber, 1l);

		id.setLong((long) NAME_ID);
		name.setString(signature.name);
		insert(session, id, name, modNum);

		id.setLong((long) COMPANY_ID);
		name.setString(signature.companyName);
		insert(session, id, name, modNum);

		id.setLong((long) VERSION_ID);
		number.setLong((long) signature.version);
		insert(session, id, number, modNum);

		id.setLong((long) LOCALE_ID);
		name.setString(signature.locale);
		insert(session, id, name, modNum);
	} // end making signature

    Database.Signature read(Session session) throws ActiveRecordException {
    	// Ids other than the four known ones are skipped, and a missing row leaves that field at
    	// its default in the Signature.
    	SqlStatement statement = new SqlStatement.SelectFrom("id, name, number", TABLE_NAME);

        Database.Signature signature = null;
        ReadQuery readQuery = new ReadQuery();
        try {
            ResultSet rs = readQuery.execute(session, statement.getStatement(), statement.getParams());
            // No rows gives null; the do-while handles the row this first next() moved onto before
            // advancing.
            if (readQuery.next()) {
                signature = new Database.Signature();
                do {
                    int id = rs.getInt(1);
                    switch(id) {
                        case NAME_ID:
                            signature.name = rs.getString(2);
                            break;
                        case COMPANY_ID:
                            signature.companyName = rs.getString(2);
                            break;
                        case VERSION_ID:
                            signature.version = rs.getInt(3);
                            break;
                        case LOCALE_ID:
                            signature.locale = rs.getString(2);
                            break;
                    }
                } while (readQuery.next());
            }
        }
        catch (SQLException e) {
        	// A missing _Signature table is treated as no signature and returns null rather than
        	// throwing.
        	if (SqliteAccess.isNoSuchTableSQLException(e, this)) {
        		signature = null;
        	}
        	else {
                throw new ActiveRecordException(e);
        	}
        }
        finally {
            Query.closeQuery(readQuery);
        }
        return signature;
    }

	/** Column Definitions **/
	
	void addColumns() {
		addColumn(DynamicColumn.idPrimaryKey);
		addColumn(DynamicColumn.name);
		addColumn(DynamicColumn.number);
		super.addColumns();
	}

	void afterCreate(Session session) throws ActiveRecordException {
    	// The modification number table is created before the superclass's post-create step.
    	ModificationNumber.table.create(session);
		super.afterCreate(session);
	}

}
