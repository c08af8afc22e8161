/*
 * Tests change tracking: each write takes the next modification number, deleted rows are kept in a
 * separate table, change and delete events are listed by number range, and a table is rebuilt when
 * a field is dropped. inDatabase opens the database file in the temporary directory inside a Scope
 * and leaves the scope in a finally block. readLong, write and currentModNum each take a session
 * from the database and release it in a finally block. Several checks compare a row's _mod_num
 * with currentModNum, which reads the counter through ModificationNumber, to show that the latest
 * write took the latest number.
 */
package com.belraria.oasis.activerecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncTest {
	@TempDir
	Path tempDir;

	public static class SyncNote extends ActiveRecordBase {
		String title;
		String body;
		/**
		 * The static _Sync field named after title marks title to be kept for deleted rows; body
		 * has no such field, which the deletion test checks.
		 */
		static Annotation._Sync _sync_title;

		public SyncNote() {}

		SyncNote(String title, String body) {
			this.title = title;
			this.body = body;
		}
	}

	public static class SyncMigrated extends ActiveRecordBase {
		String title;

		public SyncMigrated() {}

		SyncMigrated(String title) {
			this.title = title;
		}
	}

	/**
	 * Lets the test lambdas throw checked exceptions.
	 */
	interface Work {
		void run(Database db) throws Exception;
	}

	private void inDatabase(Work work) throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Scope scope = Scope.use(db);
		try {
			work.run(db);
		} finally {
			scope.leave();
		}
	}

	private static Long readLong(Database db, String sql, Object... params) throws Exception {
		Session s = db.getSession();
		try {
			return ReadQuery.getLong(s, sql, params);
		} finally {
			Session.release(s);
		}
	}

	private static void write(Database db, String sql, Object... params) throws Exception {
		Session s = db.getSession();
		try {
			WriteQuery.execute(s, sql, params);
		} finally {
			Session.release(s);
		}
	}

	private static long currentModNum(Database db) throws Exception {
		Session s = db.getSession();
		try {
			return ReadQuery.getLong(s, ModificationNumber.getReadStatement(s));
		} finally {
			Session.release(s);
		}
	}

	@Test
	void everyWriteTakesTheNextModificationNumber() throws Exception {
		inDatabase(db -> {
			SyncNote a = new SyncNote("a", "x");
			a.save();
			String table = ActiveRecordTable.getTable(SyncNote.class).getName();
			String read = "SELECT _mod_num FROM " + table + " WHERE id = ?";
			long inserted = readLong(db, read, a.getId());
			a.title = "a2";
			a.save();
			long updated = readLong(db, read, a.getId());
			SyncNote b = new SyncNote("b", "y");
			b.save();
			long other = readLong(db, read, b.getId());

			// The insert, the update and the second insert take strictly increasing numbers, and
			// the last write's number is the current one.
			assertTrue(inserted < updated && updated < other, inserted + " " + updated + " " + other);
			assertEquals(other, currentModNum(db));
		});
	}

	@Test
	void trackedDeleteKeepsIdSyncColumnsAndModNumUntilTrackingIsOff() throws Exception {
		inDatabase(db -> {
			SyncNote keep = new SyncNote("keep", "k");
			keep.save();
			SyncNote gone = new SyncNote("gone", "g");
			gone.save();
			SyncableTable table = ActiveRecordTable.getTable(SyncNote.class);
			String deleted = table.getDeletedTableName();

			// Turning tracking on copies each deleted row's id, synced columns and current number
			// into the deleted table.
			table.trackChanges(db, true);
			gone.destroy();
			assertEquals(currentModNum(db), readLong(db, "SELECT _mod_num FROM " + deleted + " WHERE id = ?", gone.getId()));
			assertEquals(1L, readLong(db, "SELECT count(*) FROM " + deleted + " WHERE title = ?", "gone"));
			// body has no _sync_ companion, so it is not kept
			assertEquals(0L, readLong(db, "SELECT count(*) FROM pragma_table_info(?) WHERE name = ?", deleted, "body"));

			// Turning tracking off removes the delete trigger, so deleting keep afterwards adds
			// nothing and the count stays at 1.
			table.trackChanges(db, false);
			Session s = db.getSession();
			try {
				assertFalse(Trigger.exists(s, table.getDeletedTriggerName()));
			} finally {
				Session.release(s);
			}
			keep.destroy();
			assertEquals(1L, readLong(db, "SELECT count(*) FROM " + deleted));
		});
	}

	@Test
	void trackedJoinTableKeepsDeletedLinks() throws Exception {
		inDatabase(db -> {
			JoinTable join = new JoinTable("SyncTest_links");
			Session s = db.getSession();
			try {
				join.create(s);
				// The link row is written by hand with the next number before tracking is turned
				// on.
				WriteQuery.execute(s, "INSERT INTO SyncTest_links (has_id, belongs_id, _mod_num) VALUES (?, ?, ?)",
						7L, 9L, ModificationNumber.getNext(s));
				join.trackChanges(s, true);
				// The delete runs inside a transaction that is committed, and end in finally
				// closes it on every path.
				DatabaseTransaction t = DatabaseTransaction.beginTransaction(s);
				try {
					join.deleteOne(s, 7L, 9L);
					DatabaseTransaction.commit(t);
				} finally {
					DatabaseTransaction.end(t);
				}
			} finally {
				Session.release(s);
			}
			assertEquals(currentModNum(db), readLong(db, "SELECT _mod_num FROM " + join.getDeletedTableName()
					+ " WHERE has_id = ? AND belongs_id = ?", 7L, 9L));
		});
	}

	private static List<String> events(Database db, SystemTable table, long low, long high) throws Exception {
		List<String> list = new ArrayList<String>();
		// Each event is formatted as "type id@modNum" so whole lists can be compared.
		for (SyncEvent.Row row : table.getEvents(db, low, high)) {
			list.add(row.type + " " + row.id + "@" + row.modNum);
		}
		return list;
	}

	private static long[] insertNamed(Database db, SystemTable table, String... names) throws Exception {
		long[] ids = new long[names.length];
		Session s = db.getSession();
		try {
			// The table is created first; each insert takes the next number, and its id is read
			// back by name.
			table.create(s);
			for (int i = 0; i < names.length; i++) {
				table.insert(s, new Attribute(DynamicColumn.name, names[i]),
						new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(s)));
				ids[i] = ReadQuery.getLong(s, "SELECT id FROM " + table.getName() + " WHERE name = ?", names[i]);
			}
		} finally {
			Session.release(s);
		}
		return ids;
	}

	@Test
	void eventsInRangeAreOrderedByModNumThenIdWithDeletions() throws Exception {
		inDatabase(db -> {
			SystemTable services = SystemTable.getSyncServiceTable();
			services.create(db);
			services.trackChanges(db, true);
			long[] id = insertNamed(db, services, "one", "two", "three");
			long first = readLong(db, "SELECT _mod_num FROM _SyncService WHERE id = ?", id[0]);
			long third = readLong(db, "SELECT _mod_num FROM _SyncService WHERE id = ?", id[2]);

			// Row one is deleted and row two is then given a newer number, so row two's event
			// moves past row three's.
			write(db, "DELETE FROM _SyncService WHERE id = ?", id[0]);
			Session s = db.getSession();
			long changed;
			try {
				changed = ModificationNumber.getNext(s);
				WriteQuery.execute(s, "UPDATE _SyncService SET _mod_num = ? WHERE id = ?", changed, id[1]);
			} finally {
				Session.release(s);
			}

			// the deletion takes the current number, the one row three was written with
			assertEquals(List.of("DELETED " + id[0] + "@" + third, "CHANGED " + id[2] + "@" + third,
					"CHANGED " + id[1] + "@" + changed), events(db, services, first, changed));
			// With third as the low bound, the events at third drop out: the low end of the range
			// is exclusive and the high end inclusive.
			assertEquals(List.of("CHANGED " + id[1] + "@" + changed), events(db, services, third, changed));
		});
	}

	@Test
	void eventsWithoutDeletedTableAreTheChangedRows() throws Exception {
		inDatabase(db -> {
			SystemTable status = SystemTable.getSyncServiceStatusTable();
			// insertNamed creates this table; no tracking is turned on, so only changed rows are
			// listed.
			long[] id = insertNamed(db, status, "a", "b");
			long first = readLong(db, "SELECT _mod_num FROM _SyncServiceStatus WHERE id = ?", id[0]);
			long second = readLong(db, "SELECT _mod_num FROM _SyncServiceStatus WHERE id = ?", id[1]);

			// Starting at first - 1 includes the event at first, since the low bound is exclusive.
			assertEquals(List.of("CHANGED " + id[0] + "@" + first, "CHANGED " + id[1] + "@" + second),
					events(db, status, first - 1, second));
		});
	}

	@Test
	void migrationRebuildsTableWithoutDroppedFieldAndMarksRowsChanged() throws Exception {
		inDatabase(db -> {
			SyncMigrated record = new SyncMigrated("kept");
			record.save();
			String table = ActiveRecordTable.getTable(SyncMigrated.class).getName();
			// a field the class no longer has
			write(db, "ALTER TABLE " + table + " ADD COLUMN legacy TEXT");

			Migration<SyncMigrated> migration = new Migration<SyncMigrated>(SyncMigrated.class, db);
			assertTrue(Attribute.columnExists(migration, "legacy"));
			StringBuilder withTypes = new StringBuilder();
			StringBuilder withoutTypes = new StringBuilder();
			// Builds the column lists of the current table without the named column, one with
			// types for CREATE and one without for copying.
			Attribute.getOldTableColumnStrings(withTypes, withoutTypes, migration, "legacy");
			assertFalse(withoutTypes.toString().contains("legacy"));

			// The rebuild copies the kept columns into a new table, drops the old one and renames
			// the new table, which removes legacy.
			write(db, "CREATE TABLE migrating (" + withTypes + ")");
			write(db, "INSERT INTO migrating (" + withoutTypes + ") SELECT " + withoutTypes + " FROM " + table);
			write(db, "DROP TABLE " + table);
			write(db, "ALTER TABLE migrating RENAME TO " + table);
			assertFalse(Attribute.columnExists(migration, "legacy"));

			long before = readLong(db, "SELECT _mod_num FROM " + table + " WHERE id = ?", record.getId());
			Batch batch = new Batch(db);
			// Queued in the batch, this gives rows matching title = "kept" a new number once the
			// batch runs.
			Attribute.updateModNum(migration, batch, table, "title = ?", "kept");
			batch.execute();
			long after = readLong(db, "SELECT _mod_num FROM " + table + " WHERE id = ?", record.getId());
			assertTrue(after > before);
			assertEquals(currentModNum(db), after);
		});
	}
}
