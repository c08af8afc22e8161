package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * Deferred unit of work that Batch runs later on its shared session. checkDatabase reports the
 * database an operation belongs to, so Batch can refuse to mix databases; raw SQL writes report
 * none. The subclasses act on a single record, on an association of a parent record, on the rows
 * matched by a SqlFind, or on a raw SQL statement.
 */
abstract class BatchOperation {
	abstract void execute(Session session) throws ActiveRecordException;
	abstract Database checkDatabase();
	
	abstract static class Record extends BatchOperation {
		ActiveRecordBase record;
		
		Record(ActiveRecordBase record) {
			this.record = record;
		}
		
		@Override
		Database checkDatabase() {
			// Delegates to the record, so a record's database fixes which batch may take it.
			return record.checkDatabase();
		}
	};
	
	abstract static class To<T extends ActiveRecordBase> extends BatchOperation {
		Association.To<T> to;
		
		To(Association.To<T> to) {
			this.to = to;
		}
		
		@Override
		Database checkDatabase() {
	        // The association's parent record, not the associate, decides the database.
	        return to.getParent().checkDatabase();
		}
	};

	abstract static class ToAssociate<T extends ActiveRecordBase> extends To<T> {
		T associate;
		
		ToAssociate(Association.To<T> to, T associate) {
			super(to);
			this.associate = associate;
		}
	};


	static class Save extends Record {
		Save(ActiveRecordBase record) {
			super(record);
		}

		void execute(Session session) throws ActiveRecordException {
			record.save(session);
		}
	};

	static class Update extends Record {
		String[] fields;
		
		/**
		 * An update with no field names passes an empty array on to the record's update.
		 */
		Update(ActiveRecordBase record, String... fields) {
			super(record);
			this.fields = fields;
		}

		void execute(Session session) throws ActiveRecordException {
			// Runs on the batch's session, unlike the association operations below, which do not
			// receive it.
			record.update(session, fields);
		}
	};
	
	static class Delete extends Record {
		Delete(ActiveRecordBase record) {
			super(record);
		}
		
		void execute(Session session) throws ActiveRecordException {
			record.delete(session);
		}
	};

	static class Push<T extends ActiveRecordBase> extends ToAssociate<T> {
		/**
		 * Only a Many can be passed in here, so the cast in execute always holds; Remove and Clear
		 * rely on the same pattern, and Set relies on it with One.
		 */
		Push(Association.Many<T> many, T associate) {
			super(many, associate);
		}
		
		void execute(Session session) throws ActiveRecordException {
			((Association.Many<T>)to).push(associate);
		}		
	};

	static class Remove<T extends ActiveRecordBase> extends ToAssociate<T> {
		Remove(Association.Many<T> many, T associate) {
			super(many, associate);
		}
		
		void execute(Session session) throws ActiveRecordException {
			((Association.Many<T>)to).remove(associate);
		}		
	};
	
	static class Clear<T extends ActiveRecordBase> extends To<T> {
		Clear(Association.Many<T> many) {
			super(many);
		}
		
		void execute(Session session) throws ActiveRecordException {
			((Association.Many<T>)to).clear();
		}		
	};

	static class Set<T extends ActiveRecordBase> extends ToAssociate<T> {
		Set(Association.One<T> one, T associate) {
			super(one, associate);
		}
		
		void execute(Session session) throws ActiveRecordException {
			((Association.One<T>)to).set(associate);
		}		
	};

	abstract static class sqlFindAll<T extends ActiveRecordBase> extends BatchOperation {
		SqlFind<T> sqlFind;
		
		sqlFindAll(SqlFind<T> sqlFind) {
			this.sqlFind = sqlFind;
		}

		@Override
		Database checkDatabase() {
	        // The SqlFind must also implement AbstractStatement.SqlDatabase; otherwise this cast
	        // throws ClassCastException when the operation is added.
	        return ((AbstractStatement.SqlDatabase)sqlFind).checkDatabase();
		}
	};

	static class DeleteAll<T extends ActiveRecordBase> extends sqlFindAll<T> {

		DeleteAll(SqlFind<T> sqlFind) {
			super(sqlFind);
		}

		@Override
        void execute(Session session) throws ActiveRecordException {
			ActiveRecord.delete(session, sqlFind);
		}
	};

	static class UpdateAll<T extends ActiveRecordBase> extends sqlFindAll<T> {
		String set;
		Object[] params;
		
		UpdateAll(SqlFind<T> sqlFind, String set, Object... params) {
			super(sqlFind);
			this.set = set;
			this.params = params;
		}

		@Override
        void execute(Session session) throws ActiveRecordException {
			ActiveRecord.update(session, sqlFind, set, params);
		}
	};
	
	static class SqlWrite extends BatchOperation {
		String sqlQuery;
		Object params[];

		SqlWrite(final String sqlQuery, final Object... params) {
			this.sqlQuery = sqlQuery;
			this.params = params;
	    }

		@Override
        void execute(Session session) throws ActiveRecordException {
			try {
				WriteQuery.execute(session, sqlQuery, params);
			} catch (SQLException e) {
				// The failing SQL text is appended to the message and the original exception is
				// kept as the cause.
				throw new ActiveRecordException(e.getMessage() + " - executing: " + sqlQuery, e);
			}
		}
		
		@Override
        Database checkDatabase() {
			// Returning null lets raw SQL join a batch bound to any database; Batch falls back to
			// the default database if nothing else sets it.
			return null;
		}
	};

}
