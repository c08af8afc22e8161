/*
 * Exercises the active-record table layer against a SQLite file in a per-test temporary directory.
 * Each test hands a lambda to inSession, which opens the database, enters a scope and takes a
 * session, then releases the session and leaves the scope in reverse order, even when the work
 * throws. The tests cover bookkeeping in the system tables, the round trip of every column type
 * through its serializer and JSON, schema growth by ALTER, and what reads and writes return for
 * missing tables or rows. The helpers at the end turn column lists into names or types, or find
 * one column by name.
 */
package com.belraria.oasis.activerecord;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableTest {
	/**
	 * JUnit injects a fresh directory for each test, so the t.db file that inSession opens starts
	 * empty every time.
	 */
	@TempDir
	Path tempDir;

	/**
	 * Lets test bodies be lambdas that throw checked exceptions such as SQLException, which
	 * Runnable or Consumer could not.
	 */
	interface Work {
		void run(Session session) throws Exception;
	}

	/**
	 * The nested finally blocks make Scope.leave run even when Session.release throws, and release
	 * always runs before leave.
	 */
	private void inSession(Work work) throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Scope scope = Scope.use(db);
		try {
			Session session = db.getSession();
			try {
				work.run(session);
			} finally {
				Session.release(session);
			}
		} finally {
			scope.leave();
		}
	}

	/**
	 * The create call passes only id and title, but the first test asserts that getColumns then
	 * reports a third column, _mod_num.
	 */
	private static ActiveRecordTable recordTable(Session session, String name) throws Exception {
		ActiveRecordTable table = new ActiveRecordTable(name);
		table.create(session, Arrays.<Column>asList(DynamicColumn.id,
				new DynamicColumn("title", String.class)).iterator());
		return table;
	}

	@Test
	void newRecordTableIsRegisteredInTheSystemTables() throws Exception {
		inSession(session -> {
			ActiveRecordTable table = recordTable(session, "TableTestNotes");

			MasterTable master = MasterTable.getTable();
			Long tableId = master.getId(session, "TableTestNotes");
			assertNotNull(tableId);
			assertNotNull(master.getId(session, SystemTable.MASTER_NAME));
			assertEquals(Arrays.asList("id", "title", "_mod_num"), names(table.getColumns(session)));

			// The sequence row starts at 0; the insert trigger keeps the low 40 bits of the last id.
			ClassSequenceTable sequence = ClassSequenceTable.getTable();
			// A new table's sequence row reads 0 before any insert.
			assertEquals(0L, sequence.read(session, DynamicColumn.number, "id = ?", tableId));
			table.insert(session, new Attribute(DynamicColumn.id, Util.makeId(3, 5)),
					new Attribute(table.getColumnList().get(1), "first"));
			// After the insert with makeId(3, 5), the sequence reads 5, which matches the low-bits
			// rule stated above.
			assertEquals(5L, sequence.read(session, DynamicColumn.number, "id = ?", tableId));

			// An existing table is left as it is: no second master row, no second afterCreate.
			recordTable(session, "TableTestNotes");
			// Calling recordTable a second time with the same name must not add a second master
			// row.
			assertEquals(1, master.readAll(session, "id", Long.class, "name = ?", "TableTestNotes").size());

			ClassObjectTable objects = ClassObjectTable.getTable();
			objects.add(session, 7, "view", "TableTestNotes_view");
			// The repeated add with the same class id and name leaves one row, as the count of 1
			// for classId 7 shows.
			objects.add(session, 7, "view", "TableTestNotes_view");
			assertEquals(1, objects.readAll(session, "id", Long.class, "classId = ?", 7L).size());

			// Dropping the table takes its master row away.
			WriteQuery.execute(session, "DROP TABLE TableTestNotes");
			// The DROP goes through raw SQL and not through the table object, so afterDrop is
			// called by hand to remove the master row.
			new BaseTable("TableTestNotes").afterDrop(session);
			assertNull(master.getId(session, "TableTestNotes"));
		});
	}

	@Test
	void classTreeHoldsEveryAncestorAtItsDepth() throws Exception {
		inSession(session -> {
			ClassTreeTable tree = ClassTreeTable.getTable();
			tree.addRoot(session, 1);
			tree.add(session, 1, 2);
			tree.add(session, 2, 3);
			tree.add(session, 2, 3);
			tree.add(session, 9, 10); // parent never entered

			assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L, 3L)), new HashSet<Long>(
					tree.readAll(session, "child_id", Long.class, "parent_id = ?", 1L)));
			assertEquals(Arrays.asList(2L, 3L), tree.readAll(session, "child_id", Long.class, "parent_id = ?", 2L));
			// Node 3 sits two steps below 1 (1 to 2 to 3), so the (1,3) row has depth 2.
			assertEquals(Arrays.asList(2L), tree.readAll(session, "depth", Long.class,
					"parent_id = ? AND child_id = ?", 1L, 3L));
			assertEquals(Arrays.asList(10L), tree.readAll(session, "child_id", Long.class, "parent_id = ?", 9L));
			assertEquals(8, tree.readAll(session, "id", Long.class, null).size());

			ClassTable classes = ClassTable.getTable();
			classes.create(session);
			classes.insert(session, new Attribute(DynamicColumn.className, "a.Root"),
					new Attribute(ClassTable.baseClassIdColumn, 1L));
			classes.insert(session, new Attribute(DynamicColumn.className, "a.Sub"),
					new Attribute(ClassTable.baseClassIdColumn, 1L));
			// Both class rows carry base class id 1, so one delete removes them both and the read
			// finds no id.
			classes.doDeleteWhereFieldEqual(session, ClassTable.baseClassIdColumn.getName(), 1L);
			assertNull(classes.read(session, DynamicColumn.id, null));
		});
	}

	/** One field of every type Column.Type names. */
	static class Values {
		/**
		 * Each field name becomes a column name; the column helper looks names such as blob and
		 * aChar up later.
		 */
		long aLong; int anInt; short aShort; byte aByte; boolean aBoolean;
		double aDouble; float aFloat; char aChar;
		Long bLong; Integer bInt; Short bShort; Byte bByte; Boolean bBoolean;
		Double bDouble; Float bFloat; Character bChar;
		String string; Date date; java.sql.Date sqlDate; byte[] blob; URL url;
	}

	enum Color { RED }

	/**
	 * Holds an enum field, a type no column serializer accepts, for the refusal checks at the end
	 * of the test.
	 */
	static class Unsupported {
		Color color;
	}

	@Test
	void everyColumnTypeRoundTripsThroughItsSerializer() throws Exception {
		inSession(session -> {
			List<Column> columns = new ArrayList<Column>();
			// getDeclaredFields gives no promised order, but the same columns list builds the
			// table and drives the index-based read below, so the positions still match.
			for (Field field : Values.class.getDeclaredFields()) {
				if (!field.isSynthetic()) {
					columns.add(ActiveColumn.create(field));
				}
			}
			Table table = new Table("TableTestValues");
			table.createIfNotExists(session, columns.toArray(new Column[0]));

			Values full = new Values();
			// The values go past narrower ranges (2^41 for long, 300 for short), use negatives,
			// and put quotes in strings and chars, so truncation or bad escaping would fail the
			// equality checks.
			full.aLong = 1L << 41; full.anInt = -7; full.aShort = 300; full.aByte = -2; full.aBoolean = true;
			full.aDouble = 2.5; full.aFloat = 1.1f; full.aChar = 'x';
			full.bLong = -3L; full.bInt = 42; full.bShort = -300; full.bByte = 127; full.bBoolean = false;
			full.bDouble = -0.125; full.bFloat = 3.3f; full.bChar = '"';
			full.string = "it's \"quoted\""; full.date = new Date(1234567890123L);
			full.sqlDate = new java.sql.Date(86400000L); full.blob = new byte[] { 0, -1, 2 };
			full.url = new URL("http://example.com/a?b=c");
			List<Attribute> attributes = new ArrayList<Attribute>();
			for (Column column : columns) {
				attributes.add(new Attribute(column, column.getField().get(full)));
			}
			table.insert(session, attributes);
			table.insert(session, new ArrayList<Attribute>()); // a row of NULLs
			Values empty = new Values();
			// NULL read into a primitive double or float is expected to come back as NaN, so the
			// expected empty object holds NaN there instead of 0.
			empty.aDouble = Double.NaN;
			empty.aFloat = Float.NaN;

			List<Values> read = new ArrayList<Values>();
			ReadQuery query = new ReadQuery();
			try {
				// Ordering by rowid makes index 0 the full row and index 1 the NULL row.
				ResultSet rs = query.execute(session, "SELECT * FROM TableTestValues ORDER BY rowid");
				while (query.next()) {
					Values values = new Values();
					for (int i = 0; i < columns.size(); i++) {
						// JDBC result-set columns are 1-based, hence i + 1.
						columns.get(i).getFieldFromResultSet(values, rs, i + 1);
					}
					read.add(values);
				}
			} finally {
				query.close();
			}
			assertEquals(2, read.size());
			for (Column column : columns) {
				Field field = column.getField();
				Object expected = field.get(full);
				Object actual = field.get(read.get(0));
				if (expected instanceof byte[]) {
					assertArrayEquals((byte[]) expected, (byte[]) actual);
				} else {
					assertEquals(expected, actual, column.getName());
				}
				// Checks the exact class too, so a Short that comes back as an Integer or Long
				// fails even if the numbers match.
				assertEquals(expected == null ? null : expected.getClass(), actual.getClass(), column.getName());
				// NULL gives boxed fields null, primitives their zero (NaN for double and float).
				Object back = field.get(read.get(1));
				if (field.getType().isPrimitive()) {
					assertEquals(field.get(empty), back, column.getName());
				} else {
					assertNull(back, column.getName());
				}
			}
			// A blob is written as a quoted JSON string.
			assertEquals("\"AP8C\"", column(columns, "blob").valueToJSONString(full.blob));
			// A Date is written as its epoch milliseconds, unquoted.
			assertEquals("1234567890123", column(columns, "date").valueToJSONString(full.date));
			assertEquals("\"it's \\\"quoted\\\"\"", column(columns, "string").valueToJSONString(full.string));
			assertEquals("\"x\"", column(columns, "aChar").valueToJSONString(full.aChar));
			assertEquals("1.1", column(columns, "aFloat").valueToJSONString(full.aFloat));
			// JSON has no NaN, so NaN is written as null.
			assertEquals("null", column(columns, "aDouble").valueToJSONString(Double.NaN));
			assertEquals("true", column(columns, "bBoolean").valueToJSONString(true));

			// A type no column stores is refused by the serializer and by the table definition.
			Column color = ActiveColumn.create(Unsupported.class.getDeclaredField("color"));
			assertThrows(ActiveRecordException.class, () -> ColumnSerializer.get(color));
			// The table definition refuses the unsupported column as well, before any table is
			// made.
			assertThrows(ActiveRecordException.class,
					() -> new Table("TableTestColors").createIfNotExists(session, new Column[] { color }));
		});
	}

	@Test
	void alterAddColumnGrowsTheSchemaAndKeepsRows() throws Exception {
		inSession(session -> {
			ActiveRecordTable table = recordTable(session, "TableTestGrow");
			table.insert(session, new Attribute(DynamicColumn.id, 1L), new Attribute(table.getColumnList().get(1), "kept"));
			Long tableId = MasterTable.getTable().getId(session, "TableTestGrow");
			Object modNum = MasterTable.getTable().read(session, DynamicColumn.modificationNumber, "id = ?", tableId);

			table.alterAddColumn(session, new DynamicColumn("stars", int.class));
			table.alterAddColumn(session, new DynamicColumn("ratio", Double.class));
			List<Column> columns = table.getColumns(session);
			assertEquals(Arrays.asList("id", "title", "_mod_num", "stars", "ratio"), names(columns));
			// The stars column was declared int, yet read back from the schema it reports Long.
			assertEquals(Arrays.asList(Long.class, String.class, Long.class, Long.class, Double.class), types(columns));
			assertEquals("kept", table.read(session, columns.get(1), "id = ?", 1L));
			// afterUpdate gave the table's master row a new modification number.
			assertTrue((Long) MasterTable.getTable().read(session, DynamicColumn.modificationNumber, "id = ?", tableId)
					> (Long) modNum);

			// Callers skip an existing column by this error.
			SQLException duplicate = assertThrows(SQLException.class,
					() -> table.alterAddColumn(session, new DynamicColumn("stars", int.class)));
			// Callers tell an existing column apart from other failures by this check.
			assertTrue(SqliteAccess.isDuplicateColumnSQLException(duplicate));

			// SQLite cannot add a UNIQUE column: it is added plain with a unique index.
			Column code = new DynamicColumn("code", String.class) {
				@Override
				boolean isUnique() {
					return true;
				}
			};
			table.alterAddColumn(session, code);
			table.update(session, 1L, new Attribute(code, "A"));
			table.insert(session, new Attribute(DynamicColumn.id, 2L), new Attribute(code, "B"));
			// Row 1 already holds "A", so setting row 2 to "A" breaks the unique index.
			assertThrows(SQLException.class, () -> table.update(session, 2L, new Attribute(code, "A")));

			// its schema objects: the table first, then each of its indexes
			Index.createIndex(session, false, "TableTestGrow", "stars");
			List<String> schema = SqliteMaster.getAllSchemaObjects(session, "TableTestGrow");
			assertTrue(schema.get(0).startsWith("CREATE TABLE"), schema.get(0));
			// The count is 2: the unique index on code plus the plain index on stars.
			assertEquals(2, schema.stream().filter(sql -> sql.contains(" INDEX ")).count(), schema.toString());
		});
	}

	@Test
	void missingTablesAndRowsGiveWhatCallersExpect() throws Exception {
		inSession(session -> {
			Table missing = new Table("TableTestMissing");
			// Reading a single value from a table that does not exist gives null instead of
			// throwing, while readAll throws.
			assertNull(missing.read(session, DynamicColumn.id, "id = ?", 1L));
			assertTrue(missing.getColumns(session).isEmpty());
			SQLException e = assertThrows(SQLException.class,
					() -> missing.readAll(session, "id", Long.class, null));
			assertTrue(SqliteAccess.isNoSuchTableSQLException(e, missing));

			// BaseTable.insert makes a missing table and retries.
			ActiveRecordTable lazy = new ActiveRecordTable("TableTestLazy");
			// With only the id primary-key column declared, the insert finds no table, creates it
			// (registering it in the master table) and retries.
			lazy.addColumn(DynamicColumn.idPrimaryKey);
			lazy.insert(session, new Attribute(DynamicColumn.idPrimaryKey, 4L),
					new Attribute(DynamicColumn.modificationNumber, 1L));
			assertNotNull(MasterTable.getTable().getId(session, "TableTestLazy"));

			// update sets _mod_num with the values, and changes no row for an unknown id.
			assertEquals(0, lazy.update(session, 5L));
			assertEquals(1, lazy.update(session, 4L));
			long modNum = ReadQuery.getLong(session, ModificationNumber.getReadStatement(session));
			// The row's _mod_num equals the current value read through ModificationNumber's
			// statement.
			assertEquals(modNum, lazy.read(session, DynamicColumn.modificationNumber, "id = ?", 4L));
			assertEquals(1, lazy.delete(session, "id = ?", 4L));
			assertNull(lazy.read(session, DynamicColumn.idPrimaryKey, null));
		});
	}

	/**
	 * Throws IllegalArgumentException with the name when no column matches, so a wrong name fails
	 * the test loudly.
	 */
	private static Column column(List<Column> columns, String name) {
		for (Column column : columns) {
			if (column.getName().equals(name)) {
				return column;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Keeps the columns' order, which the list assertions compare against.
	 */
	private static List<String> names(List<Column> columns) {
		List<String> names = new ArrayList<String>();
		for (Column column : columns) {
			names.add(column.getName());
		}
		return names;
	}

	/**
	 * Returns the type each column reports, which may differ from the declared field type (int
	 * comes back as Long).
	 */
	private static List<Class<?>> types(List<Column> columns) {
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (Column column : columns) {
			types.add(column.getType());
		}
		return types;
	}
}
