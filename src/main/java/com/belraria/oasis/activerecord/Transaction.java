package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages a set of database modifications in order to support live queries, caching, etc.
 * You can use one transaction on a thread at a time.
 */
@Deprecated
public final class Transaction {
	ArrayList<CachedModification> modifications = new ArrayList<CachedModification>();

	private static final long serialVersionUID = 1L;
	static final DebugLogger logger = new DebugLogger(Transaction.class);
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                                              //
//                                                  Cache section                                               //
//                                                                                                              //
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// maintain a per-thread cache of transactions
	private static List<Pair> cachePairs = new ArrayList<Pair>();
	
	/**
	 * Associates a thread with its transaction, and lookups compare threads by identity. cache()
	 * does not check for an existing pair, and uncache() removes only the first pair for the
	 * current thread.
	 */
	class Pair {
		Thread thread;
		Transaction transaction;
		
		Pair(Thread thread, Transaction transaction) {
			this.thread = thread;
			this.transaction = transaction;
		}
	}
	
	/**
	 * Runs before-callbacks on every queued modification, including ones the callbacks queue
	 * themselves. It works in rounds until a round queues nothing. Each modification is called
	 * once, and the final list keeps the original ones first, then each round's additions in
	 * order.
	 */
	void beforeCallbacks() throws ActiveRecordException {
		// call beforeSave on all the Callbacks objects in the modifications list
		ArrayList<CachedModification> modsFound = (ArrayList<CachedModification>) this.modifications.clone();
		// Cleared so that anything present after a round was added by a callback.
		this.modifications.clear();
		ArrayList<CachedModification> mods = modsFound;
		for (;;) {
			for (CachedModification mod : mods) {
				if (mod instanceof CachedModification.Callbacks) {
					((CachedModification.Callbacks) mod).callBeforeCallbacks();
				}
			}

			// callbacks may have created new AR's and called cacheSave, which put them on the
			// modifications list. If so, call callbacks on those too.
			if (this.modifications.size() == 0) {
				break;
			} else {
				mods = (ArrayList<CachedModification>) this.modifications.clone();
				modsFound.addAll(mods);
				this.modifications.clear();
			}
		}
		this.modifications = modsFound;
	}

	private void flush() throws ActiveRecordException {
		// When nothing is queued, no database transaction is opened and nothing is logged.
		long millis = System.currentTimeMillis();
		if (!modifications.isEmpty()) {
			beforeCallbacks();
			DatabaseTransaction dTransaction = DatabaseTransaction.beginTransaction(this.database);
			Session session = dTransaction.session;
			// The count is taken before executing, for the performance log.
			int cnt = modifications.size();
			try {
				// Uncached before executing, so saves made while the modifications run are not
				// queued back into this transaction through getCache().
				Transaction.uncache();
				for (CachedModification m : modifications) {
					m.execute(session);
				}
				for (CachedModification m : modifications) {
					if (m instanceof CachedModification.Callbacks) {
						((CachedModification.Callbacks) m).callAfterCallbacks();
					}
				}
				DatabaseTransaction.commit(dTransaction);
				// Cleared only after commit. If a modification throws, the list is kept, the
				// commit is skipped and the finally block rolls back.
				modifications.clear();
			} finally {
				DatabaseTransaction.rollback(dTransaction);
				if (Util.performanceLoggingIsOn) {
					millis = System.currentTimeMillis() - millis;
					Util.performanceLogger.log("TRANSACTION COMMIT cnt = {0}, time = {1}", new Object[]{cnt, millis});
				}
			}
		}
	}

	protected static void cache(Pair p) {
		synchronized (cachePairs) {
			cachePairs.add(p);
		}
	}
	
	protected static void uncache() {
		synchronized (cachePairs) {
			Thread t = Thread.currentThread();
			Pair deleted = null;
			for (Pair p : cachePairs) {
				if (p.thread == t) {
					deleted = p;
					break;
				}
			}
			if (deleted != null) {
				cachePairs.remove(deleted);
			}
		}
	}

	// return the transaction for this thread
	protected static Transaction getCache() {
		if (cachePairs.isEmpty()) {
			return null;
		} else {
			synchronized (cachePairs) {
				Thread t = Thread.currentThread();
				for (Pair p : cachePairs) {
					if (p.thread == t) {
						return p.transaction;
					}
				}
				return null;
			}
		}
	}

	/**
	 * Return whether a current Transaction has been initiated for this thread
	 * @return true if this thread has a cached Transaction
	 */
	public static boolean active() {
		return getCache() != null;
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                                              //
//                                                Code section                                                  //
//                                                                                                              //
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private Database database;
	/**
	 * Nesting depth. It starts at 1 for the begin that constructs the transaction.
	 */
	private int useCount = 1;

	protected Transaction() {
		
	}
	
	/**
	 * Construct and cache a transaction object for the calling thread, using the specified database.
	 * @param database the database
	 */
	protected Transaction(Database database) {
		this.database = database;
		Transaction.cache(new Pair(Thread.currentThread(), this));
	}

	private void add(CachedModification c) {
		modifications.add(c);
	}

	static void cache(CachedModification c) {
		// Requires an active transaction on this thread. Otherwise getCache() returns null and
		// this throws NullPointerException.
		getCache().add(c);
	}
	
	void cacheSave(ActiveRecordBase ar) {
		CachedModification c = new CachedModification.Save(ar);
		add(c);
	}

	void cacheSave(ActiveRecordBase ar, String ... colNames) {
		CachedModification c = new CachedModification.Save(ar, colNames);
		add(c);
	}
	
	void cacheDelete(ActiveRecordBase ar) {
		CachedModification c = new CachedModification.Delete(ar);
		add(c);
	}

	protected static boolean cache(ActiveRecordBase ar, Association<? extends ActiveRecordBase> association) {
		return Transaction.cache(ar, association, false, false);
	}
	
	protected static boolean cacheDelete(ActiveRecordBase ar, Association<? extends ActiveRecordBase> association) {
		return Transaction.cache(ar, association, false, true);
	}

	protected static boolean cacheUnique(ActiveRecordBase ar, Association<? extends ActiveRecordBase> association) {
		return Transaction.cache(ar, association, true, false);
	}

	/**
	 * Returns false without queuing when this thread has no transaction, which tells the caller
	 * the association was not cached.
	 */
	protected static boolean cache(ActiveRecordBase ar, Association<? extends ActiveRecordBase> association, boolean unique, 
			boolean delete) {
		synchronized (Transaction.cachePairs) {
			Transaction transaction = Transaction.getCache();
			if (transaction != null) {
				transaction.modifications.add(
						new CachedModification.CachedAssociation(ar, association, unique, delete));
				return true;
			} else {
				return false;
			}
		}
	}
	
	public static int count() {
		synchronized (Transaction.cachePairs) {
			Transaction transaction = Transaction.getCache();
			if (transaction != null) {
				return transaction.modifications.size();
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Begin a new cached transaction for this thread, using the default database.
	 */
	public static void begin() {
		Transaction.begin(DatabaseManager.getDatabase());
	}
	
	/**
	 * Begin a new cached transaction for this thread, using the default database.
	 * @param klass the ActiveRecord class (not used)
	 */
	public static void begin(Class<? extends ActiveRecordBase> klass) {
		Transaction.begin();
	}

    // a Transaction is nested if a cached transaction already exists
    boolean isNested() {
        return this.useCount > 1;
    }

	/**
	 * Begin a new cached transaction for this thread, using the specified database.
	 * @param database the database
	 */
	public static Transaction begin(Database database) {
		synchronized (Transaction.cachePairs) {
			Transaction transaction = Transaction.getCache();
			if (transaction != null) {
				// Joining an existing transaction only raises the depth. The database argument is
				// then ignored.
				transaction.useCount++;
			} else {
				Transaction.end();	// in case one was started in a finally block without an end
				transaction = new Transaction(database);
			}
			return transaction;		
		}
	}
	
	/**
	 * Finish a transaction, committing or rolling back
	 * Note that the current transaction may not be this one due to end()/begin() pairs in finally blocks,
	 * which can occur out of order.
	 * @param isCommit
	 * @throws ActiveRecordException
	 */
	void finish(boolean isCommit) throws ActiveRecordException {
		// Same sign scheme as ThreadBatch. For begin, begin, commit, end, commit: 2 becomes -2,
		// then 1, then -1, and the last step flushes.
		int useCount = this.useCount;
		if (isCommit && useCount >= 0) {	// commit
			useCount = 0- useCount;			// based on the sign, tells us whether we are at the top level
		} else {
			if (useCount < 0) {
				useCount = 0 - useCount;
			}
			useCount--;
		}
		if (useCount == 0 || useCount == -1) {		// last level? commit/rollback for real
			if (isCommit) {
				this.flush();
			}

			// If flush throws, this clear and the uncache below are skipped. flush has already
			// uncached when it had something to write.
			this.modifications.clear();
			Transaction.uncache();
		} else {										// negative means commit requested
			this.useCount = useCount;
		}
	}
	
	/**
	 * End a transaction, but ignore any exceptions
	 * @param transaction the current Transaction; you can pass null
	 */
	public static void end(Transaction transaction) {
		if (transaction != null) {
			try {
				transaction.finish(false);
			} catch (ActiveRecordException e) {}
		}
	}

	/**
	 * Commit a Transaction, which flushes the pending modifications to the database.
	 * @param transaction the current Transaction; you can pass null
	 * @throws ActiveRecordException
	 */
	public static void commit(Transaction transaction) throws ActiveRecordException {
		if (transaction != null) {
			transaction.finish(true);
		}
	}

	/**
	 * End a transaction (regardless of whether it's nested), but ignore any exceptions.
	 * If there was an exception, you can't commit anyway.
	 */
	public static void end() {
		Transaction.end(Transaction.getCache());
	}
	
	/**
	 * Commit (and execute) an outermost transaction.
	 * @throws ActiveRecordException
	 */
	public static void commit() throws ActiveRecordException {
		Transaction.commit(Transaction.getCache());
	}
}
