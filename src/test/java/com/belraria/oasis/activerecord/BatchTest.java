/*
 * Exercises the batching layers of the active-record package against a fresh SQLite file per test.
 * A Batch queues record saves, association changes and raw SQL, then writes them in one
 * transaction. ThreadBatch and Transaction queue the current thread's ordinary save, update and
 * destroy calls until the outermost commit. DatabaseTransaction nests real transactions on one
 * session. Small record classes linked by HasMany, HasOne and BelongsTo supply the data, and
 * BtCall records callback order in a shared static log. Helpers read back sorted titles, names and
 * counts, so the assertions do not depend on row order.
 */
package com.belraria.oasis.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchTest {
	/**
	 * JUnit gives each test its own directory, so every test's t.db starts empty and no schema or
	 * rows carry over.
	 */
	@TempDir
	Path tempDir;

	public static class BtNote extends ActiveRecordBase {
		public String title;
		/**
		 * Associations are built in field initializers with this as owner, so each new note gets
		 * its own handles; BtItem and BtTag point back through their BelongsTo fields.
		 */
		public HasMany<BtItem> items = new HasMany<BtItem>(this, BtItem.class);
		public HasOne<BtTag> tag = new HasOne<BtTag>(this, BtTag.class);
		public BtNote() {}
		BtNote(String title) { this.title = title; }
	}

	public static class BtItem extends ActiveRecordBase {
		public String name;
		public BelongsTo<BtNote> note = new BelongsTo<BtNote>(this, BtNote.class);
		public BtItem() {}
		BtItem(String name) { this.name = name; }
	}

	public static class BtTag extends ActiveRecordBase {
		public String label;
		public BelongsTo<BtNote> note = new BelongsTo<BtNote>(this, BtNote.class);
		public BtTag() {}
	}

	/** Logs its callbacks; "boom" fails after its create, "kid" is saved by the "mom" before-create. */
	public static class BtCall extends ActiveRecordBase {
		/**
		 * Static, so it is shared by every BtCall and every test;
		 * transactionFlushesWithCallbacksOnceEach clears it after its setup saves, so only the
		 * flush's callbacks remain.
		 */
		static List<String> log = new ArrayList<String>();
		public String name;
		public BtCall() {}
		BtCall(String name) { this.name = name; }
		protected void beforeSave() { log.add(name + ":bs"); }
		protected void beforeCreate() throws ActiveRecordException {
			log.add(name + ":bc");
			if ("mom".equals(name)) {
				// This saves a record from inside a callback; within a Transaction the test
				// expects the save to be queued behind the records already cached.
				new BtCall("kid").save();
			}
		}
		protected void beforeUpdate(String... fields) { log.add(name + ":bu"); }
		protected void afterCreate() throws ActiveRecordException {
			log.add(name + ":ac");
			// Throwing after the row is created lets the tests check that a late failure still
			// undoes earlier writes of the same commit.
			if ("boom".equals(name)) {
				throw new ActiveRecordException("boom");
			}
		}
		protected void afterUpdate(String... fields) { log.add(name + ":au"); }
		protected void afterSave() { log.add(name + ":as"); }
		protected void beforeDelete() { log.add(name + ":bd"); }
		protected void afterDelete() { log.add(name + ":ad"); }
	}

	static List<String> titles() throws ActiveRecordException {
		List<String> list = new ArrayList<String>();
		// Reads through the ordinary finders, outside any batch, so the list shows only what has
		// reached the database.
		for (BtNote n : ActiveRecord.findAll(BtNote.class)) {
			list.add(n.title);
		}
		Collections.sort(list);
		return list;
	}

	static List<String> names(List<? extends ActiveRecordBase> records) {
		List<String> list = new ArrayList<String>();
		for (ActiveRecordBase r : records) {
			// Any record that is not a BtItem is cast to BtCall, so callers pass lists of only
			// those two kinds.
			list.add(r instanceof BtItem ? ((BtItem) r).name : ((BtCall) r).name);
		}
		Collections.sort(list);
		return list;
	}

	static long count(Database db, String sql) throws Exception {
		Session s = db.getSession();
		try {
			return ReadQuery.getLong(s, sql);
		} finally {
			Session.release(s);
		}
	}

	@Test
	void batchQueuesEveryKindAndRunsItInOneTransaction() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Scope scope = Scope.use(db);
		try {
			BtNote n = new BtNote("n");
			n.save();
			new BtNote("gone").save();
			BtNote o = new BtNote("o");
			o.save();
			BtItem i1 = new BtItem("i1"), i2 = new BtItem("i2"), i3 = new BtItem("i3");
			i1.save();
			i2.save();
			i3.save();
			n.items.push(i2);
			o.items.push(i3);
			BtTag t = new BtTag();
			t.label = "red";
			t.save();

			Batch b = Batch.create(db);
			BtNote m = new BtNote("m");
			m.save(b);
			n.items.push(b, i1);
			n.items.remove(b, i2);
			o.items.clear(b);
			n.tag.set(b, t);
			b.sqlWrite("UPDATE " + ActiveRecord.tableName(BtNote.class) + " SET title = ? WHERE id = ?", "n2", n.getId());
			b.deleteAll(ActiveRecordCollection.getCollection(BtNote.class).sqlAll().where("title = ?", "gone"));
			b.updateAll(ActiveRecordCollection.getCollection(BtItem.class).sqlAll().where("name = ?", "i1"), "name = ?", "i1b");
			assertEquals(List.of("gone", "n", "o"), titles());
			// Eight queued operations, one each: m's save, push, remove, clear, the tag set, the
			// raw UPDATE, deleteAll and updateAll.
			assertEquals(8, b.operations.size());

			// Afterwards n is renamed n2, gone is deleted, m exists, i1 became i1b and is n2's
			// only item, and o has no items.
			b.execute();
			assertTrue(b.operations.isEmpty());
			assertEquals(List.of("m", "n2", "o"), titles());
			BtNote n2 = ActiveRecord.findById(BtNote.class, n.getId());
			assertEquals(List.of("i1b"), names(n2.items.getAll()));
			assertEquals("red", n2.tag.get().label);
			assertEquals(0, ActiveRecord.findById(BtNote.class, o.getId()).items.getCount());

			// a failing operation in the middle: nothing of the batch is written, all stays queued
			Batch f = Batch.create(db);
			new BtCall("p").save(f); // the first BtCall: its class is made in the batch
			f.sqlWrite("INSERT INTO bt_no_such_table VALUES (?)", 1);
			new BtNote("q").save(f);
			// The INSERT into the missing table fails, so p's save before it is undone as well.
			assertThrows(ActiveRecordException.class, f::execute);
			assertEquals(List.of("m", "n2", "o"), titles());
			// All three operations stay queued after the failure, which lets the same batch run
			// again below.
			assertEquals(3, f.operations.size());
			// once the cause is gone the same batch runs again: its class and records are made anew
			Session s = db.getSession();
			try {
				WriteQuery.execute(s, "CREATE TABLE bt_no_such_table (v INTEGER)");
			} finally {
				Session.release(s);
			}
			f.execute();
			assertEquals(List.of("m", "n2", "o", "q"), titles());
			assertEquals(List.of("p"), names(ActiveRecord.findAll(BtCall.class)));
		} finally {
			scope.leave();
		}
	}

	@Test
	void batchRefusesASecondDatabaseAutoExecutesAtHundredAndRunsATransactionOnce() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Database other = Database.getDatabase(tempDir.resolve("u.db").toString());
		Scope scope = Scope.use(db);
		try {
			Batch b = Batch.create(db);
			BtNote mine = new BtNote("mine");
			mine.setDatabase(db);
			mine.save(b);
			BtNote theirs = new BtNote("theirs");
			theirs.setDatabase(other);
			// A batch is tied to one database: theirs belongs to other, so its save is refused and
			// only mine's save stays queued.
			assertThrows(ActiveRecordException.class, () -> theirs.save(b));
			assertEquals(1, b.operations.size());

			Batch auto = Batch.createAutoExecute();
			auto.setDatabase(db);
			auto.sqlWrite("CREATE TABLE bt_plain (v INTEGER)");
			// i runs from 1 to 98, so with the CREATE this queues 99 operations, one short of the
			// auto-execute point.
			for (int i = 1; i < 99; i++) {
				auto.sqlWrite("INSERT INTO bt_plain VALUES (?)", i);
			}
			assertEquals(99, auto.operations.size());
			// Nothing has run yet, not even the CREATE, so the count fails on the missing table.
			assertThrows(Exception.class, () -> count(db, "SELECT count(*) FROM bt_plain"));
			// The 100th operation triggers execution: the queue empties and the table holds the 99
			// rows 1 to 99.
			auto.sqlWrite("INSERT INTO bt_plain VALUES (?)", 99);
			assertTrue(auto.operations.isEmpty());
			assertEquals(99, count(db, "SELECT count(*) FROM bt_plain"));

			// a transaction batch closes its one level on execute; a second execute is refused
			// (no database named: it takes the scope's)
			Batch once = Batch.createTransaction();
			// Deleting v > 9 leaves rows 1 to 9, hence the count of 9.
			once.sqlWrite("DELETE FROM bt_plain WHERE v > ?", 9);
			once.execute();
			assertEquals(9, count(db, "SELECT count(*) FROM bt_plain"));
			once.sqlWrite("DELETE FROM bt_plain");
			assertThrows(ActiveRecordException.class, once::execute);
			assertEquals(9, count(db, "SELECT count(*) FROM bt_plain"));
			// with auto-execute on, a full transaction batch still runs once, at its execute
			Batch big = Batch.createTransaction();
			big.autoExecute(true);
			// The final 109 is the 9 kept rows plus COMMIT_THRESHOLD inserts, so it expects the
			// threshold to be 100; reaching it does not run a transaction batch early.
			for (int i = 0; i < Batch.COMMIT_THRESHOLD; i++) {
				big.sqlWrite("INSERT INTO bt_plain VALUES (?)", 100 + i);
			}
			big.execute();
			assertEquals(109, count(db, "SELECT count(*) FROM bt_plain"));
		} finally {
			scope.leave();
		}
	}

	@Test
	void threadBatchQueuesSavesUpdatesDestroysUntilOutermostCommit() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Scope scope = Scope.use(db);
		try {
			BtNote a = new BtNote("a");
			a.save();
			BtNote d = new BtNote("d");
			d.save();
			ThreadBatch outer = ThreadBatch.begin(db);
			try {
				new BtNote("c").save();
				a.title = "a2";
				a.update("title");
				d.destroy();
				ThreadBatch inner = ThreadBatch.begin(db);
				try {
					new BtNote("e").save();
					// The inner commit writes nothing; e's save joins the outer queue, giving 4
					// operations: c, a's update, d's destroy and e.
					ThreadBatch.commit(inner);
				} finally {
					ThreadBatch.end(inner);
				}
				assertEquals(4, ThreadBatch.count());
				assertEquals(List.of("a", "d"), titles());
				ThreadBatch.commit(outer);
			} finally {
				ThreadBatch.end(outer);
			}
			assertFalse(ThreadBatch.active());
			assertEquals(List.of("a2", "c", "e"), titles());

			// end without commit drops the queued work
			ThreadBatch.begin(db);
			new BtNote("x").save();
			// The no-argument end closes the thread's current batch, and x, never committed, is
			// dropped.
			ThreadBatch.end();
			assertFalse(ThreadBatch.active());
			assertEquals(List.of("a2", "c", "e"), titles());

			// a failure at commit writes nothing and leaves no batch on the thread
			new BtCall("pre").save();
			ThreadBatch.begin(db);
			try {
				new BtCall("ok").save();
				new BtCall("boom").save();
				assertThrows(ActiveRecordException.class, () -> ThreadBatch.commit());
			} finally {
				ThreadBatch.end();
			}
			assertFalse(ThreadBatch.active());
			assertEquals(List.of("pre"), names(ActiveRecord.findAll(BtCall.class)));
		} finally {
			scope.leave();
		}
	}

	@Test
	void transactionFlushesWithCallbacksOnceEach() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Scope scope = Scope.use(db);
		try {
			BtCall old = new BtCall("old");
			old.save();
			BtCall gone = new BtCall("gone");
			gone.save();
			BtCall.log.clear();

			Transaction.begin(db);
			try {
				new BtCall("mom").save();
				old.save();
				gone.destroy();
				// Three writes are cached (mom's create, old's update, gone's delete), and no
				// callback has run yet.
				assertEquals(3, Transaction.count());
				assertTrue(BtCall.log.isEmpty());
				assertEquals(List.of("gone", "old"), names(ActiveRecord.findAll(BtCall.class)));
				Transaction.commit();
			} finally {
				Transaction.end();
			}
			assertFalse(Transaction.active());
			assertEquals(List.of("kid", "mom", "old"), names(ActiveRecord.findAll(BtCall.class)));
			// All before-callbacks run first in queue order, then the after-callbacks in the same
			// order. kid, saved during mom's beforeCreate in the flush, is queued behind gone, so
			// its bs and bc follow gone:bd and its ac and as come last. old already exists, so it
			// takes the update path (bu, au).
			assertEquals(List.of("mom:bs", "mom:bc", "old:bs", "old:bu", "gone:bd", "kid:bs", "kid:bc",
					"mom:ac", "mom:as", "old:au", "old:as", "gone:ad", "kid:ac", "kid:as"), BtCall.log);

			// an association cached by the transaction is applied at the flush
			BtNote n = new BtNote("n");
			n.save();
			BtItem i = new BtItem("i");
			i.save();
			Transaction.begin(db);
			try {
				n.items.push(i);
				// The push is one cached operation, and the item is linked only at the commit.
				assertEquals(1, Transaction.count());
				Transaction.commit();
			} finally {
				Transaction.end();
			}
			assertEquals(List.of("i"), names(ActiveRecord.findById(BtNote.class, n.getId()).items.getAll()));

			// a failure during the flush rolls back every cached write
			Transaction.begin(db);
			try {
				new BtCall("fine").save();
				new BtCall("boom").save();
				// fine's insert comes before boom's failing afterCreate, yet both are rolled back,
				// leaving kid, mom and old.
				assertThrows(ActiveRecordException.class, () -> Transaction.commit());
			} finally {
				Transaction.end();
			}
			assertFalse(Transaction.active());
			assertEquals(List.of("kid", "mom", "old"), names(ActiveRecord.findAll(BtCall.class)));
		} finally {
			scope.leave();
		}
	}

	@Test
	void databaseTransactionNestsAndRollsBackOnEndWithoutCommit() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Session s = db.getSession();
		try {
			WriteQuery.execute(s, "CREATE TABLE bt_dt (v INTEGER)");
			// Each pass inserts 1 and 2 with an inner commit. Only the first pass commits the
			// outer level, so ending the second pass undoes both its rows, the inner-committed one
			// too, leaving 2 rows.
			for (boolean commitOuter : new boolean[] {true, false}) {
				DatabaseTransaction outer = DatabaseTransaction.beginTransaction(s);
				try {
					WriteQuery.execute(s, "INSERT INTO bt_dt VALUES (?)", 1);
					DatabaseTransaction inner = DatabaseTransaction.beginTransaction(s);
					try {
						WriteQuery.execute(s, "INSERT INTO bt_dt VALUES (?)", 2);
						DatabaseTransaction.commit(inner);
					} finally {
						DatabaseTransaction.end(inner);
					}
					if (commitOuter) {
						DatabaseTransaction.commit(outer);
					}
				} finally {
					DatabaseTransaction.end(outer);
				}
			}
		} finally {
			Session.release(s);
		}
		assertEquals(2, count(db, "SELECT count(*) FROM bt_dt"));
	}
}
