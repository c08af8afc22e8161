/*
 * Queues BatchOperations and runs them all on one session inside a single database transaction.
 * The first operation that names a database fixes the batch's database, with the default database
 * as fallback, and later operations on another database are refused. beginTransaction and
 * endTransaction keep a counter that holds execution off; with autoExecute on, the queue runs by
 * itself once the counter is zero and at least COMMIT_THRESHOLD operations are waiting.
 */
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

public class Batch {
	
	public Batch() {
	}

	public Batch(Database database) {
		this.database = database;
	}

	public void setDatabase(Database database) throws ActiveRecordException {
		// A database passed to the constructor, or one picked up by the first add, already counts
		// as set, so this succeeds only on a batch with no database yet.
		if (this.database != null) {
			throw new ActiveRecordException(ActiveRecordException.NOT_SUPPORTED_ERR, "Cannot change Batch database. It has already been set");
		}
		this.database = database;
	}

	public synchronized void beginTransaction() {
		++transactionRefCount;
	}
	
	public synchronized void endTransaction() throws ActiveRecordException {
		// The decrement comes before the check, so an unmatched call leaves the count negative and
		// every later call throws too.
		--transactionRefCount;
		if (transactionRefCount < 0) {
			throw new ActiveRecordException(ActiveRecordException.NOT_SUPPORTED_ERR, "Invalid transaction ref count");
		}
		executeIfNeeded();
	}
	
	public synchronized void autoExecute(boolean auto) {
		autoExecute = auto;
	}
	
	public synchronized void execute() throws ActiveRecordException {
		// An empty queue returns before the open-transaction check, so it never throws on that
		// check.
		if (operations.size() == 0) {
			return;
		}

		if (transactionRefCount != 0 && !nestedTransactionsAllowed) {
			throw new ActiveRecordException(ActiveRecordException.NOT_SUPPORTED_ERR, "Transaction still open");
		}
		
		Scope scope = Scope.use(database);
		try {
			Session session = database.getSession();
			try {
				DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
				try {
					for (BatchOperation operation : operations) {
						operation.execute(session);
					}
					// The commit is reached only if every operation succeeds; end runs in finally
					// either way.
					DatabaseTransaction.commit(transaction);
				} finally {
					DatabaseTransaction.end(transaction);
				}
			} finally {
				Session.release(session);
			}
		} finally {
			scope.leave();
		}
		// The queue is cleared only after success; if any operation throws, every queued operation
		// stays in place and a later execute runs all of them again.
		operations.clear();
	}
	
	/**
	 * Opens one transaction level at construction, and execute closes it first, without
	 * auto-executing on the way, then runs the batch. A second execute drives the count negative
	 * and throws.
	 */
	static class Transaction extends Batch {
		public Transaction() {
			beginTransaction();
		}
		
		public synchronized void execute() throws ActiveRecordException {
			// The flag is restored in finally, so it survives even when endTransaction throws.
			boolean auto = autoExecute;
			autoExecute = false;
			try {
				endTransaction();
			} finally {
				autoExecute = auto;
			}
			super.execute();
		}
	}
	
	public static Batch createTransaction() {
		return new Transaction();
	}
	
	public static Batch create() {
		return new Batch();
	}
	
	public static Batch create(Database database) {
		return new Batch(database);
	}

	public static Batch createAutoExecute() {
		Batch batch = new Batch();
		batch.autoExecute(true);
		return batch;
	}

	public void sqlWrite(final String sqlQuery,
			final Object... params) throws ActiveRecordException {
		add(new BatchOperation.SqlWrite(sqlQuery, params));
    }

	public <T extends ActiveRecordBase> void deleteAll(SqlFind<T> sqlFind) throws ActiveRecordException {
		add(new BatchOperation.DeleteAll<T>(sqlFind));
	}

	public <T extends ActiveRecordBase> void updateAll(SqlFind<T> sqlFind, String set,
			Object... params) throws ActiveRecordException {
		add(new BatchOperation.UpdateAll<T>(sqlFind, set, params));
	}
	
	/**
	 * Auto-execute threshold: with the default, adds 1 to 99 only queue, and the 100th runs all
	 * 100, provided no transaction level is open.
	 */
	static int COMMIT_THRESHOLD = 100;
	Database database;
	List<BatchOperation> operations = new ArrayList<BatchOperation>(10);
	int transactionRefCount = 0;
	boolean nestedTransactionsAllowed = false;
	boolean autoExecute;
	
	synchronized void add(BatchOperation operation) throws ActiveRecordException {
		// An operation reporting no database, such as raw SQL, joins whichever database the batch
		// has or will get.
		Database operationDatabase = operation.checkDatabase();
		if (database == null) {
			database = operationDatabase;
			if (database == null) {
				database = Database.getDatabase();
			}
		} else {
			if ((operationDatabase != null) && (database != operationDatabase)) {
				throw new ActiveRecordException("Can't batch operation on multiple databases");
			}
		}
		operations.add(operation);
		executeIfNeeded();
	}

	private void executeIfNeeded() throws ActiveRecordException {
	    if (autoExecute && (transactionRefCount == 0) && (operations.size() >= COMMIT_THRESHOLD)) {
			execute();
		}
    }
	
}
