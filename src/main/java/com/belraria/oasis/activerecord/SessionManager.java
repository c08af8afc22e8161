package com.belraria.oasis.activerecord;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Gives out sessions and arbitrates a lock: many shared holders or one exclusive holder. Pending
 * requests queue by priority.
 */
public class SessionManager
{
	private static final boolean kDebugSessions	= false;
	private static final boolean kThrowBadSessionState = false;

	/**
	 * Lock Modes
	 */
	static final int kNoAccess					= 0;
	static final int kShared					= 1;
	static final int kExclusive					= 2;

	/**
	 * Priorities for issuing lock requests
	 */
	static final int kInteractive				= 0;
	static final int kBatch						= 1;

	/** Database for which we are managing sessions */
	private Database database;

	/** Lock guarding the session state */
	private Object syncObject = new Object();

	/** Queues for pending requests (one for each lock priority) */
	private LinkedList<Session> pendingInteractive = new LinkedList<Session>();
	private LinkedList<Session> pendingBatch = new LinkedList<Session>();
	/**
	 * Array order is grant order: the interactive queue is drained before the batch queue.
	 */
	private LinkedList<Session>[] pendingSessionLists = new LinkedList[] {
		pendingInteractive, pendingBatch
	};

	/** All Sessions */
	private LinkedList<Session> allSessions = new LinkedList<Session>();

		/** Free session objects */
	private LinkedList<Session> freeSessions = new LinkedList<Session>();

	/** Number of sessions created */
	private int nsessions = 0;

	/** The locked session */
	private Session lockedSession = null;

	/** DB Corrupted? */
	private boolean dBCorrupt = false;

	/** Provides a per-thread variable with a default value */
	private static ThreadLocal isInteractive = new ThreadLocal()
	{
		// Threads never marked are treated as batch.
		protected synchronized Object initialValue()
		{
			return Boolean.FALSE;
		}
	};
	
	/** Specify whether or not the current thread is handling user interactions  */
	static void setThreadIsInteractive (boolean b)
	{
		isInteractive.set(b);
	}

	/**
	 * Create a new session manager
	 *
	 * @param database database for which we're managing sessions
	 */
	public SessionManager(Database database)
	{
		this.database = database;
	}

	/**
	 * Set Database Corrupt/Not Corrupt
	 *
	 * @param corrupt true if the database is corrupted
	 */
	void setDBCorrupt(boolean corrupt)
	{
		this.dBCorrupt = corrupt;
	}

	/**
	 * Create a new session handle
	 *
	 * @param t Thread to which the new session belongs
	 * @return new session
	 */
	Session createSession(Thread t)
	{
		// Counts toward nsessions without checking the maximum; beginReading may block until
		// shared access is granted.
		Session result;

		synchronized (syncObject)
		{
			nsessions++;
			result = new Session(this.database);
			allSessions.add(result);
			result.setThread(Thread.currentThread());
			result.acquireTime = System.nanoTime();
			result.nestedRefCount++;
			result.isInteractive = (Boolean)isInteractive.get();
		}
		// we create sessions in the read state by default; waiting for the grant outside
		// syncObject lets the holder of the lock release it
		beginReading(result);
		return result;
	}

	/**
	 * Allocate a session handle
	 *
	 * @param millisTimeout time to wait for a session to become available
	 * @return the session, or null if none became available in time
	 */
	Session getSession(long millisTimeout)
	{
		// Under the maximum a new session is made; otherwise callers queue FIFO and only the queue
		// head may take a free session. Returns null on timeout; an interrupt is treated as a
		// wakeup.
		long endTime =  System.currentTimeMillis() + millisTimeout;
		Session result = null;
		synchronized (syncObject)
		{
			if (nsessions < database.maxSessionsCount)
			{
				// allocate a new session if we haven't reached the max count
				nsessions++;
				result = new Session(database);
				allSessions.add(result);
			}
		}
		if (result == null)
		{
			Object sessionRequest = new Object();
			synchronized (syncObject)
			{
				sessionRequestors.add(sessionRequest);
			}
			while (true)
			{
				synchronized (syncObject)
				{
					if (freeSessions.size() > 0 && sessionRequestors.peek() == sessionRequest)
					{
						result = freeSessions.removeFirst();
						break;
					}
				}

				long delta = endTime - System.currentTimeMillis();
				if (delta > 0)
				{
					synchronized (sessionRequest)
					{
						try {
							sessionRequest.wait(delta);
						}
						catch (InterruptedException e)
						{
							// while this is an error, it almost certainly means
							// it stopped waiting for a session, so we will in
							// effect just proceed as if a session had become
							// available after the timeout period above
						}
					}
				}
				else
				{
					break;
				}
			}

			synchronized (syncObject)
			{
				// Removed whether or not a session was obtained, so the next requestor becomes
				// head; it is woken when a free session is left for it.
				sessionRequestors.remove(sessionRequest);
				if (sessionRequestors.size() > 0 && freeSessions.size() > 0)
				{
					Object nextRequestor = sessionRequestors.peek();
					synchronized (nextRequestor)
					{
						nextRequestor.notifyAll();
					}
				}
			}
		}
		if (result != null)
		{
			result.setThread(Thread.currentThread());
			result.acquireTime = System.nanoTime();
			result.nestedRefCount++;
			result.isInteractive = (Boolean)isInteractive.get();
		}
		return result;
	}

	/**
	 * FIFO of waiting getSession callers; releaseSession wakes only the head.
	 */
	LinkedList<Object> sessionRequestors = new LinkedList<Object>();

	/**
	 * Release a session handle
	 *
	 * @param s Session for which we will release
	 */
	void releaseSession(Session s)
	{
		// A null session is ignored. Dropping its lock may unblock queued requests, so grants run
		// before the head requestor is woken.
		synchronized (syncObject)
		{
			if (s != null)
			{
				s.currentAccess = kNoAccess;
				s.thread = null;
				freeSessions.add(s);
				grantRequests();

				if (sessionRequestors.size() > 0)
				{
					Object nextRequestor = sessionRequestors.peek();
					synchronized (nextRequestor)
					{
						nextRequestor.notifyAll();
					}
				}
			}
		}
	}

	/** Grant lock requests for a given request <code>Session</code> */
	private boolean grantRequest(Session req)
	{
		// Shared locks held by the requester's own thread are not counted, so a nested session on
		// that thread can still go exclusive.
		int nshared = 0;

		// count # of shared locks
		for (Session session : allSessions)
		{
			if (session.currentAccess == SessionManager.kShared && session.thread != req.thread)
			{
				// only count shared locks from *other* threads
				// otherwise, we may end up denying access to a nested request
				nshared++;
			}
		}

		// handle the request
		if (req.requestedAccess == kShared)
		{
			// can't grant shared lock if another session has the exclusive lock
			if (lockedSession == null)
			{
				nshared++;
				req.currentAccess = SessionManager.kShared;
			}
			else
			{
				// Request not granted
				return false;
			}
		}
		else
		{
			// session must be granted exclusive access
			// there must be no other shared or exclusive locks
			if (nshared <= 0 && lockedSession == null)
			{
				lockedSession = req;
				req.currentAccess = kExclusive;
			}
			else
			{
				// Request not granted
				return false;
			}
		}

		// Request granted
		return true;
	}

	/**
	 * Walk the queues & issue as many lock grants as possible,
	 * higher priority queue first
	 */
	private void grantRequests()
	{
		// Caller must hold syncObject. The first ungrantable request stops both queues (return,
		// not break), so a blocked interactive head also holds back batch requests.
		for (LinkedList<Session> pending : pendingSessionLists)
		{
			while (pending.size() > 0)
			{
				// get pending request
				Session req = pending.getFirst();
				if (req == null)
				{
					break;
				}
				else if (!grantRequest(req))
				{
					return;
				}
				else
				{
					pending.remove(req);
					if (dBCorrupt)
					{
						// The request is still marked granted and dequeued, but a thread already
						// waiting on it is not woken.
						ActiveRecordException.log("database is corrupt!  not granting any sessions");
					}
					else
					{
						// notify waiting thread
						synchronized(req)
						{
							req.notifyAll();
						}
					}
				}
			}
		}
	}

	/**
	 * Get exclusive session
	 *
	 * @param s Session for which we are starting a transaction
	 */
	void beginWriting(Session s)
	{
		// drop the shared lock
		stopReading(s);

		// then request to go exclusive
		synchronized(syncObject)
		{
			s.requestedAccess = kExclusive;
			if (s.isInteractive) {
				pendingInteractive.addLast(s);
			} else {
				pendingBatch.addLast(s);
			}
			grantRequests();
		}

		if (s.requestedAccess != s.currentAccess)
		{
			// wait until I'm granted an access request
			synchronized(s)
			{
				// Checked and waited on under s's monitor, and grants notify under the same
				// monitor, so a grant is not lost. Interrupts are ignored, so this waits without
				// limit.
				while (s.requestedAccess != s.currentAccess)
				{
					try { s.wait (); } catch (InterruptedException e) {}
				}
			}
		}
	}

	/**
	 * Release exclusive session
	 *
	 * @param s Session for which we are ending a transaction
	 */
	void stopWriting(Session s)
	{
		synchronized (syncObject)
		{
			// Cleared unconditionally; beginReading then queues this session for shared access and
			// runs grants.
			this.lockedSession = null;
			if (s.currentAccess == kExclusive)
			{
				s.currentAccess = kNoAccess;
			}
		}
		beginReading(s);
	}

	/**
	 * Stop Reading
	 *
	 * @param s Session for which we are ending a transaction
	 */
	void stopReading(Session s)
	{
		synchronized (syncObject)
		{
			// Grants re-run only if a shared lock was actually given up.
			if (s.currentAccess == kShared)
			{
				s.currentAccess = kNoAccess;
				grantRequests();
			}
		}
	}

	/**
	 * Get shared session
	 *
	 * @param s Session for which we are starting a transaction
	 */
	void beginReading(Session s)
	{
		synchronized(syncObject)
		{
			s.requestedAccess = kShared;
			if (s.isInteractive) {
				pendingInteractive.addLast(s);
			} else {
				pendingBatch.addLast(s);
			}
			grantRequests();
		}

		if (s.requestedAccess != s.currentAccess)
		{
			// wait until I'm granted an access request
			synchronized(s)
			{
				while (s.requestedAccess != s.currentAccess)
				{
					try { s.wait (); } catch (InterruptedException e) {}
				}
			}
		}
	}

	/**
	 * Mark other sessions for schema refresh
	 *
	 * @param session Session to ignore
	 */
	void markOtherSessionForSchemaRefresh (Session session)
	{
		synchronized (syncObject)
		{
			for (Session otherSession : allSessions)
			{
				if (otherSession != session)
				{
					otherSession.needSchemaRefresh = true;
				}
			}
		}
	}

	/**
	 * Retrieve a nested session if it exists.
	 *
	 * @param thread the thread of the session that we're searching for
	 * @return nested session
	 */
	Session findNestedSession(Thread thread)
	{
		// Returns the first session of this thread that holds a lock.
		synchronized (syncObject)
		{
			for (Session session : allSessions)
			{
				if (thread == session.getThread() && session.currentAccess != kNoAccess)
				{
					// thread has a nested session
					return session;
				}
			}
			return null;
		}
	}

	/**
	 * Check to see if any database sessions are currently in use.
	 *
	 * return true if yes
	 */
	boolean inUse()
	{
		synchronized (syncObject)
		{
			for (Session session : allSessions)
			{
				if (session.currentAccess != kNoAccess)
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Do we have any sessions allocated?
	 */
	boolean hasSession()
	{
		// nsessions is never decremented, so this stays true once any session was made.
		return nsessions > 0;
	}

	/**
	 * Get the # of sessions allocated so far
	 */
	int numSessions()
	{
		return nsessions;
	}

	/**
	 * Directly set the locked session.
	 */
	void hackSetLockedSession(Session session)
	{
		// Bypasses the queues and does not change any session's currentAccess.
		lockedSession = session;
	}

	/**
	 * Get the transaction of the session currently holding the exclusive lock.
	 *
	 * @return the Transaction instance of the locked session, or
	 * 			null if no session is locked
	 */
	DatabaseTransaction getCurrentTransaction()
	{
		return (lockedSession == null) ? null : lockedSession.getTransaction();
	}

	/**
	 * End all sessions
	 */
	void endAllSessions() throws ActiveRecordException
	{
		// A copy taken under the lock, so sessions given out meanwhile do not break the walk
		LinkedList<Session> sessionsToEnd;
		synchronized (syncObject)
		{
			sessionsToEnd = new LinkedList<Session>(allSessions);
		}
		sessions:
		for (Session session : sessionsToEnd)
		{
			// The body runs 6 times (retries 5 down to 0), so up to about 3 s of 500 ms sleeps per
			// session. On timeout, sessions already ended stay ended.
			int retries = 5;

			do {
				if (session.thread == null)
				{
					session.end();
					continue sessions;
				}
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			} while (retries-- > 0);
			throw new ActiveRecordException("Database still in use");
		}
	}

	static final class BadSessionStateException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	}
	
	String getInUseSessions ()
	{
		StringBuffer b = new StringBuffer ();
		long now = System.nanoTime();

		synchronized (syncObject)
		{
			for (Session s : allSessions)
			{
				Thread t = s.thread;
				if ( t != null )
				{
					b.append (t.getName ());
					b.append ("(");
					b.append(s.getModeString() + "; nested=" + s.nestedRefCount 
							+ "; time=" + (s.acquireTime>0 ? (now-s.acquireTime)/1000000 : 0) + "ms");
					b.append (")\n");
				}
			}
		}
		return b.toString ();
	}
	
	String getWaitingSessions ()
	{
		StringBuffer b = new StringBuffer ();
		synchronized (syncObject)
		{
			for (Session s : pendingInteractive)
			{
				Thread t = s.thread;
				if ( t != null )
				{
					b.append (t.getName ());
					b.append ("(interactive " + s.getRequestModeString() + ")");
				}
			}

			for (Session s : pendingBatch)
			{
				Thread t = s.thread;
				if ( t != null )
				{
					b.append (t.getName ());
					b.append ("(batch " + s.getRequestModeString() + ")");
				}
			}
		}
		return b.toString ();
	}
}
