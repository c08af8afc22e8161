/*
 * Checks two parts of export and import: the static key-to-id table of ActiveRecordExport, and
 * ActiveRecordImport.copyDatabase, which copies records and their associations from one database
 * file to another. The id test reads a generated id as Base64 text whose first 8 decoded bytes are
 * a microsecond clock, and captures what printIdMapping writes to standard output. The copy test
 * fills the source under one Scope, leaves it, copies, and then reads the target under a second
 * Scope, so each phase works on one database.
 */
package com.belraria.oasis.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportImportTest {
	@TempDir
	Path tempDir;

	/**
	 * The author holds all three outgoing association kinds, so a copy must follow has-many,
	 * has-one and many-to-many links from a single record.
	 */
	public static class CpAuthor extends ActiveRecordBase {
		public String name;
		public HasMany<CpBook> books = new HasMany<CpBook>(this, CpBook.class);
		public HasOne<CpDesk> desk = new HasOne<CpDesk>(this, CpDesk.class);
		public HasAndBelongsToMany<CpTopic> topics = new HasAndBelongsToMany<CpTopic>(this, CpTopic.class);
		public CpAuthor() {}
		CpAuthor(String name) { this.name = name; }
	}

	public static class CpBook extends ActiveRecordBase {
		public String title;
		public BelongsTo<CpAuthor> author = new BelongsTo<CpAuthor>(this, CpAuthor.class);
		public CpBook() {}
		CpBook(String title) { this.title = title; }
	}

	public static class CpDesk extends ActiveRecordBase {
		public int size;
		public BelongsTo<CpAuthor> author = new BelongsTo<CpAuthor>(this, CpAuthor.class);
		public CpDesk() {}
	}

	/**
	 * Topics carry the reverse side of the authors' many-to-many link, which is read back from the
	 * red topic after the copy.
	 */
	public static class CpTopic extends ActiveRecordBase {
		public String label;
		public BelongsToAndHasMany<CpAuthor> authors = new BelongsToAndHasMany<CpAuthor>(this, CpAuthor.class);
		public CpTopic() {}
		CpTopic(String label) { this.label = label; }
	}

	@Test
	void idExportKeepsOneIdPerArIdAndPrintsTheMapping() throws Exception {
		// A key not seen before gets a generated id, and the same key then returns it again. 16
		// characters is the Base64 length of 12 bytes (12 / 3 * 4), the 8-byte clock plus 4 random
		// bytes.
		String id = (String) ActiveRecordExport.getId("eit-1");
		assertEquals(16, id.length());
		assertEquals(id, ActiveRecordExport.getId("eit-1"));
		// 8 bytes of microseconds, then 4 random bytes
		long micros = ByteBuffer.wrap(Base64.getDecoder().decode(id)).getLong();
		// Dividing by 1000 turns microseconds into milliseconds, which must lie within one minute
		// of the current time.
		assertTrue(Math.abs(micros / 1000 - System.currentTimeMillis()) < 60000);
		assertNotEquals(ActiveRecordExport.createNewId(), ActiveRecordExport.createNewId());

		assertEquals("x", ActiveRecordExport.setId("eit-2", "x"));
		assertEquals("x", ActiveRecordExport.getId("eit-2"));
		// An empty value, a null value and an empty key are all accepted without error; after the
		// null value, eit-4 still answers a generated 16-character id, and the empty key's value
		// is not printed.
		ActiveRecordExport.setId("eit-3", "");
		ActiveRecordExport.setId("eit-4", null);
		ActiveRecordExport.setId("", "y");
		assertEquals(16, ((String) ActiveRecordExport.getId("eit-4")).length());

		// printIdMapping writes to System.out, so output goes to a buffer, and the original stream
		// is restored in finally even if the call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ActiveRecordExport.printIdMapping();
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		// The whole printed output is the failure message, so a mismatch shows every mapping.
		assertTrue(printed.contains("AR ID: eit-1, MojoDB ID: " + id), printed);
		assertTrue(printed.contains("AR ID: eit-2, MojoDB ID: x"), printed);
		assertFalse(printed.contains("MojoDB ID: y"), printed);
	}

	/**
	 * Picks the text field by runtime type: books give title, topics give label, and anything else
	 * is cast to CpAuthor, so desks must not be passed in. Sorting makes the comparisons
	 * independent of the order findAll returns.
	 */
	static List<String> labels(List<? extends ActiveRecordBase> records) {
		List<String> list = new ArrayList<String>();
		for (ActiveRecordBase r : records) {
			list.add(r instanceof CpBook ? ((CpBook) r).title
					: r instanceof CpTopic ? ((CpTopic) r).label : ((CpAuthor) r).name);
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Returns the first record whose label matches, or null; labels on a one-element list yields
	 * just that record's label.
	 */
	static ActiveRecordBase pick(List<? extends ActiveRecordBase> records, String label) {
		for (ActiveRecordBase r : records) {
			if (labels(List.of(r)).get(0).equals(label)) {
				return r;
			}
		}
		return null;
	}

	@Test
	void copyDatabaseCopiesLinkedRecordsOnce() throws Exception {
		Database from = Database.getDatabase(tempDir.resolve("from.db").toString());
		Database to = Database.getDatabase(tempDir.resolve("to.db").toString());
		Scope scope = Scope.use(from);
		try {
			CpAuthor ann = new CpAuthor("ann");
			ann.save();
			CpAuthor bob = new CpAuthor("bob");
			bob.save();
			// Records are saved before being pushed into associations, so each link refers to a
			// stored record.
			CpBook b1 = new CpBook("b1"), b2 = new CpBook("b2");
			b1.save();
			b2.save();
			ann.books.push(b1);
			ann.books.push(b2);
			CpDesk desk = new CpDesk();
			desk.size = 3;
			desk.save();
			ann.desk.set(desk);
			CpTopic red = new CpTopic("red"), blue = new CpTopic("blue");
			red.save();
			blue.save();
			ann.topics.push(red);
			ann.topics.push(blue);
			// red is linked to both authors, so a correct copy creates it once: 2 authors, 2
			// topics, 2 books and 1 desk make 7 distinct records.
			bob.topics.push(red);
		} finally {
			scope.leave();
		}

		ActiveRecordImport copy = new ActiveRecordImport();
		// With the flag set, each copied record gets the DEFAULT_DATA_FLAG bit that is checked
		// below.
		copy.setDefaultDataFlag(true);
		// The target database comes first, the source second.
		copy.copyDatabase(to, from);

		scope = Scope.use(to);
		try {
			List<CpAuthor> authors = ActiveRecord.findAll(CpAuthor.class);
			List<CpTopic> topics = ActiveRecord.findAll(CpTopic.class);
			List<CpBook> books = ActiveRecord.findAll(CpBook.class);
			List<CpDesk> desks = ActiveRecord.findAll(CpDesk.class);
			assertEquals(List.of("ann", "bob"), labels(authors));
			assertEquals(List.of("blue", "red"), labels(topics));
			assertEquals(List.of("b1", "b2"), labels(books));
			assertEquals(1, desks.size());
			CpAuthor ann = (CpAuthor) pick(authors, "ann"), bob = (CpAuthor) pick(authors, "bob");
			assertEquals(List.of("b1", "b2"), labels(ann.books.getAll()));
			assertEquals(3, ann.desk.get().size);
			assertEquals(List.of("blue", "red"), labels(ann.topics.getAll()));
			assertEquals(List.of("red"), labels(bob.topics.getAll()));
			// Both authors listed on red's reverse side shows the two many-to-many links landed on
			// the single copy of red.
			assertEquals(List.of("ann", "bob"), labels(((CpTopic) pick(topics, "red")).authors.getAll()));

			// copiedRecords is brought up to date before its values are compared with the target
			// records' ids.
			copy.flushCopiedRecordsCacheToIds();
			List<Object> ids = new ArrayList<Object>();
			for (List<? extends ActiveRecordBase> list : List.of(authors, topics, books, desks)) {
				for (ActiveRecordBase r : list) {
					ids.add(r.getId());
					// Masking isolates the one flag bit, so other flags a copied record carries do
					// not matter.
					assertEquals(ActiveRecordBase.DEFAULT_DATA_FLAG, r._flags & ActiveRecordBase.DEFAULT_DATA_FLAG);
				}
			}
			// Each value in copiedRecords is an id of a target record, and 7 entries means one per
			// distinct source record, with red counted once.
			assertTrue(ids.containsAll(copy.copiedRecords.values()) && copy.copiedRecords.size() == 7);
		} finally {
			scope.leave();
		}
	}
}
