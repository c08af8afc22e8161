package com.belraria.oasis.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordTest {
	@TempDir
	Path tempDir;
	Database db;
	Scope scope;

	public static class RecNote extends ActiveRecordBase {
		String title;
		int stars;
		static Annotation._Unique _unique_title;
		transient String scratch;
		public RecNote() {}
		RecNote(String title, int stars) { this.title = title; this.stars = stars; }
	}

	public static class RecMemo extends RecNote {
		String body;
		public RecMemo() {}
	}

	public static class RecAll extends ActiveRecordBase {
		long l; int i; double d; float f; char c; boolean b; short s; byte y;
		Long lo; Integer io; Double dO; Float fo; Character co; Boolean bo; Short so; Byte yo;
		String str; Date when; byte[] data; URL url; // "when" is an SQL word, as in the example
		public RecAll() {}
	}

	public static class RecHook extends ActiveRecordBase {
		static List<String> calls = new ArrayList<String>();
		String name;
		public RecHook() {}
		protected void beforeSave() { calls.add("beforeSave"); }
		protected void beforeCreate() { calls.add("beforeCreate"); }
		protected void beforeUpdate(String... fields) { calls.add("beforeUpdate"); }
		protected void afterCreate() { calls.add("afterCreate"); }
		protected void afterUpdate(String... fields) { calls.add("afterUpdate"); }
		protected void beforeDelete() { calls.add("beforeDelete"); }
		protected void afterDelete() { calls.add("afterDelete"); }
		protected void afterLoad() { calls.add("afterLoad"); }
	}

	public static class RecFailing extends ActiveRecordBase {
		static boolean fail = true;
		String name;
		public RecFailing() {}
		protected void afterCreate() throws ActiveRecordException {
			if (fail) {
				throw new ActiveRecordException("refused");
			}
		}
	}

	public static class RecConfig extends SingletonRecord {
		String theme;
		public RecConfig() {}
	}

	public static class RecFixed extends ActiveRecordBase {
		String code;
		static Annotation._ReadOnly _readOnly_code;
		int uses;
		public RecFixed() {}
	}

	public static class RecBadType extends ActiveRecordBase {
		Object thing;
		public RecBadType() {}
	}

	public static class RecTwice extends RecNote {
		String title;
		public RecTwice() {}
	}

	public class RecInner extends ActiveRecordBase {
		public RecInner() {}
	}

	@BeforeEach
	void open() {
		db = Database.getDatabase(tempDir.resolve("t.db").toString());
		scope = Scope.use(db);
	}

	@AfterEach
	void close() {
		scope.leave();
	}

	/** First column of the first row, read over a connection of its own (-1 for no row). */
	long query(String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	long classId(Class<?> arClass) throws Exception {
		return query("SELECT id FROM _Class WHERE className = ?", arClass.getName());
	}

	@Test
	void saveCreatesTableAndFindsRecords() throws Exception {
		Session idle = db.getSession();
		Session.release(idle);
		RecNote a = new RecNote("a", 1);
		assertTrue(a.isNewRecord());
		a.save();
		assertTrue(idle.needSchemaRefresh, "a session idle while the table was made reloads the schema");
		new RecNote("b", 2).save();

		String table = ClassInfo.generateTableName(RecNote.class.getName());
		assertEquals(table, ActiveRecord.tableName(RecNote.class));
		long tableId = query("SELECT id FROM _Master WHERE name = ?", table);
		assertTrue(tableId > 0);
		long classId = classId(RecNote.class);
		assertEquals(classId, query("SELECT " + ClassTable.baseClassIdColumn.getName() + " FROM _Class WHERE id = ?", classId));
		assertEquals(1, query("SELECT count(*) FROM _ClassTree WHERE child_id = ?", classId));
		assertEquals(2, query("SELECT number FROM _ClassSequence WHERE id = ?", tableId));
		assertEquals(1, query("SELECT count(*) FROM sqlite_master WHERE type = 'trigger' AND name = ?",
				table + "_insert_sequence_trg"));
		assertEquals(classId, Util.getClassId(a.getId()));
		assertEquals(1, Util.getRecordId(a.getId()));

		ActiveRecordCollection<RecNote> notes = ActiveRecordCollection.getCollection(RecNote.class);
		assertEquals(2, notes.countAll());
		assertEquals(2, notes.findAll().size());
		assertNotNull(notes.findFirst());
		RecNote found = notes.findById(a.getId());
		assertEquals("a", found.title);
		assertEquals(1, found.stars);
		assertFalse(found.isNewRecord());
		assertEquals("a", ActiveRecord.findById(RecNote.class, a.getId()).title);
		assertEquals(2, ActiveRecord.findAll(RecNote.class).size());
		assertEquals("a", ActiveRecord.reload(a).title);

		RecNote copy = ActiveRecord.duplicate(found);
		assertTrue(copy.isNewRecord());
		assertEquals("a", copy.title);
	}

	@Test
	void everyValueTypeComesBackEqual() throws Exception {
		RecAll r = new RecAll();
		r.l = 1L << 50; r.i = -7; r.d = 2.5; r.f = 1.25f; r.c = 'x'; r.b = true; r.s = 300; r.y = -3;
		r.lo = 9L; r.io = 10; r.dO = 0.5; r.fo = 4.5f; r.co = 'q'; r.bo = false; r.so = 12; r.yo = 7;
		r.str = "h\u00e9llo"; r.when = new Date(1234567890123L); r.data = new byte[] {0, 1, -1, 42};
		r.url = new URL("http://example.com/a?b=c");
		r.save();
		RecAll g = ActiveRecord.findById(RecAll.class, r.getId());
		assertEquals(Arrays.asList(r.l, r.i, r.d, r.f, r.c, r.b, r.s, r.y),
				Arrays.asList(g.l, g.i, g.d, g.f, g.c, g.b, g.s, g.y));
		assertEquals(Arrays.asList(r.lo, r.io, r.dO, r.fo, r.co, r.bo, r.so, r.yo, r.str, r.when, r.url),
				Arrays.asList(g.lo, g.io, g.dO, g.fo, g.co, g.bo, g.so, g.yo, g.str, g.when, g.url));
		assertArrayEquals(r.data, g.data);

		RecAll empty = new RecAll();
		empty.save();
		RecAll e = ActiveRecord.findById(RecAll.class, empty.getId());
		assertNull(e.str);
		assertNull(e.when);
		assertNull(e.lo);
	}

	@Test
	void updateWritesChangesAndDestroyDeletes() throws Exception {
		RecNote n = new RecNote("first", 1);
		n.save();
		long id = n.getId();
		long modNum = n._mod_num;
		assertTrue(modNum > 0);

		n.title = "second";
		n.stars = 2;
		n.save();
		assertEquals(id, n.getId());
		assertTrue(n._mod_num > modNum);
		RecNote g = ActiveRecord.findById(RecNote.class, id);
		assertEquals("second", g.title);
		assertEquals(2, g.stars);
		assertEquals(n._mod_num, query("SELECT _mod_num FROM " + ActiveRecord.tableName(RecNote.class) + " WHERE id = ?", id));

		g.title = "not written";
		g.stars = 3;
		g.update("stars");
		RecNote h = ActiveRecord.reload(g);
		assertEquals("second", h.title);
		assertEquals(3, h.stars);
		assertEquals(g._mod_num, h._mod_num);

		h.destroy();
		assertNull(ActiveRecord.findById(RecNote.class, id));

		RecFixed fixed = new RecFixed();
		fixed.code = "a";
		fixed.save();
		fixed.code = "b";
		fixed.uses = 1;
		fixed.save();
		RecFixed read = ActiveRecord.reload(fixed);
		assertEquals("a", read.code, "a _readOnly_ column keeps the value it was created with");
		assertEquals(1, read.uses);
		assertEquals(ActiveRecordException.BAD_PARAM_ERR, assertThrows(ActiveRecordException.class, () -> fixed.update("code")).getErrorCode());
		assertEquals(0, ActiveRecordCollection.getCollection(RecNote.class).countAll());
	}

	@Test
	void callbacksRunAroundWrites() throws Exception {
		RecHook.calls.clear();
		RecHook r = new RecHook();
		r.save();
		assertEquals(Arrays.asList("beforeSave", "beforeCreate", "afterCreate"), RecHook.calls);
		RecHook.calls.clear();
		r.name = "x";
		r.save();
		assertEquals(Arrays.asList("beforeSave", "beforeUpdate", "afterUpdate"), RecHook.calls);
		RecHook.calls.clear();
		RecHook loaded = ActiveRecord.findById(RecHook.class, r.getId());
		assertEquals(Arrays.asList("afterLoad"), RecHook.calls);
		RecHook.calls.clear();
		loaded.destroy();
		assertEquals(Arrays.asList("beforeDelete", "afterDelete"), RecHook.calls);

		// A throwing callback undoes the first save, the class created with it included.
		RecFailing f = new RecFailing();
		f.name = "f";
		assertThrows(ActiveRecordException.class, () -> f.save());
		assertTrue(f.isNewRecord());
		assertEquals(-1, classId(RecFailing.class));
		RecFailing.fail = false;
		f.save();
		assertEquals("f", ActiveRecord.findById(RecFailing.class, f.getId()).name);
	}

	@Test
	void subclassRowsShareTheRootTable() throws Exception {
		// The subclass saved first makes the root's table as well.
		RecMemo m = new RecMemo();
		m.title = "memo";
		m.body = "text";
		m.save();
		new RecNote("note", 1).save();

		String table = ActiveRecord.tableName(RecNote.class);
		assertEquals(table, ActiveRecord.tableName(RecMemo.class));
		assertEquals(-1, query("SELECT id FROM _Master WHERE name = ?", ClassInfo.generateTableName(RecMemo.class.getName())));
		assertEquals(classId(RecMemo.class), query("SELECT _class_id FROM " + table + " WHERE id = ?", m.getId()));
		assertEquals(classId(RecMemo.class), Util.getClassId(m.getId()));
		assertEquals(classId(RecNote.class), query("SELECT " + ClassTable.baseClassIdColumn.getName() + " FROM _Class WHERE id = ?",
				classId(RecMemo.class)));
		String view = ClassInfo.getClassInfo(RecMemo.class).getViewName();
		assertEquals(1, query("SELECT count(*) FROM " + view));
		assertEquals(1, query("SELECT count(*) FROM _ClassObject WHERE name = ?", view));

		List<RecNote> all = ActiveRecord.findAll(RecNote.class);
		assertEquals(2, all.size());
		RecNote asMemo = ActiveRecord.findById(RecNote.class, m.getId());
		assertEquals(RecMemo.class, asMemo.getClass());
		assertEquals("text", ((RecMemo) asMemo).body);
		List<RecMemo> memos = ActiveRecord.findAll(RecMemo.class);
		assertEquals(1, memos.size());
		assertEquals("memo", memos.get(0).title);
	}

	@Test
	void addedFieldGetsItsColumnOnNextUse() throws Exception {
		RecNote old = new RecNote("old", 4);
		old.save();
		String table = ActiveRecord.tableName(RecNote.class);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
			c.createStatement().execute("ALTER TABLE " + table + " DROP COLUMN stars");
		}
		DatabaseClassInfo.forget(db);

		assertEquals("old", ActiveRecord.findById(RecNote.class, old.getId()).title);
		assertEquals(1, query("SELECT count(*) FROM pragma_table_info(?) WHERE name = 'stars'", table));
		new RecNote("new", 5).save();
		assertEquals(2, ActiveRecord.findAll(RecNote.class).size());
		assertEquals(5, query("SELECT stars FROM " + table + " WHERE title = 'new'"));
	}

	/** The second process of the restart test: its default database is the test's file. */
	public static class RestartMain {
		public static void main(String[] args) throws Exception {
			ActiveRecordBoot.initializeClassInfo();
			Database db = Database.getDatabase();
			boolean loaded = DatabaseClassInfo.getCache(db).containsKey(RecNote.class);
			RecNote n = ActiveRecord.findById(RecNote.class, Long.parseLong(args[0]));
			RecNote memo = ActiveRecord.findById(RecNote.class, Long.parseLong(args[1]));
			RecNote next = new RecNote("next", 1);
			next.save();
			System.out.println(loaded + " " + n.title + " " + memo.getClass().getSimpleName() + " "
					+ Util.getRecordId(next.getId()) + " " + db.readBaseSuperClassList());
		}
	}

	@Test
	void restartFindsTheStoredClassesAndRecords() throws Exception {
		RecNote n = new RecNote("kept", 3);
		n.save();
		RecMemo m = new RecMemo();
		m.save();

		Path config = tempDir.resolve("ar.properties");
		java.nio.file.Files.write(config, ("database.default=" + db.getPath().replace("\\", "/") + "\n").getBytes("UTF-8"));
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-D" + Util.activeRecordPackageName + ".config.file=" + config,
				RestartMain.class.getName(), String.valueOf(n.getId()), String.valueOf(m.getId()))
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, p.waitFor(), out);
		String[] lines = out.trim().split("\n");
		assertEquals("true kept RecMemo 3 [" + RecNote.class + "]", lines[lines.length - 1]);
	}

	@Test
	void singletonIsCreatedOnceAndRefusedInTransactions() throws Exception {
		RecConfig c = SingletonRecord.get(RecConfig.class);
		assertFalse(c.isNewRecord());
		c.theme = "dark";
		c.save();
		RecConfig again = SingletonRecord.get(RecConfig.class);
		assertEquals(c.getId(), again.getId());
		assertEquals("dark", again.theme);
		assertEquals(1, ActiveRecordCollection.getCollection(RecConfig.class).countAll());

		Transaction t = Transaction.begin(db);
		try {
			ActiveRecordException e = assertThrows(ActiveRecordException.class, () -> SingletonRecord.get(RecConfig.class));
			assertEquals(ActiveRecordException.SINGLETON_IN_TRANSACTION_ERR, e.getErrorCode());
		} finally {
			Transaction.end(t);
		}
		ThreadBatch b = ThreadBatch.begin(db);
		try {
			ActiveRecordException e = assertThrows(ActiveRecordException.class, () -> SingletonRecord.get(RecConfig.class));
			assertEquals(ActiveRecordException.SINGLETON_IN_TRANSACTION_ERR, e.getErrorCode());
		} finally {
			ThreadBatch.end(b);
		}
	}

	@Test
	void jsonHoldsStoredFieldsOnly() throws Exception {
		RecNote n = new RecNote("j", 7);
		n.scratch = "not stored";
		n.save();
		JSONObject o = n.toJSONObject();
		assertEquals("j", o.getString("title"));
		assertEquals(7, o.getInt("stars"));
		assertEquals(n.getId(), o.getLong("id"));
		assertFalse(o.has("scratch"));
		for (String key : o.keySet()) {
			assertFalse(key.startsWith("_"), key);
		}
		assertEquals(o.toMap(), new JSONObject(n.toJSONString()).toMap());
		assertEquals("7", n.toJSONObjectAllStrings().get("stars"));
		// infinite numbers are left out, as NaN is
		RecAll all = new RecAll();
		all.d = Double.POSITIVE_INFINITY;
		all.fo = Float.NEGATIVE_INFINITY;
		all.l = 3;
		all.save();
		JSONObject finite = new JSONObject(all.toJSONString());
		assertFalse(finite.has("d") || finite.has("fo"));
		assertEquals(3, finite.getLong("l"));
	}

	@Test
	void writesQueueOnThreadBatchAndTransaction() throws Exception {
		RecNote n = new RecNote("queued", 1);
		ThreadBatch b = ThreadBatch.begin(db);
		try {
			n.save();
			assertTrue(n.isNewRecord());
			assertEquals(1, ThreadBatch.count());
			ThreadBatch.commit(b);
		} finally {
			ThreadBatch.end(b);
		}
		assertFalse(n.isNewRecord());
		assertEquals("queued", ActiveRecord.findById(RecNote.class, n.getId()).title);

		Transaction t = Transaction.begin(db);
		try {
			n.destroy();
			assertEquals(1, Transaction.count());
			assertNotNull(ActiveRecord.findById(RecNote.class, n.getId()));
			Transaction.commit(t);
		} finally {
			Transaction.end(t);
		}
		assertNull(ActiveRecord.findById(RecNote.class, n.getId()));
	}

	@Test
	void errorsFollowTheChecks() throws Exception {
		assertThrows(ActiveRecordException.class, () -> new RecBadType().save());
		ActiveRecordException twice = assertThrows(ActiveRecordException.class, () -> new RecTwice().save());
		assertEquals(ActiveRecordException.FIELD_EXISTS_IN_CLASS_TREE_ERR, twice.getErrorCode());
		ActiveRecordException inner = assertThrows(ActiveRecordException.class, () -> ActiveRecord.newInstance(RecInner.class));
		assertEquals(ActiveRecordException.INNER_CLASS_NOT_SUPPORTED_ERR, inner.getErrorCode());

		assertNull(ActiveRecord.findById(RecMemo.class, 12345));
		RecNote n = new RecNote("u", 1);
		n.save();
		assertNull(ActiveRecord.findById(RecNote.class, n.getId() + 1));
		ActiveRecordException badField = assertThrows(ActiveRecordException.class, () -> n.update("nope"));
		assertEquals(ActiveRecordException.BAD_PARAM_ERR, badField.getErrorCode());
		ActiveRecordException dup = assertThrows(ActiveRecordException.class, () -> new RecNote("u", 2).save());
		assertEquals(ActiveRecordException.ALREADY_EXISTS_ERR, dup.getErrorCode());
		assertEquals(1, ActiveRecordCollection.getCollection(RecNote.class).countAll());
		ActiveRecord.findById(RecNote.class, n.getId()).destroy();
		ActiveRecordException gone = assertThrows(ActiveRecordException.class, () -> n.save());
		assertEquals(ActiveRecordException.NOT_EXISTS_ERR, gone.getErrorCode());
	}
}
