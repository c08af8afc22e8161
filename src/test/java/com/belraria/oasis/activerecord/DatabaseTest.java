/*
 * Tests the SQLite-backed layer under the active-record classes. It covers per-thread sessions,
 * which are reused when the same thread asks again, and nested DatabaseTransaction levels, where
 * only the outermost commit writes. It also covers the exclusive lock that writes need, event
 * delivery on commit, scopes that choose the current Database, and corrupt files reported as
 * messages on the ServiceLauncher VM thread. Most tests open a Database on a file in a temporary
 * directory and release their sessions in finally. settingsFileTakesEffect starts a second JVM
 * running this class's main, so the settings file can be named by a system property set at that
 * JVM's start.
 */
package com.belraria.oasis.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.ServiceLauncher;
import com.belraria.oasis.util.SqlUtils;

class DatabaseTest {
	/**
	 * A fresh directory per test keeps database files apart; the boot test uses the default path
	 * instead and restores it itself.
	 */
	@TempDir
	Path tempDir;

	@Test
	void sqlOnASession() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Session s = db.getSession();
		try {
			DatabaseTransaction t = DatabaseTransaction.beginTransaction(s);
			try {
				// The DDL and the INSERT run inside the transaction because writes need the
				// exclusive lock it takes.
				WriteQuery.execute(s, "CREATE TABLE note (id INTEGER PRIMARY KEY, title TEXT)");
				WriteQuery.execute(s, "INSERT INTO note (title) VALUES (?)", "first");
				DatabaseTransaction.commit(t);
			} finally {
				DatabaseTransaction.end(t);
			}
			// Reads need no transaction; the bound 1L matches the first INTEGER PRIMARY KEY id.
			assertEquals("first", ReadQuery.getString(s, "SELECT title FROM note WHERE id = ?", 1L));
			assertEquals(1L, ReadQuery.getLong(s, "SELECT count(*) FROM note"));
		} finally {
			Session.release(s);
		}
	}

	private static void drainVMThread() throws InterruptedException {
		// takeMessage(0) returns null once nothing is waiting, so this loop empties messages left
		// on the VM thread by earlier steps.
		while (ServiceLauncher.getVMThread().takeMessage(0) != null) {
		}
	}

	@Test
	void bootWritesSignatureAndReportsCorruptDatabase() throws Exception {
		// This is the default database path. Any file already there is moved aside and restored in
		// finally, and the CorruptRuntime marker beside it is removed so the runtime check starts
		// clean.
		String path = DatabaseManager.createDatabasePath(null, "PalmDatabase", false);
		Database db = Database.getDatabase();
		assertEquals(path, db.getPath());
		File file = new File(path);
		File saved = tempDir.resolve("saved.db3").toFile();
		new File(path + "CorruptRuntime").delete();
		// Sessions are ended before the file is moved or overwritten, so no open connection still
		// uses the old file.
		db.sessionManager.endAllSessions();
		if (file.exists()) {
			Files.move(file.toPath(), saved.toPath());
		}
		drainVMThread();
		try {
			// Booting with no file creates one and writes a signature whose version must equal the
			// configured schema number, with no locale set.
			new ActiveRecordBoot();
			ActiveRecordBoot.finishedBoot();
			assertTrue(file.isFile());
			assertNull(ServiceLauncher.getVMThread().takeMessage(0));
			Session s = db.getSession();
			try {
				Database.Signature sig = SignatureTable.getTable().read(s);
				assertEquals(DatabaseManager.getSettings().schemaVersionNumber, sig.version);
				assertNull(sig.locale);
			} finally {
				Session.release(s);
			}

			db.sessionManager.endAllSessions();
			// 29 characters repeated 100 times give 2900 bytes of text, which the next boot cannot
			// read as SQLite.
			Files.write(file.toPath(), "this is not a database at all".repeat(100).getBytes());
			new ActiveRecordBoot();
			// The corruption is found during boot, but its single message is posted only at
			// finishedBoot.
			assertNull(ServiceLauncher.getVMThread().takeMessage(0), "reported only after boot");
			ActiveRecordBoot.finishedBoot();
			SimpleMessage<?> msg = ServiceLauncher.getVMThread().takeMessage(0);
			assertEquals("databaseCorruptionDetected", msg.getMethod());
			assertEquals(path, ((SqlUtils.DatabaseCorruptionMsg) msg.getPayload()).dBPath);
			assertNull(ServiceLauncher.getVMThread().takeMessage(0));
			assertTrue(db.corrupt);

			// The call returns the path and leaves a marker file named path + CorruptRuntime.
			assertEquals(path, ActiveRecordBoot.notifyRuntimeDBCorruption());
			assertTrue(new File(path + "CorruptRuntime").isFile());
		} finally {
			new File(path + "CorruptRuntime").delete();
			// Sessions are ended and the corrupt flag cleared before the saved file is put back,
			// so later use of the default database works.
			db.sessionManager.endAllSessions();
			db.setDatabaseCorrupt(false);
			Files.deleteIfExists(file.toPath());
			if (saved.exists()) {
				Files.move(saved.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			drainVMThread();
		}
	}
	private static Session withNotes(Database db) throws Exception {
		Session s = db.getSession();
		// IF NOT EXISTS lets tests call this more than once on the same file; the caller owns the
		// returned session and must release it.
		WriteQuery.execute(s, "CREATE TABLE IF NOT EXISTS note (id INTEGER PRIMARY KEY, title TEXT)");
		return s;
	}

	private static long count(Session s) throws Exception {
		return ReadQuery.getLong(s, "SELECT count(*) FROM note");
	}

	@Test
	void onlyTheOutermostCommitWrites() throws Exception {
		Session s = withNotes(Database.getDatabase(tempDir.resolve("t.db").toString()));
		try {
			DatabaseTransaction outer = DatabaseTransaction.beginTransaction(s);
			try {
				DatabaseTransaction inner = DatabaseTransaction.beginTransaction(s);
				try {
					WriteQuery.execute(s, "INSERT INTO note (title) VALUES (?)", "a");
					DatabaseTransaction.commit(inner);
				} finally {
					DatabaseTransaction.end(inner);
				}
				// The lambda writes b and then fails before the outer commit is reached.
				assertThrows(IllegalStateException.class, () -> {
					WriteQuery.execute(s, "INSERT INTO note (title) VALUES (?)", "b");
					throw new IllegalStateException("failure before the commit");
				});
			} finally {
				DatabaseTransaction.end(outer);
			}
			// Ending outer without a commit undoes both a, committed only at the inner level, and
			// b, and the session drops back to the shared lock.
			assertEquals(0, count(s));
			assertEquals(SessionManager.kShared, s.currentAccess, "lock given back");
		} finally {
			Session.release(s);
		}
	}

	public static class DbNote extends ActiveRecordBase {
		public DbNote() {
		}
	}

	@Test
	void eventsGoOutAtTheOutermostCommitOnly() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		MessageThread thread = new MessageThread();
		SimpleMessage<DatabaseNotification> msg = new SimpleMessage<DatabaseNotification>();
		// msg is delivered on thread for DbNote events; the observer is removed in finally so
		// other tests get no deliveries.
		Event.addObserver(DbNote.class, thread, msg, false);
		Session s = db.getSession();
		try {
			DatabaseTransaction outer = DatabaseTransaction.beginTransaction(s);
			try {
				s.getTransaction().addEvent(new Event(db, Event.Type.CREATED, DbNote.class, 1, null, null, 0));
				DatabaseTransaction inner = DatabaseTransaction.beginTransaction(s);
				s.getTransaction().addEvent(new Event(db, Event.Type.CHANGED, DbNote.class, 1, null, null, 0));
				DatabaseTransaction.commit(inner);
				DatabaseTransaction.end(inner);
				// One event is held from each level, and nothing is sent at the inner commit.
				assertNull(thread.takeMessage(0));
				DatabaseTransaction.commit(outer);
			} finally {
				DatabaseTransaction.end(outer);
			}
			assertSame(msg, thread.takeMessage(0));
			// Both events lead to one delivery of msg, at the outer commit.
			assertNull(thread.takeMessage(0), "one delivery per commit");

			DatabaseTransaction t = DatabaseTransaction.beginTransaction(s);
			s.getTransaction().addEvent(new Event(db, Event.Type.DELETED, DbNote.class, 1, null, null, 0));
			// Ending without a commit rolls back and discards the DELETED event.
			DatabaseTransaction.end(t);
			assertNull(thread.takeMessage(0), "nothing after a rollback");
		} finally {
			Session.release(s);
			Event.removeObserver(DbNote.class, thread, msg, false);
		}
	}

	@Test
	void rollbackAfterCommitKeepsTheWritesAndGivesTheSessionBack() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Session.release(withNotes(db));
		// Opened from the Database rather than a session, the transaction gets a session of its
		// own, reached as t.session.
		DatabaseTransaction t = DatabaseTransaction.beginTransaction(db);
		try {
			WriteQuery.execute(t.session, "INSERT INTO note (title) VALUES (?)", "kept");
			DatabaseTransaction.commit(t);
		} finally {
			// A rollback after the commit keeps the committed row and frees the session, so the
			// thread holds none afterwards.
			DatabaseTransaction.rollback(t);
		}
		assertNull(db.sessionManager.findNestedSession(Thread.currentThread()));
		Session s = db.getSession();
		try {
			assertEquals(1, count(s));
		} finally {
			Session.release(s);
		}
	}

	@Test
	void writesNeedTheExclusiveLockOfATransaction() throws Exception {
		Session s = withNotes(Database.getDatabase(tempDir.resolve("t.db").toString()));
		try {
			// Without a transaction the session has only shared access, so the exclusive check, a
			// raw begin and a commit are all refused.
			assertThrows(ActiveRecordException.class, s::checkExclusiveAccess);
			assertThrows(ActiveRecordException.class, () -> s.getTransaction().begin());
			assertThrows(ActiveRecordException.class, () -> DatabaseTransaction.commit(s.getTransaction()));
			DatabaseTransaction t = DatabaseTransaction.beginTransaction(s);
			try {
				s.checkExclusiveAccess();
				WriteQuery.execute(s, "INSERT INTO note (title) VALUES (?)", "x");
			} finally {
				DatabaseTransaction.end(t);
			}

			// a commit that finds the file locked by another connection's read is tried once more
			ReadQuery.getLong(s, "PRAGMA busy_timeout = 1000");
			java.sql.Connection reader = java.sql.DriverManager.getConnection("jdbc:sqlite:" + tempDir.resolve("t.db"));
			reader.setAutoCommit(false);
			java.sql.Statement read = reader.createStatement();
			// With auto-commit off, the open read keeps a shared lock on the file until reader
			// commits.
			read.executeQuery("SELECT count(*) FROM note").next();
			t = DatabaseTransaction.beginTransaction(s);
			try {
				WriteQuery.execute(s, "INSERT INTO note (title) VALUES (?)", "kept");
				// The reader lets go after 1500 ms, longer than the 1000 ms busy timeout, so the
				// commit succeeds only if it is tried again after its first wait runs out.
				CompletableFuture.runAsync(() -> {
					try {
						Thread.sleep(1500);
						read.close();
						reader.commit();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				DatabaseTransaction.commit(t);
			} finally {
				DatabaseTransaction.end(t);
				reader.close();
			}
			assertEquals(1, count(s));
		} finally {
			Session.release(s);
		}
	}

	@Test
	void nestedSessionsAndReleaseInsideATransaction() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Session s = withNotes(db);
		Session again = db.getSession();
		// The same thread asking again gets the same session, now held twice.
		assertSame(s, again);
		Session.release(again);
		assertSame(s, db.sessionManager.findNestedSession(Thread.currentThread()), "still held once");
		DatabaseTransaction.beginTransaction(s);
		WriteQuery.execute(s, "INSERT INTO note (title) VALUES (?)", "lost");
		// Releasing the last hold while a transaction is open rolls the transaction back and frees
		// the session for the thread.
		Session.release(s);
		assertNull(db.sessionManager.findNestedSession(Thread.currentThread()));
		Session other = db.getSession();
		try {
			assertFalse(other.getTransaction().isOpen());
			assertEquals(0, count(other), "released transaction rolled back");
		} finally {
			Session.release(other);
		}
	}

	@Test
	void queriesBindValuesAndKeepSqliteMessages() throws Exception {
		Session s = withNotes(Database.getDatabase(tempDir.resolve("t.db").toString()));
		try {
			// Bound as a value, the quotes are stored literally and match only this exact string.
			String tricky = "x' OR '1'='1";
			WriteQuery.execute(s, "INSERT INTO note (title) VALUES (?)", tricky);
			WriteQuery.execute(s, "INSERT INTO note (title) VALUES (?)", (Object) null);
			assertEquals(1L, ReadQuery.getFirstLong(s, "SELECT id FROM note WHERE title = ?", tricky));
			// No matching row gives null instead of a number; the next line gives null for a row
			// whose column is NULL.
			assertNull(ReadQuery.getLong(s, "SELECT id FROM note WHERE title = ?", "x"));
			assertNull(ReadQuery.getString(s, "SELECT title FROM note WHERE id = 2"));
			SQLException e = assertThrows(SQLException.class, () -> ReadQuery.getString(s, "SELECT * FROM missing"));
			// The SQLite text is kept at the start of the message, so callers can match the
			// no-such-table prefix.
			assertTrue(e.getMessage().startsWith(SqliteAccess.NO_SUCH_TABLE_PREFIX_ERROR_MSG), e.getMessage());
		} finally {
			Session.release(s);
		}
	}

	@Test
	void scopesNestAndFallBackToTheDefault() {
		Database a = Database.getDatabase(tempDir.resolve("a.db").toString());
		// The path through x/.. names the same file, and the same Database instance is returned
		// for it.
		Database b = Database.getDatabase(tempDir.resolve("x/../b.db").toString());
		assertSame(b, Database.getDatabase(tempDir.resolve("b.db").toString()));
		// A :memory: database allows one session.
		assertEquals(1, Database.getDatabase(":memory:").maxSessionsCount);
		Scope sa = Scope.use(a);
		Scope sb = Scope.use(b);
		assertSame(b, Scope.getCurrentDatabase());
		sb.leave();
		assertSame(a, Scope.getCurrentDatabase());
		Scope.use(b);
		// Leaving sa also ends the later scope on b opened inside it, so the default database is
		// current again.
		sa.leave();
		assertSame(Database.getDatabase(), Scope.getCurrentDatabase(), "leaving a scope ends those opened inside it");
	}

	@Test
	void twoThreadsHaveTheirOwnSessionsAndAWriterWaitsForReaders() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		// The reader's open session holds a shared lock that keeps the writer thread from
		// finishing.
		Session reader = withNotes(db);
		CompletableFuture<Session> writer = CompletableFuture.supplyAsync(() -> {
			try {
				DatabaseTransaction t = DatabaseTransaction.beginTransaction(db);
				try {
					WriteQuery.execute(t.session, "INSERT INTO note (title) VALUES (?)", "w");
					DatabaseTransaction.commit(t);
					return t.session;
				} finally {
					DatabaseTransaction.end(t);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			// The writer is still blocked after 300 ms, and the reader sees no row.
			assertThrows(TimeoutException.class, () -> writer.get(300, TimeUnit.MILLISECONDS));
			assertEquals(0, count(reader));
		} finally {
			Session.release(reader);
		}
		// Once the reader is released, the writer finishes within 5 s, on a session other than the
		// reader's.
		assertNotSame(reader, writer.get(5, TimeUnit.SECONDS));
		Session s = db.getSession();
		try {
			assertEquals(1, count(s));
		} finally {
			Session.release(s);
		}

		// a session made while another thread writes waits for its shared lock without holding up
		// the writer
		CompletableFuture<Session> made = new CompletableFuture<Session>();
		CompletableFuture<Void> writes = CompletableFuture.runAsync(() -> {
			try {
				DatabaseTransaction t = DatabaseTransaction.beginTransaction(db);
				try {
					// createSession runs on a new thread while this one holds the transaction. It
					// must still be waiting 200 ms later, and the commit below must go ahead
					// regardless.
					new Thread(() -> made.complete(db.sessionManager.createSession(Thread.currentThread()))).start();
					Thread.sleep(200);
					assertFalse(made.isDone());
					DatabaseTransaction.commit(t);
				} finally {
					DatabaseTransaction.end(t);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writes.get(5, TimeUnit.SECONDS);
		// The waiting session completes after the writer ends and is released here.
		Session.release(made.get(5, TimeUnit.SECONDS));
	}

	@Test
	void corruptFileFoundAtRuntimeIsReportedOnce() throws Exception {
		Path path = tempDir.resolve("bad.db");
		// 14 characters repeated 200 times give 2800 bytes that SQLite cannot open as a database.
		Files.write(path, "not a database".repeat(200).getBytes());
		Database db = Database.getDatabase(path.toString());
		drainVMThread();
		Session s = db.getSession();
		try {
			assertThrows(ActiveRecordException.class, () -> ReadQuery.getString(s, "SELECT 1"));
			assertThrows(ActiveRecordException.class, () -> ReadQuery.getString(s, "SELECT 1"));
			// Two failing queries mark the database corrupt, but only one message is posted.
			assertTrue(db.corrupt);
			SimpleMessage<?> msg = ServiceLauncher.getVMThread().takeMessage(0);
			assertEquals(path.toString(), ((SqlUtils.DatabaseCorruptionMsg) msg.getPayload()).dBPath);
			assertNull(ServiceLauncher.getVMThread().takeMessage(0));
		} finally {
			Session.release(s);
			drainVMThread();
		}
	}

	/** Run in a JVM of its own by settingsFileTakesEffect: prints what the settings changed. */
	public static void main(String[] args) throws Exception {
		// args[0] is the database path; the settings come from the file named by a system property
		// on this JVM's command line.
		Database db = Database.getDatabase(args[0]);
		Session s = db.getSession();
		for (String p : new String[] { "synchronous", "journal_mode", "journal_size_limit", "auto_vacuum",
				"locking_mode", "cache_size", "page_size" }) {
			System.out.println(p + "=" + ReadQuery.getString(s, "PRAGMA " + p));
		}
		ReadQuery open = new ReadQuery();
		open.execute(s, "SELECT 1");
		// With debug.statement=1 the still-open ReadQuery is tracked, so the map holds 1 statement
		// before close.
		System.out.println("tracked=" + SqliteAccess.debugGetStatementMap(s.getConnection()).size());
		open.close();
		long start = System.currentTimeMillis();
		// The main thread still holds s, and database.sessions=1 allows only one session, so this
		// getSession waits out session.timeout=3000 and throws IllegalStateException; the elapsed
		// milliseconds divided by 1000 give 3.
		CompletableFuture<String> late = CompletableFuture.supplyAsync(() -> {
			try {
				db.getSession();
				return "got";
			} catch (IllegalStateException e) {
				return "timeout";
			}
		});
		System.out.println("second=" + late.get() + "@" + (System.currentTimeMillis() - start) / 1000);
		CountDownLatch waiting = new CountDownLatch(1);
		CompletableFuture<Session> next = CompletableFuture.supplyAsync(() -> {
			waiting.countDown();
			Session n = db.getSession();
			Session.release(n);
			return n;
		});
		// The 200 ms pause after the latch lets next block in getSession before s is released, so
		// it receives the same session and the count stays 1.
		waiting.await();
		Thread.sleep(200);
		Session.release(s);
		System.out.println("reused=" + (next.get() == s) + " sessions=" + db.sessionManager.numSessions());
	}

	@Test
	void settingsFileTakesEffect() throws Exception {
		Path config = tempDir.resolve("ar.conf");
		Files.write(config, String.join("\n", "database.sessions=1", "session.timeout=3000",
				"debug.statement=1", "sqlite.synchronous=NORMAL", "sqlite.journal_mode=WAL",
				"sqlite.journal_size_limit=65536", "sqlite.auto_vacuum=FULL", "sqlite.locking_mode=EXCLUSIVE",
				"sqlite.cache_size=500", "sqlite.page_size=8192").getBytes());
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-D" + Util.activeRecordPackageName + ".config.file=" + config,
				DatabaseTest.class.getName(), tempDir.resolve("s.db").toString()).redirectErrorStream(true).start();
		Map<String, String> out = new HashMap<String, String>();
		StringBuilder all = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line; (line = r.readLine()) != null;) {
				all.append(line).append('\n');
				// Each printed line is split on spaces and every key=value part is kept; the last
				// line carries both reused and sessions.
				for (String part : line.split(" ")) {
					int eq = part.indexOf('=');
					if (eq > 0) {
						out.put(part.substring(0, eq), part.substring(eq + 1));
					}
				}
			}
		}
		// The child's output, stderr included, becomes the failure message if it exits non-zero.
		assertEquals(0, p.waitFor(), all.toString());
		// SQLite reports synchronous NORMAL and auto_vacuum FULL as 1, and journal and locking
		// modes in lower case.
		assertEquals("1", out.get("synchronous"));
		assertEquals("wal", out.get("journal_mode"));
		assertEquals("65536", out.get("journal_size_limit"));
		assertEquals("1", out.get("auto_vacuum"));
		assertEquals("exclusive", out.get("locking_mode"));
		assertEquals("500", out.get("cache_size"));
		assertEquals("8192", out.get("page_size"));
		assertEquals("1", out.get("tracked"));
		assertEquals("timeout@3", out.get("second"));
		assertEquals("true", out.get("reused"));
		assertEquals("1", out.get("sessions"));
	}
}
