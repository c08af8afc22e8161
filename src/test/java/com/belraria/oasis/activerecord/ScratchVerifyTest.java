package com.belraria.oasis.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScratchVerifyTest {
	public static class VNote extends ActiveRecordBase {
		String title;
		int stars;
		Date day;
		byte[] data;
		public VNote() {}
		VNote(String t, int s) { title = t; stars = s; }
	}
	public static class VMemo extends VNote {
		String body;
		public VMemo() {}
	}
	public static class VDeep extends VMemo {
		String extra;
		public VDeep() {}
	}
	public static class VOther extends ActiveRecordBase {
		String name;
		public VOther() {}
	}

	@TempDir Path tempDir;
	Database db;
	Scope scope;

	@BeforeEach void open() { db = Database.getDatabase(tempDir.resolve("t.db").toString()); scope = Scope.use(db); }
	@AfterEach void close() { scope.leave(); }

	static List<String> titles(List<? extends VNote> l) { List<String> r = new ArrayList<>(); for (VNote n : l) r.add(n.title + ":" + n.getClass().getSimpleName()); return r; }

	@Test
	void deepHierarchy() throws Exception {
		new VNote("n", 1).save();
		VMemo m = new VMemo(); m.title = "m"; m.body = "b"; m.save();
		VDeep d = new VDeep(); d.title = "d"; d.body = "db"; d.extra = "x"; d.save();
		System.out.println("ALL " + titles(ActiveRecord.find(Sql.all(VNote.class).orderBy("title"))));
		System.out.println("MEMO " + titles(ActiveRecord.find(Sql.all(VMemo.class).orderBy("title"))));
		System.out.println("DEEP " + titles(ActiveRecord.find(Sql.all(VDeep.class).orderBy("title"))));
		assertEquals(2, ActiveRecord.count(Sql.all(VMemo.class)));
		assertEquals(2, ActiveRecordCollection.getCollection(VMemo.class).countAll());
		VDeep back = (VDeep) ActiveRecord.findById(VNote.class, d.getId());
		assertEquals("x", back.extra); assertEquals("db", back.body);
		System.out.println("JSON " + back.toJSONString());
		assertNull(ActiveRecord.findById(VDeep.class, m.getId()));
		assertEquals(1, ActiveRecordCollection.getCollection(VMemo.class).updateAll(new Sql().where("title = ?", "d").setUpdate("body = ?", "z")));
		assertEquals("z", ((VMemo) ActiveRecord.findById(VNote.class, d.getId())).body);
		Session s = db.getSession();
		try { ActiveRecord.delete(s, Sql.all(VMemo.class).where("title = ?", "d")); } finally { Session.release(s); }
		assertEquals(2, ActiveRecordCollection.getCollection(VNote.class).countAll());
	}

	@Test
	void memoryDatabase() throws Exception {
		Database mem = Database.getDatabase(":memory:");
		VOther o = new VOther(); o.name = "mem"; o.setDatabase(mem); o.save();
		assertEquals("mem", ActiveRecord.find(Sql.all(ActiveRecord.ref(mem, VOther.class))).get(0).name);
		assertEquals(0, ActiveRecord.findAll(VOther.class).size());
		VOther copy = ActiveRecord.duplicate(o);
		copy.save();
		assertEquals(2, ActiveRecord.count(Sql.all(ActiveRecord.ref(mem, VOther.class))));
	}

	@Test
	void chains() throws Exception {
		for (int i = 1; i <= 6; i++) new VNote("t" + i, i % 3).save();
		SqlFind<VNote> f = Sql.all(VNote.class).where("stars > ?", 0).where("title <> ?", "t1").orderBy("title");
		System.out.println("TWO WHERE " + f + " -> " + titles(ActiveRecord.find(f)));
		System.out.println("GROUP " + ActiveRecord.count(Sql.all(VNote.class).groupBy("stars")));
		System.out.println("OFFSET only " + titles(ActiveRecord.find(Sql.all(VNote.class).orderBy("title").offset(4))));
		System.out.println("LIMIT then offset " + titles(ActiveRecord.find(Sql.all(VNote.class).orderBy("title").limit(2).offset(3))));
		System.out.println("COUNT offset " + ActiveRecord.count(Sql.all(VNote.class).offset(4)));
		System.out.println("FIRST offset " + ActiveRecord.findFirst(Sql.all(VNote.class).orderBy("title").offset(2)).title);
		System.out.println("str " + Sql.all(VNote.class).where("stars > ?", 3).orderBy("title").limit(10));
		ActiveRecordCollection<VNote> c = ActiveRecordCollection.getCollection(VNote.class);
		System.out.println("coll findAll null " + c.findAll((Sql) null).size());
		System.out.println("coll first order " + c.findFirst(new Sql().where("stars = ?", 2)).title);
	}

	public static class VFresh extends ActiveRecordBase {
		String name;
		public VFresh() {}
	}
	@Test
	void batchFailureThenRetry() throws Exception {
		Batch b = Batch.create(db);
		VFresh p = new VFresh(); p.name = "p"; p.save(b);
		b.sqlWrite("INSERT INTO v_missing VALUES (?)", 1);
		assertThrows(ActiveRecordException.class, b::execute);
		System.out.println("after failure p new? " + p.isNewRecord() + " id " + p.getId());
		try { System.out.println("count after fail " + ActiveRecord.count(Sql.all(VFresh.class))); } catch (Exception e) { System.out.println("count fails " + e); }
		try { VFresh q = new VFresh(); q.name = "q"; q.save(); System.out.println("q saved"); } catch (Exception e) { System.out.println("q save fails " + e); }
		Session s = db.getSession();
		try { WriteQuery.execute(s, "CREATE TABLE v_missing (v INTEGER)"); } finally { Session.release(s); }
		try { b.execute(); System.out.println("retry ok " + ActiveRecord.count(Sql.all(VFresh.class))); } catch (Exception e) { System.out.println("retry fails " + e); }
	}

	@Test
	void exportFromOtherThreads() throws Exception {
		try { ActiveRecordExport.printIdMapping(); System.out.println("print before init ok"); } catch (Throwable e) { System.out.println("print before init: " + e); }
		String a = (String) ActiveRecordExport.getId("sv-1");
		java.util.concurrent.CompletableFuture<Object> f = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
			try { return ActiveRecordExport.getId("sv-1") + " " + ActiveRecordExport.getId("sv-2"); } catch (Throwable e) { return e; }
		});
		System.out.println("other thread: " + f.get(10, java.util.concurrent.TimeUnit.SECONDS) + " main " + a);
		try { ActiveRecordExport.setId("sv-1", "again"); System.out.println("setId existing ok -> " + ActiveRecordExport.getId("sv-1")); } catch (Throwable e) { System.out.println("setId existing: " + e); }
		ActiveRecordExport.printIdMapping();
	}

	public static class VSync extends ActiveRecordBase {
		String title;
		String body;
		static Annotation._Sync _sync_title;
		static Annotation._Sync _sync_body;
		public VSync() {}
	}
	@Test
	void syncColumnAddedLater() throws Exception {
		VSync a = new VSync(); a.title = "t"; a.body = "b"; a.save();
		SyncableTable table = ActiveRecordTable.getTable(VSync.class);
		table.trackChanges(db, true);
		table.trackChanges(db, false);
		Session s = db.getSession();
		try {
			WriteQuery.execute(s, "ALTER TABLE " + table.getName() + " DROP COLUMN body");
			WriteQuery.execute(s, "ALTER TABLE " + table.getDeletedTableName() + " DROP COLUMN body");
		} finally { Session.release(s); }
		table.trackChanges(db, true);
		DatabaseClassInfo.forget(db);
		VSync b = new VSync(); b.title = "t2"; b.body = "b2"; b.save();
		b.destroy();
		s = db.getSession();
		try {
			System.out.println("deleted body: " + ReadQuery.getString(s, "SELECT body FROM " + table.getDeletedTableName() + " WHERE id = ?", b.getId()));
		} catch (Exception e) { System.out.println("deleted body fails " + e); } finally { Session.release(s); }
	}

	@Test
	void threadBatchAndTransactionFailure() throws Exception {
		ThreadBatch tb = ThreadBatch.begin(db);
		VFresh x = new VFresh(); x.name = "x";
		try {
			x.save();
			VBoom bm = new VBoom(); bm.save();
			try { ThreadBatch.commit(tb); } catch (Exception e) { System.out.println("tb commit fails " + e.getMessage()); }
		} catch (Throwable e) { System.out.println("tb: " + e); } finally { ThreadBatch.end(tb); }
		System.out.println("x new " + x.isNewRecord() + " count " + ActiveRecord.count(Sql.all(VFresh.class)));
		VFresh y = new VFresh(); y.name = "y"; y.save();
		System.out.println("y saved " + ActiveRecord.count(Sql.all(VFresh.class)));
	}

	public static class VBoom extends ActiveRecordBase {
		String name;
		public VBoom() {}
		protected void afterCreate() throws ActiveRecordException { throw new ActiveRecordException("boom"); }
	}

	public static class VPost extends ActiveRecordBase {
		String title;
		HasMany<VComment> comments = new HasMany<VComment>(this, VComment.class);
		public VPost() {}
	}
	public static class VComment extends ActiveRecordBase {
		String text; int pos;
		BelongsTo<VPost> post = new BelongsTo<VPost>(this, VPost.class);
		public VComment() {}
	}
	static List<Event> take(com.belraria.luna.message.MessageThread t) throws Exception {
		com.belraria.luna.message.SimpleMessage<?> m = t.takeMessage(2000);
		if (m == null) return null;
		return ((DatabaseNotification) m.getPayload()).takeEvents();
	}
	@Test
	void observers() throws Exception {
		VPost post = new VPost(); post.save();
		VComment c1 = new VComment(); c1.pos = 1; c1.save();
		post.comments.push(c1);
		com.belraria.luna.message.MessageThread thread = new com.belraria.luna.message.MessageThread();
		LunaARService service = new LunaARService(thread);
		AssociationObserver ao = new AssociationObserver(String.valueOf(post.getId()), 5, new DatabaseNotificationMessage());
		ao.useQuery(Sql.all(VComment.class).orderBy("pos"), new org.json.JSONObject(), service, null);
		ao.subscribe(service);
		System.out.println("AO first " + ao.doChildQuery());
		VComment c2 = new VComment(); c2.pos = 0; c2.save();
		List<Event> ev = take(thread);
		System.out.println("AO events on create " + ev + " -> " + (ev == null ? null : ao.handleDBEvents(ev)));
		post.comments.push(c2);
		ev = take(thread);
		System.out.println("AO events on push " + (ev == null ? null : ev.size()) + " -> " + (ev == null ? null : ao.handleDBEvents(ev)));
		c1.text = "changed"; c1.save();
		ev = take(thread);
		System.out.println("AO events on change -> " + (ev == null ? null : ao.handleDBEvents(ev)));
		ao.unsubscribe(service);
		c1.text = "again"; c1.save();
		System.out.println("AO after unsubscribe " + thread.takeMessage(100));

		ListSubscriberNew ls = new ListSubscriberNew(6, new DatabaseNotificationMessage(), ListSubscriberNew.NOTIFY_ALL_ASSOCIATE_EVENTS);
		ls.useQuery(Sql.all(VComment.class), new org.json.JSONObject(), service, null);
		ls.subscribe(service);
		VComment c3 = new VComment(); c3.save();
		System.out.println("LS on create msg " + thread.takeMessage(100));
		post.comments.push(c3);
		ev = take(thread);
		System.out.println("LS on push -> " + (ev == null ? null : ls.handleDBEvents(ev)));
		ls.unsubscribe(service);

		ListObserverNew lo = new ListObserverNew(8, new DatabaseNotificationMessage());
		lo.useQuery(Sql.all(VComment.class).orderBy("pos"), new org.json.JSONObject(), service, null);
		lo.subscribe(service);
		System.out.println("LON first " + lo.doChildQuery());
		post.comments.remove(c3);
		ev = take(thread);
		System.out.println("LON on remove -> " + (ev == null ? null : ev.size() + " " + lo.handleDBEvents(ev)));
		lo.unsubscribe(service);

		ListObserver obs = new ListObserver(9, new DatabaseNotificationMessage());
		obs.optimizations = ListObserver.ADD_TOP | ListObserver.ADD_BOTTOM | ListObserver.CHANGE_LIST;
		obs.useQuery(Sql.all(VComment.class).orderBy("pos"), new org.json.JSONObject(), service, null);
		obs.subscribe(service);
		System.out.println("LO strings first " + obs.doChildQuery());
		VComment c4 = new VComment(); c4.pos = -5; c4.save();
		ev = take(thread);
		System.out.println("LO strings addTop -> " + obs.handleDBEvents(ev));
		c4.text = "zz"; c4.update("text");
		ev = take(thread);
		System.out.println("LO strings change -> " + obs.handleDBEvents(ev));
		c4.destroy();
		ev = take(thread);
		System.out.println("LO strings delete -> " + obs.handleDBEvents(ev));
		obs.unsubscribe(service);
	}

	@Test
	void writerWaitsForWriter() throws Exception {
		new VOther().save();
		Session a = db.getSession();
		DatabaseTransaction t = DatabaseTransaction.beginTransaction(a);
		VOther x = new VOther(); x.name = "a";
		x.save();
		long start = System.currentTimeMillis();
		java.util.concurrent.CompletableFuture<String> f = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
			Scope sc = Scope.use(db);
			try { VOther y = new VOther(); y.name = "b"; y.save(); return "saved@" + (System.currentTimeMillis() - start); } catch (Throwable e) { return e.toString(); } finally { sc.leave(); }
		});
		Thread.sleep(500);
		System.out.println("B done before commit? " + f.isDone());
		DatabaseTransaction.commit(t); DatabaseTransaction.end(t); Session.release(a);
		System.out.println("B: " + f.get(10, java.util.concurrent.TimeUnit.SECONDS) + " count " + ActiveRecord.count(Sql.all(VOther.class)));
	}

	public static class VAll extends ActiveRecordBase {
		long l; double d; float f; char c; String s; byte[] b; Date dt; Boolean bo; Character co; Double dO; java.net.URL u;
		public VAll() {}
	}
	@Test
	void edgeValues() throws Exception {
		VAll a = new VAll();
		a.l = Long.MIN_VALUE; a.d = Double.MAX_VALUE; a.f = Float.MIN_VALUE; a.c = '\u00e9'; a.s = ""; a.b = new byte[0]; a.dt = new Date(-1000L); a.bo = true; a.co = '\''; a.dO = -0.0;
		a.save();
		VAll g = ActiveRecord.findById(VAll.class, a.getId());
		System.out.println("EDGE l=" + (g.l == a.l) + " d=" + (g.d == a.d) + " f=" + (g.f == a.f) + " c=" + (g.c == a.c) + " s=[" + g.s + "] b=" + (g.b == null ? "null" : g.b.length) + " dt=" + g.dt + "/" + (g.dt != null && g.dt.equals(a.dt)) + " bo=" + g.bo + " co=" + g.co + " dO=" + g.dO);
		VAll n = new VAll(); n.d = Double.NaN; n.save();
		System.out.println("NaN -> " + ActiveRecord.findById(VAll.class, n.getId()).d + " json " + n.toJSONString());
		System.out.println("JSON a " + a.toJSONString());
	}

	public static class VTag extends ActiveRecordBase {
		String label;
		HasAndBelongsToMany<VNote2> notes = new HasAndBelongsToMany<VNote2>(this, VNote2.class);
		public VTag() {}
	}
	public static class VNote2 extends ActiveRecordBase {
		String title;
		BelongsToAndHasMany<VTag> tags = new BelongsToAndHasMany<VTag>(this, VTag.class);
		public VNote2() {}
	}
	@Test
	void moreFinds() throws Exception {
		for (int i = 1; i <= 5; i++) new VNote("t" + i, i).save();
		SqlFind<VNote> low = Sql.all(VNote.class).where("stars <= ?", 3);
		SqlFind<VNote> high = Sql.all(VNote.class).where("stars >= ?", 2);
		SqlFind<VNote> u = Sql.compound(low, high, "UNION").orderBy("title DESC").limit(2);
		System.out.println("compound order limit " + u + " -> " + titles(ActiveRecord.find(u)) + " count " + ActiveRecord.count(Sql.compound(Sql.all(VNote.class).where("stars <= ?", 3), Sql.all(VNote.class).where("stars >= ?", 2), "UNION")));
		SqlFind<ActiveRecordSlice> sl = Sql.nest(Sql.all(VNote.class).slices("title", "stars").where("stars > ?", 2)).where("stars < ?", 5);
		List<ActiveRecordSlice> sls = ActiveRecord.find(sl);
		System.out.println("nest slices " + sl + " -> " + sls.size() + " " + (sls.isEmpty() ? "" : sls.get(0).toJSONString()));
		Database other = Database.getDatabase(tempDir.resolve("o.db").toString());
		VNote o = new VNote("other", 9); o.setDatabase(other); o.save();
		System.out.println("bound ref " + titles(ActiveRecord.find(Sql.all(ActiveRecord.ref(other, VNote.class)))) + " findById scope " + ActiveRecord.findById(VNote.class, o.getId()));
		System.out.println("reload other " + ActiveRecord.reload(o).title);
		VTag red = new VTag(); red.label = "red"; red.save();
		VTag blue = new VTag(); blue.label = "blue"; blue.save();
		VNote2 a = new VNote2(); a.title = "a"; a.save();
		VNote2 b = new VNote2(); b.title = "b"; b.save();
		red.notes.push(a); red.notes.push(b); blue.notes.push(b);
		SqlFind<VTag> j = Sql.join(Sql.all(VTag.class), Sql.all(VNote2.class)).where("J2.title = ?", "b").orderBy("J1.label");
		List<VTag> tags = ActiveRecord.find(j);
		System.out.println("m2m join " + j + " -> " + tags.size() + (tags.isEmpty() ? "" : " " + tags.get(0).label));
		SqlFind<VNote2> j2 = Sql.join(Sql.all(VNote2.class), Sql.all(VTag.class)).where("J2.label = ?", "red").orderBy("J1.title");
		System.out.println("m2m join back -> " + ActiveRecord.count(j2));
	}

	static long one(Database d, String sql, Object... p) throws Exception { Session s = d.getSession(); try { Long v = ReadQuery.getLong(s, sql, p); return v == null ? -1 : v; } finally { Session.release(s); } }
	@Test
	void modNums() throws Exception {
		VPost post = new VPost(); post.save();
		VComment c = new VComment(); c.save();
		String ct = ActiveRecord.tableName(VComment.class);
		long before = one(db, "SELECT _mod_num FROM " + ct + " WHERE id = ?", c.getId());
		post.comments.push(c);
		long cur = one(db, "SELECT number FROM _ModificationNumber");
		System.out.println("has-many push: comment modnum " + before + " -> " + one(db, "SELECT _mod_num FROM " + ct + " WHERE id = ?", c.getId()) + " current " + cur);
		VTag red = new VTag(); red.save();
		VNote2 a = new VNote2(); a.save();
		red.notes.push(a);
		String nt = ActiveRecord.tableName(VNote2.class);
		System.out.println("m2m push: join rows " + one(db, "SELECT count(*) FROM sqlite_master WHERE name LIKE '%VTag_com%'") + " current " + one(db, "SELECT number FROM _ModificationNumber"));
		Session s = db.getSession();
		try {
			java.sql.ResultSet rs = s.getConnection().createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE '%VTag_com%'");
			rs.next(); String jt = rs.getString(1); rs.getStatement().close();
			System.out.println("join row modnum " + ReadQuery.getLong(s, "SELECT _mod_num FROM " + jt) + " note modnum " + ReadQuery.getLong(s, "SELECT _mod_num FROM " + nt));
		} finally { Session.release(s); }
		ActiveRecordCollection.getCollection(VComment.class).updateAll(new Sql().setUpdate("text = ?", "u"));
		System.out.println("updateAll modnum " + one(db, "SELECT _mod_num FROM " + ct + " WHERE id = ?", c.getId()) + " current " + one(db, "SELECT number FROM _ModificationNumber"));
	}

	@Test
	void copyHierarchy() throws Exception {
		new VNote("n", 1).save();
		VDeep d = new VDeep(); d.title = "d"; d.extra = "x"; d.save();
		VPost post = new VPost(); post.title = "p"; post.save();
		VComment c = new VComment(); c.text = "c"; c.save(); post.comments.push(c);
		Database to = Database.getDatabase(tempDir.resolve("to.db").toString());
		ActiveRecordImport imp = new ActiveRecordImport();
		imp.copyDatabase(to, db);
		Scope sc = Scope.use(to);
		try {
			System.out.println("copied " + titles(ActiveRecord.find(Sql.all(VNote.class).orderBy("title"))) + " extra " + ((VDeep) ActiveRecord.findFirst(Sql.all(VDeep.class))).extra);
			VPost p2 = ActiveRecord.findFirst(Sql.all(VPost.class));
			System.out.println("post comments " + p2.comments.getCount() + " total comments " + ActiveRecord.count(Sql.all(VComment.class)));
			System.out.println("base classes to " + to.readBaseSuperClassList());
		} finally { sc.leave(); }
		Database mem = Database.getDatabase(":memory:");
		new ActiveRecordImport().copyDatabase(mem, db);
		System.out.println("mem copy " + ActiveRecord.count(Sql.all(ActiveRecord.ref(mem, VNote.class))));
	}

	public static class VNone extends ActiveRecordBase { String title; public VNone() {} }
	public static class VNoneKid extends ActiveRecordBase { String t; BelongsTo<VNone2> p = new BelongsTo<VNone2>(this, VNone2.class); public VNoneKid() {} }
	public static class VNone2 extends ActiveRecordBase { String t; HasMany<VNoneKid> kids = new HasMany<VNoneKid>(this, VNoneKid.class); public VNone2() {} }
	@Test
	void noTable() throws Exception {
		String[] names = {"findAll", "slices", "nest", "join", "collFindById", "collFindAll", "collCount", "collFirst", "collUpdateAll", "countNest", "countJoin"};
		java.util.List<java.util.concurrent.Callable<Object>> calls = java.util.List.of(
			() -> ActiveRecord.findAll(VNone.class),
			() -> ActiveRecord.find(Sql.all(VNone.class).slices("title")),
			() -> ActiveRecord.find(Sql.nest(Sql.all(VNone.class)).where("id = ?", 1)),
			() -> ActiveRecord.find(Sql.join(Sql.all(VNone2.class), Sql.all(VNoneKid.class))),
			() -> ActiveRecordCollection.getCollection(VNone.class).findById(5),
			() -> ActiveRecordCollection.getCollection(VNone.class).findAll(new Sql().where("title = ?", "x")),
			() -> ActiveRecordCollection.getCollection(VNone.class).countAll(),
			() -> ActiveRecordCollection.getCollection(VNone.class).findFirst(),
			() -> ActiveRecordCollection.getCollection(VNone.class).updateAll(new Sql().setUpdate("title = ?", "x")),
			() -> ActiveRecord.count(Sql.nest(Sql.all(VNone.class))),
			() -> ActiveRecord.count(Sql.join(Sql.all(VNone2.class), Sql.all(VNoneKid.class))));
		for (int k = 0; k < names.length; k++) {
			try { System.out.println("NOTABLE " + names[k] + " -> " + calls.get(k).call()); } catch (Throwable e) { System.out.println("NOTABLE " + names[k] + " THROWS " + e); }
		}
		Session s = db.getSession();
		try { ActiveRecord.delete(s, Sql.all(VNone.class)); System.out.println("NOTABLE delete ok " + ActiveRecord.update(s, Sql.all(VNone.class), "title = ?", "x")); } finally { Session.release(s); }
	}

	@Test
	void subclassLater() throws Exception {
		new VNote("n", 1).save();
		System.out.println("LATER before " + titles(ActiveRecord.findAll(VNote.class)));
		VMemo m = new VMemo(); m.title = "m"; m.body = "b"; m.save();
		System.out.println("LATER after " + titles(ActiveRecord.find(Sql.all(VNote.class).orderBy("title"))) + " memos " + titles(ActiveRecord.findAll(VMemo.class)));
		VMemo g = ActiveRecord.findById(VMemo.class, m.getId());
		g.body = "b2"; g.update("body");
		System.out.println("LATER body " + ((VMemo) ActiveRecord.findById(VNote.class, m.getId())).body);
		System.out.println("LATER slices " + ActiveRecord.find(Sql.all(VMemo.class).slices("body")).get(0).toJSONString());
		g.destroy();
		System.out.println("LATER after destroy " + ActiveRecord.count(Sql.all(VNote.class)));
	}

	public static class VRace extends ActiveRecordBase { String t; public VRace() {} }
	@Test
	void raceFirstSave() throws Exception {
		java.util.concurrent.ExecutorService ex = java.util.concurrent.Executors.newFixedThreadPool(4);
		List<java.util.concurrent.Future<String>> fs = new ArrayList<>();
		for (int k = 0; k < 4; k++) {
			final int kk = k;
			fs.add(ex.submit(() -> {
				Scope sc = Scope.use(db);
				try { for (int i = 0; i < 10; i++) { VRace r = new VRace(); r.t = kk + ":" + i; r.save(); } return "ok"; }
				catch (Throwable e) { return e.toString(); } finally { sc.leave(); }
			}));
		}
		for (java.util.concurrent.Future<String> f : fs) System.out.println("RACE " + f.get(60, java.util.concurrent.TimeUnit.SECONDS));
		ex.shutdown();
		System.out.println("RACE count " + ActiveRecord.count(Sql.all(VRace.class)) + " classes " + one(db, "SELECT count(*) FROM _Class WHERE className LIKE '%VRace'"));
	}
}
