package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.DebugLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages a set of database modifications in order to support live queries, caching, etc.
 * You can use one batch on a thread at a time.
 */
public class ThreadBatch {
	private static final long serialVersionUID = 1L;
	static final DebugLogger logger = new DebugLogger(ThreadBatch.class);

	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                                              //
//                                                  Cache section                                               //
//                                                                                                              //
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// maintain a per-thread cache of batches
	private static List<Pair> cachePairs = new ArrayList<Pair>();

	/**
	 * Associates a thread with its batch, and lookups compare threads by identity. cache() does
	 * not check for an existing pair, and uncache() removes only the first pair for the current
	 * thread.
	 */
	class Pair {
		Thread thread;
		ThreadBatch threadBatch;

		Pair(Thread thread, ThreadBatch threadBatch) {
			this.thread = thread;
			this.threadBatch = threadBatch;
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

	// return the batch for this thread
	protected static ThreadBatch getCache() {
		// Returns null when the calling thread has no registered batch.
		if (cachePairs.isEmpty()) {
			return null;
		} else {
			synchronized (cachePairs) {
				Thread t = Thread.currentThread();
				Iterator<Pair> it = cachePairs.iterator();
				while (it.hasNext()) {
					Pair p = it.next();
					if (p.thread == t) {
						return p.threadBatch;
					}
				}
				return null;
			}
		}
	}

	/**
	 * Return whether a current ThreadBatch has been initiated for this thread
	 * @return true if this thread has a cached ThreadBatch
	 */
	public static boolean active() {
		return getCache() != null;
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                                              //
//                                                Code section                                                  //
//                                                                                                              //
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected Batch myBatch = null;

	protected ThreadBatch() {

	}

	/**
	 * Construct and cache a batch object for the calling thread, using the specified database.
	 * @param database the database
	 */
	protected ThreadBatch(Database database) {
		// Operations accumulate instead of running on add. They run only when the last level
		// commits and the batch is executed.
		this.myBatch = new Batch(database);

		// nested transactions are enabled for thread batches
		this.myBatch.autoExecute = false;
		this.myBatch.nestedTransactionsAllowed = true;

		// The batch is registered for the constructing thread, so it must be built on the thread
		// that will use it.
		ThreadBatch.cache(new Pair(Thread.currentThread(), this));
	}

	private void add(BatchOperation op) throws ActiveRecordException {
		this.myBatch.add(op);
	}

	static void cache(BatchOperation op) throws ActiveRecordException {
		// Requires an active batch on this thread. With none, getCache() returns null and this
		// throws NullPointerException.
		getCache().add(op);
	}

	void cacheSave(ActiveRecordBase ar) throws ActiveRecordException {
		BatchOperation op = new BatchOperation.Save(ar);
		add(op);
	}

	void cacheUpdate(ActiveRecordBase ar, String ... colNames) throws ActiveRecordException {
		BatchOperation op = new BatchOperation.Update(ar, colNames);
		add(op);
	}

	void cacheDelete(ActiveRecordBase ar) throws ActiveRecordException {
		BatchOperation op = new BatchOperation.Delete(ar);
		add(op);
	}

	public static int count() {
		synchronized (cachePairs) {
			ThreadBatch threadBatch = getCache();
			if (threadBatch != null) {
				return threadBatch.myBatch.operations.size();
			} else {
				return 0;
			}
		}
	}

	/**
	 * Begin a new cached transaction for this thread, using the default database.
	 */
	public static void begin() {
		begin(DatabaseManager.getDatabase());
	}

	/**
	 * Begin a new cached transaction for this thread, using the default database.
	 * @param klass the ActiveRecord class (not used)
	 */
	public static void begin(Class<? extends ActiveRecordBase> klass) {
		begin();
	}

    // a ThreadBatch is nested if more than one transaction was begun on its batch
    boolean isNested() {
        return this.myBatch.transactionRefCount > 1;
    }

	/**
	 * Begin a new cached transaction for this thread, using the specified database.
	 * @param database the database
	 */
	public static ThreadBatch begin(Database database) {
		synchronized (cachePairs) {
			ThreadBatch threadBatch = getCache();
			// An existing batch is reused and its transaction count goes up. The database argument
			// is then ignored.
			if (threadBatch != null) {
				threadBatch.myBatch.beginTransaction();
			} else {
				end();		// in case one was started in a finally block without an end
				threadBatch = new ThreadBatch(database);
				threadBatch.myBatch.beginTransaction();
			}
			return threadBatch;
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
		// transactionRefCount is the nesting depth, and a negative value means a commit was
		// requested above the last level. Example for begin, begin, commit, end, commit: the depth
		// is 2, the inner commit stores -2, the inner end turns -2 into 1, and the outer commit
		// gives -1 and executes.
		int useCount = this.myBatch.transactionRefCount;
		if (isCommit && useCount >= 0) {	// commit
			useCount = 0 - useCount;	// the sign marks that a commit was requested
		} else {	// rollback
			if (useCount < 0) {
				useCount = 0 - useCount;
			}
			// Ending without a commit only drops one level. Operations added at that level stay in
			// the batch and run if an outer level commits.
			useCount--;
		}
		// The count is not written back on this branch. A trailing end(batch) after the final
		// commit sees the same value, lands here again and only uncaches.
		if (useCount == 0 || useCount == -1) {		// this is the last subtransaction of this transaction
			// remove the cache early to prevent recursive action
			ThreadBatch.uncache();
			// Uncaching comes first so getCache() no longer finds this batch while it executes,
			// and the thread is uncached even if execute throws.
			if (isCommit)	{						// execute the batch
                this.myBatch.execute();
            }
		} else {									// negative means commit requested
			this.myBatch.transactionRefCount = useCount;
		}
	}

	/**
	 * End a transaction, but ignore any exceptions
	 * @param batch the current ThreadBatch; you can pass null
	 */
	public static void end(ThreadBatch batch) {
		if (batch != null) {
			try {
				batch.finish(false);
			} catch (ActiveRecordException e) {}
		}
	}

	/**
	 * Commit (and execute) a ThreadBatch
	 * @param batch the current ThreadBatch; you can pass null
	 * @throws ActiveRecordException
	 */
	public static void commit(ThreadBatch batch) throws ActiveRecordException {
		if (batch != null) {
			batch.finish(true);	// batch will be executed if this is the last subtransaction
		}
	}

	/**
	 * End a transaction (regardless of whether it's nested), but ignore any exceptions.
	 * If there was an exception, you can't commit anyway.
	 */
	public static void end() {
		end(getCache());
	}

	/**
	 * Commit (and execute) an outermost transaction.
	 * @throws ActiveRecordException
	 */
	public static void commit() throws ActiveRecordException {
		commit(getCache());
	}
}
