/*
 * Tests how SqlFind chains, collection options and raw queries select, count, update and delete
 * records in a new database file in each test's temporary directory. Each test opens that database
 * with a Scope before it runs and leaves the scope afterwards. Most tests first save five notes
 * with one to five stars. They then run finds built by Sql.all, Sql.nest, Sql.join, Sql.compound
 * and Sql.clone, and compare the titles, counts and classes that come back with the expected ones.
 */
package com.belraria.oasis.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlFindTest {
	/**
	 * Base record with two persisted fields; the hierarchy test expects a find on this class to
	 * return a saved QMemo as a QMemo.
	 */
	public static class QNote extends ActiveRecordBase {
		String title;
		int stars;
		public QNote() {}
		QNote(String title, int stars) { this.title = title; this.stars = stars; }
	}

	public static class QMemo extends QNote {
		String body;
		public QMemo() {}
	}

	public static class QLetter extends QNote {
		public QLetter() {}
	}

	public static class QCard extends QNote {
		public QCard() {}
	}

	/**
	 * Never saved in any test, so it has no table; tests use it to show that finds, counts,
	 * updates and deletes on a missing table give empty results instead of errors.
	 */
	public static class QNever extends ActiveRecordBase {
		String title;
		public QNever() {}
	}

	/**
	 * Linked to QBook through HasMany on this side and BelongsTo on the other; Sql.join relies on
	 * that association to build its join condition.
	 */
	public static class QAuthor extends ActiveRecordBase {
		String name;
		HasMany<QBook> books = new HasMany<QBook>(this, QBook.class);
		public QAuthor() {}
	}

	public static class QBook extends ActiveRecordBase {
		String title;
		BelongsTo<QAuthor> author = new BelongsTo<QAuthor>(this, QAuthor.class);
		public QBook() {}
	}

	@TempDir Path tempDir;
	Database db;
	Scope scope;

	/**
	 * Each test gets its own temporary directory, so every test starts from an empty database
	 * file.
	 */
	@BeforeEach
	void open() {
		db = Database.getDatabase(tempDir.resolve("t.db").toString());
		scope = Scope.use(db);
	}

	@AfterEach
	void close() {
		scope.leave();
	}

	/** Notes a1..a5 with 1..5 stars. */
	List<QNote> saveNotes() throws ActiveRecordException {
		List<QNote> notes = new ArrayList<QNote>();
		for (int i = 1; i <= 5; i++) {
			QNote note = new QNote("a" + i, i);
			note.save();
			notes.add(note);
		}
		// The list keeps save order, so index i holds the note with i + 1 stars; later tests pick
		// ids by that index.
		return notes;
	}

	/**
	 * The wildcard lets this take lists of any QNote subclass as well as QNote itself.
	 */
	static List<String> titles(List<? extends QNote> notes) {
		List<String> titles = new ArrayList<String>();
		for (QNote note : notes) {
			titles.add(note.title);
		}
		return titles;
	}

	@Test
	void findChainsWhereOrderLimitOffsetGroupBy() throws Exception {
		saveNotes();
		// Stars above 2 leave a3, a4 and a5; descending title order and a limit of 2 keep a5 and
		// a4.
		SqlFind<QNote> find = Sql.all(QNote.class).where("stars > ?", 2).orderBy("title DESC").limit(2);
		assertEquals(List.of("a5", "a4"), titles(ActiveRecord.find(find)));
		assertTrue(find.toString().contains("WHERE stars > ? ORDER BY title DESC LIMIT 2"), find.toString());
		// Adding an offset of 1 keeps the where, order and limit already on the find, so skipping
		// a5 leaves a4 and a3.
		assertEquals(List.of("a4", "a3"), titles(ActiveRecord.find(find.offset(1))));
		// limit(1, 2) acts as offset 1 and 2 rows: in ascending order a1..a5 this gives a2 and a3.
		assertEquals(List.of("a2", "a3"), titles(ActiveRecord.find(Sql.all(QNote.class).orderBy("title").limit(1, 2))));
		assertEquals(List.of("a3", "a4", "a5"), titles(ActiveRecord.find(Sql.all(QNote.class).orderBy("title").offset(2))));
		assertEquals("a4", ActiveRecord.findFirst(Sql.all(QNote.class).where("stars = ?", 4)).title);
		assertNull(ActiveRecord.findFirst(Sql.all(QNote.class).where("stars = ?", 9)));
		assertEquals(3, ActiveRecord.count(Sql.all(QNote.class).where("stars <= ?", 3)));
		// sqlAll on a collection starts the same kind of find as Sql.all; only a5 has more than 4
		// stars.
		assertEquals(1, ActiveRecord.count(ActiveRecordCollection.getCollection(QNote.class).sqlAll().where("stars > ?", 4)));
		// a count of a limited find counts at most the limit
		assertEquals(2, ActiveRecord.count(Sql.all(QNote.class).limit(2)));
		// Stars 1 and 2 fall into two groups by stars % 2, so two rows come back.
		assertEquals(2, ActiveRecord.find(Sql.all(QNote.class).where("stars < ?", 3).groupBy("stars % 2")).size());
		// a value is bound, never spliced into the SQL
		assertEquals(0, ActiveRecord.find(Sql.all(QNote.class).where("title = ?", "x' OR '1'='1")).size());
	}

	@Test
	void hierarchyAndClassWithoutTable() throws Exception {
		saveNotes();
		QMemo memo = new QMemo();
		memo.title = "m";
		memo.stars = 9;
		memo.save();
		// Ordered by stars, a5 (5) comes before the memo (9), and each row comes back as the class
		// it was saved as.
		List<QNote> all = ActiveRecord.find(Sql.all(QNote.class).where("stars > ?", 4).orderBy("stars"));
		assertEquals(QNote.class, all.get(0).getClass());
		assertEquals(QMemo.class, all.get(1).getClass());
		// A find on the subclass returns only that subclass's rows, not the plain notes.
		assertEquals(List.of("m"), titles(ActiveRecord.find(Sql.all(QMemo.class))));
		// no table yet: an empty list, 0, null
		assertTrue(ActiveRecord.find(Sql.all(QNever.class).where("title = ?", "x")).isEmpty());
		assertEquals(0, ActiveRecord.count(Sql.all(QNever.class)));
		assertNull(ActiveRecord.findFirst(Sql.all(QNever.class)));
		assertEquals(0, ActiveRecordCollection.getCollection(QNever.class).countAll(Sql.empty()));
	}

	@Test
	void optionsOnACollection() throws Exception {
		saveNotes();
		ActiveRecordCollection<QNote> notes = ActiveRecordCollection.getCollection(QNote.class);
		assertEquals(List.of("a4", "a5"), titles(notes.findAll(new Sql().where("stars >= ?", 4))));
		assertEquals(3, notes.countAll(new Sql().where("stars >= ?", 3)));
		// Stars of at least 2 match four rows; the trailing offset 1 and limit 2 leave two, the
		// same a3 and a4 that findAll returns next.
		assertEquals(2, notes.countAll(new Sql().where("stars >= ?", 2), 1, 2));
		assertEquals(List.of("a3", "a4"), titles(notes.findAll(new Sql().where("stars >= ?", 2), 1, 2)));
		assertEquals("a2", notes.findFirst(new Sql().where("stars = ?", 2)).title);
		assertEquals(5, notes.findAll(Sql.empty()).size());

		// Only a1 and a2 match; both get 10 added, giving 11 and 12, so they are the only rows
		// above 10 afterwards.
		assertEquals(2, notes.updateAll(new Sql().where("stars <= ?", 2).setUpdate("stars = stars + ?", 10)));
		assertEquals(List.of("a1", "a2"), titles(notes.findAll(new Sql().where("stars > ?", 10))));
		// With no where, offset 0 and limit 1 keep the update to a single row.
		assertEquals(1, notes.updateAll(new Sql().setUpdate("title = ?", "z"), 0, 1));
		assertEquals(1, notes.countAll(new Sql().where("title = ?", "z")));
	}

	@Test
	void updateAllRefusals() throws Exception {
		saveNotes();
		ActiveRecordCollection<QNote> notes = ActiveRecordCollection.getCollection(QNote.class);
		// updateAll refuses options without setUpdate, findAll refuses options with one, and
		// updateAll is also refused while a Transaction or ThreadBatch is open; the final count
		// shows no note was set to 0 stars.
		assertThrows(ActiveRecordException.class, () -> notes.updateAll(new Sql().where("stars = ?", 1)));
		assertThrows(ActiveRecordException.class, () -> notes.findAll(new Sql().setUpdate("stars = 0")));
		Transaction transaction = Transaction.begin(db);
		try {
			assertThrows(ActiveRecordException.class, () -> notes.updateAll(new Sql().setUpdate("stars = 0")));
		} finally {
			Transaction.end(transaction);
		}
		ThreadBatch batch = ThreadBatch.begin(db);
		try {
			assertThrows(ActiveRecordException.class, () -> notes.updateAll(new Sql().setUpdate("stars = 0")));
		} finally {
			ThreadBatch.end(batch);
		}
		assertEquals(5, notes.countAll(new Sql().where("stars > ?", 0)));
	}

	@Test
	void slicesHoldIdAndNamedFields() throws Exception {
		List<QNote> saved = saveNotes();
		// slices("title") makes the find return ActiveRecordSlice rows that hold only the id and
		// the named field, so stars reads as null.
		List<ActiveRecordSlice> slices = ActiveRecord.find(Sql.all(QNote.class).slices("title").where("stars > ?", 3).orderBy("title"));
		assertEquals(2, slices.size());
		assertEquals(saved.get(3).getId(), slices.get(0).getId());
		assertEquals("a4", slices.get(0).getProperty("title"));
		assertNull(slices.get(0).getProperty("stars"));
		// The JSON holds only the id and the sliced field, with the id first.
		assertEquals("{\"id\":" + saved.get(4).getId() + ",\"title\":\"a5\"}", slices.get(1).toJSONString());
		// Offset 0 and limit 0 still return the match, so a zero limit does not empty the result.
		List<ActiveRecordSlice> fromOptions = ActiveRecordCollection.getCollection(QNote.class)
				.findAll(ActiveRecordSlice.class, new Sql().where("stars = ?", 1), 0, 0);
		assertEquals(saved.get(0).getId(), fromOptions.get(0).getId());
	}

	@Test
	void nestWrapsAFind() throws Exception {
		List<QNote> saved = saveNotes();
		SqlFind<QNote> inner = Sql.all(QNote.class).where("stars > ?", 1).orderBy("stars").limit(2);
		// The inner find keeps a2 and a3 (lowest two above 1 star); the outer where filters them
		// by id, so a3 at index 2 is found.
		SqlFind<QNote> nest = Sql.nest(inner).where("id = ?", saved.get(2).getId());
		assertEquals(List.of("a3"), titles(ActiveRecord.find(nest)));
		// a5 is outside the nested limit
		assertEquals(0, ActiveRecord.count(Sql.nest(inner).where("id = ?", saved.get(4).getId())));
	}

	@Test
	void joinOfAssociatedClasses() throws Exception {
		QAuthor ann = new QAuthor();
		ann.name = "Ann";
		ann.save();
		QAuthor bob = new QAuthor();
		bob.name = "Bob";
		bob.save();
		for (String title : new String[] { "x1", "x2" }) {
			QBook book = new QBook();
			book.title = title;
			// x1 goes to Ann and x2 to Bob; the orphan x3 below is saved with no author.
			book.author.set(title.equals("x1") ? ann : bob);
			book.save();
		}
		QBook orphan = new QBook();
		orphan.title = "x3";
		orphan.save();

		// The sides of Sql.join are aliased J1 and J2 in argument order, so J2.title is the book's
		// title here; only Bob wrote x2.
		SqlFind<QAuthor> join = Sql.join(Sql.all(QAuthor.class), Sql.all(QBook.class)).where("J2.title = ?", "x2");
		List<QAuthor> authors = ActiveRecord.find(join);
		assertEquals(1, authors.size());
		assertEquals("Bob", authors.get(0).name);
		// The orphan book has no author, so only the two linked books count.
		assertEquals(2, ActiveRecord.count(Sql.join(Sql.all(QBook.class), Sql.all(QAuthor.class))));

		// Each joined row gives one slice that holds the named fields of both sides.
		List<ActiveRecordSlice> slices = ActiveRecord.find(Sql.join(Sql.all(QBook.class).slices("title"),
				Sql.all(QAuthor.class).slices("name")).orderBy("J1.title"));
		assertEquals(2, slices.size());
		assertEquals("x1", slices.get(0).getProperty("title"));
		assertEquals("Ann", slices.get(0).getProperty("name"));
	}

	@Test
	void compoundFinds() throws Exception {
		saveNotes();
		SqlFind<QNote> low = Sql.all(QNote.class).where("stars <= ?", 3);
		SqlFind<QNote> high = Sql.all(QNote.class).where("stars >= ?", 3);
		// UNION drops the a3 that both sides match, while "union all" below keeps it (3 + 3 = 6)
		// and shows the operator is accepted in lower case.
		assertEquals(List.of("a1", "a2", "a3", "a4", "a5"),
				titles(ActiveRecord.find(Sql.compound(low, high, "UNION").orderBy("title"))));
		assertEquals(6, ActiveRecord.count(Sql.compound(low, high, "union all")));
		assertEquals(List.of("a3"), titles(ActiveRecord.find(Sql.compound(low, high, "INTERSECT"))));
		assertEquals(List.of("a1", "a2"), titles(ActiveRecord.find(Sql.compound(low, high, "EXCEPT").orderBy("title"))));
		// a side with no table yet drops out of a union
		assertEquals(3, ActiveRecord.count(Sql.compound(Sql.all(QNever.class), Sql.all(QNote.class).where("stars > ?", 2), "UNION")));
		// and so do its parameters
		assertEquals(3, ActiveRecord.count(Sql.compound(Sql.all(QNever.class).where("stars > ?", 4), Sql.all(QNote.class).where("stars > ?", 2), "UNION")));
		// Only set operators are accepted as the compound keyword.
		assertThrows(IllegalArgumentException.class, () -> Sql.compound(low, high, "JOIN"));
		// sides of sibling classes give each row as its own class, also when one side drops out
		QLetter letter = new QLetter();
		letter.title = "l";
		letter.save();
		QMemo memo = new QMemo();
		memo.title = "m";
		memo.save();
		// The Sql.<QNote> witness lets two sibling subclasses form one compound; each row comes
		// back as QLetter or QMemo.
		assertEquals(List.of(letter.getId(), memo.getId()), ActiveRecord.find(Sql.<QNote>compound(Sql.all(QLetter.class),
				Sql.all(QMemo.class), "UNION").orderBy("title")).stream().map(r -> r.getId()).toList());
		// QCard has no table and drops out, and the remaining row still comes back as a QLetter.
		assertInstanceOf(QLetter.class, ActiveRecord.find(Sql.<QNote>compound(Sql.all(QCard.class), Sql.all(QLetter.class), "UNION")).get(0));
	}

	@Test
	void bulkDeleteAndUpdateOfAFind() throws Exception {
		saveNotes();
		Session session = db.getSession();
		try {
			// Notes a4 and a5 match; update returns 2, the number of rows changed.
			assertEquals(2, ActiveRecord.update(session, Sql.all(QNote.class).where("stars > ?", 3), "title = ?", "big"));
			assertEquals(List.of("a1", "a2", "a3", "big", "big"), titles(ActiveRecord.find(Sql.all(QNote.class).orderBy("stars"))));
			// Deletes a1 and a2, leaving a3 and the two renamed notes.
			ActiveRecord.delete(session, Sql.all(QNote.class).where("stars < ?", 3));
			assertEquals(List.of("a3", "big", "big"), titles(ActiveRecord.find(Sql.all(QNote.class).orderBy("stars"))));
			// nothing to change in a class without a table
			assertEquals(0, ActiveRecord.update(session, Sql.all(QNever.class), "title = ?", "z"));
			ActiveRecord.delete(session, Sql.all(QNever.class));
		} finally {
			// The session is released in finally so a failing assertion does not leave it held.
			Session.release(session);
		}
	}

	@Test
	void resultSetHandlerReadsTheOpenResultSet() throws Exception {
		saveNotes();
		List<String> read = new ArrayList<String>();
		Session session = db.getSession();
		try {
			// The handler runs while the result set is open, so rows must be read inside the
			// callback; a failing statement comes back as ActiveRecordException.
			AbstractCollection.executeSqlQuery(session, rs -> {
				while (rs.next()) {
					read.add(rs.getString(1));
				}
			}, "SELECT title FROM " + ClassInfo.getClassInfo(QNote.class).getTableName() + " WHERE stars >= ? ORDER BY title",
					new Object[] { 4 });
			assertThrows(ActiveRecordException.class,
					() -> AbstractCollection.executeSqlQuery(session, rs -> {}, "SELECT nothing FROM nowhere", null));
		} finally {
			Session.release(session);
		}
		assertEquals(List.of("a4", "a5"), read);
	}

	@Test
	void frozenFindsAndClones() throws Exception {
		saveNotes();
		SqlFind<QNote> low = Sql.all(QNote.class).where("stars <= ?", 2);
		SqlFind<QNote> high = Sql.all(QNote.class).where("stars >= ?", 4);
		SqlFind<QNote> union = Sql.compound(low, high, "UNION");
		// A find becomes frozen once it is a side of a compound, so later changes to low or high
		// throw.
		assertThrows(RuntimeException.class, () -> low.where("stars = ?", 1));
		assertThrows(RuntimeException.class, () -> high.limit(1));
		// A compound itself rejects where, groupBy and use as a side of another compound.
		assertThrows(UnsupportedOperationException.class, () -> union.where("stars = ?", 1));
		assertThrows(UnsupportedOperationException.class, () -> union.groupBy("stars"));
		assertThrows(UnsupportedOperationException.class, () -> Sql.compound(low, Sql.compound(low, high, "UNION"), "UNION"));

		// a clone, even of a frozen find, changes on its own
		SqlFind<QNote> copy = Sql.clone(low).where("stars = ?", 5);
		assertEquals(List.of("a5"), titles(ActiveRecord.find(copy)));
		assertEquals(List.of("a1", "a2"), titles(ActiveRecord.find(Sql.clone(low).orderBy("title"))));
		// low still counts its own two rows, so the clones did not change it.
		assertEquals(2, ActiveRecord.count(low));
	}
}
