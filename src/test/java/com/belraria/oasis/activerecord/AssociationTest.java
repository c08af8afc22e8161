/*
 * Exercises the active-record associations against a database file in a per-test temporary
 * directory. It covers one-to-one, one-to-many and many-to-many pairs set, pushed, removed and
 * cleared from either side, changes queued in a transaction, dependent versus nullifying destroys,
 * association events delivered to an observer, errors for unpaired sides, and relationship-built
 * implementations. Each test runs its body through inDatabase, which opens the database and makes
 * it the current scope, so the static ActiveRecord calls inside the lambda find it. The nested
 * record classes pair up by target class, or by a shared name such as "rack".
 */
package com.belraria.oasis.activerecord;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;

class AssociationTest {
	/**
	 * JUnit gives each test a fresh directory, so every test starts with a new t.db.
	 */
	@TempDir
	Path tempDir;

	public static class AsPerson extends ActiveRecordBase {
		String name;
		/**
		 * The has side of a one-to-one with AsPassport; the paired BelongsTo in AsPassport carries
		 * the key, as the test checks through holder.getId().
		 */
		HasOne<AsPassport> passport = new HasOne<AsPassport>(this, AsPassport.class);
		public AsPerson() {}
		AsPerson(String name) { this.name = name; }
	}

	public static class AsPassport extends ActiveRecordBase {
		String number;
		BelongsTo<AsPerson> holder = new BelongsTo<AsPerson>(this, AsPerson.class);
		public AsPassport() {}
		AsPassport(String number) { this.number = number; }
	}

	public static class AsAuthor extends ActiveRecordBase {
		String name;
		HasMany<AsBook> books = new HasMany<AsBook>(this, AsBook.class);
		public AsAuthor() {}
		AsAuthor(String name) { this.name = name; }
	}

	public static class AsBook extends ActiveRecordBase {
		String title;
		BelongsTo<AsAuthor> author = new BelongsTo<AsAuthor>(this, AsAuthor.class);
		public AsBook() {}
		AsBook(String title) { this.title = title; }
	}

	/** Dependent one-to-many, named: the key column is named after the name. */
	public static class AsShelf extends ActiveRecordBase {
		String label;
		/**
		 * Pairs with the BelongsTo in AsSlot that carries the same name "rack"; DEPENDENT makes
		 * destroying a shelf delete its slots.
		 */
		HasMany<AsSlot> slots = new HasMany<AsSlot>(this, AsSlot.class, "rack", Association.DEPENDENT);
		public AsShelf() {}
	}

	public static class AsSlot extends ActiveRecordBase {
		int number;
		BelongsTo<AsShelf> shelf = new BelongsTo<AsShelf>(this, AsShelf.class, "rack");
		public AsSlot() {}
		AsSlot(int number) { this.number = number; }
	}

	public static class AsTag extends ActiveRecordBase {
		String label;
		HasAndBelongsToMany<AsPost> posts = new HasAndBelongsToMany<AsPost>(this, AsPost.class);
		public AsTag() {}
		AsTag(String label) { this.label = label; }
	}

	public static class AsCase extends ActiveRecordBase {
		String name;
		/**
		 * Left unassigned here; newerImplementationsReadTheSameRows relies on construction filling
		 * it in, paired with AsCaseItem.box.
		 */
		Association.Many<AsCaseItem> items;
		public AsCase() {}
	}

	public static class AsCaseItem extends ActiveRecordBase {
		String title;
		Association.One<AsCase> box;
		public AsCaseItem() {}
		AsCaseItem(String title) { this.title = title; }
	}

	public static class AsPost extends ActiveRecordBase {
		String title;
		/**
		 * The belongs side of the many-to-many with AsTag.posts; links are join rows that either
		 * side can add or remove.
		 */
		BelongsToAndHasMany<AsTag> tags = new BelongsToAndHasMany<AsTag>(this, AsTag.class);
		public AsPost() {}
		AsPost(String title) { this.title = title; }
	}

	/** Dependent many-to-many, from the has side. */
	public static class AsCrew extends ActiveRecordBase {
		HasAndBelongsToMany<AsDiver> divers = new HasAndBelongsToMany<AsDiver>(this, AsDiver.class, Association.DEPENDENT);
		public AsCrew() {}
	}

	public static class AsDiver extends ActiveRecordBase {
		BelongsToAndHasMany<AsCrew> crews = new BelongsToAndHasMany<AsCrew>(this, AsCrew.class);
		public AsDiver() {}
	}

	/** An interface field with no other side. */
	public static class AsLost extends ActiveRecordBase {
		Association.Many<AsBook> books;
		public AsLost() {}
	}

	/** Its other side (a HasMany named "stray" in AsAuthor) is missing. */
	public static class AsStray extends ActiveRecordBase {
		String name;
		BelongsTo<AsAuthor> author = new BelongsTo<AsAuthor>(this, AsAuthor.class, "stray");
		public AsStray() {}
	}

	/** A has side whose other side (a BelongsTo named "loner" in AsBook) is missing. */
	public static class AsLoner extends ActiveRecordBase {
		HasMany<AsBook> books = new HasMany<AsBook>(this, AsBook.class, "loner");
		public AsLoner() {}
	}

	/**
	 * Test bodies as lambdas that may throw any exception, so checked database errors need no
	 * handling inside them.
	 */
	interface Work {
		void run(Database db) throws Exception;
	}

	/**
	 * The scope is left in finally, so it ends even when an assertion in the work throws.
	 */
	private void inDatabase(Work work) throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Scope scope = Scope.use(db);
		try {
			work.run(db);
		} finally {
			scope.leave();
		}
	}

	/**
	 * Saves and returns the same record, so a record can be built and saved inline and has an id
	 * for later getId calls.
	 */
	private static <T extends ActiveRecordBase> T saved(T record) throws ActiveRecordException {
		record.save();
		return record;
	}

	private static List<String> titles(List<AsBook> books) {
		List<String> titles = new ArrayList<String>();
		for (AsBook book : books) titles.add(book.title);
		return titles;
	}

	@Test
	void oneToOneSetGetAndReplace() throws Exception {
		inDatabase(db -> {
			AsPerson ann = saved(new AsPerson("ann"));
			AsPassport first = saved(new AsPassport("P1"));
			// Setting from the has side writes ann's id into the passport's key, so holder reports
			// ann without a reload.
			ann.passport.set(first);
			assertEquals(ann.getId(), first.holder.getId());
			assertTrue(first.holder.is(ann));

			// Reloading both records checks that the link is stored in the database, not only held
			// in memory.
			AsPerson found = ActiveRecord.findById(AsPerson.class, ann.getId());
			assertEquals("P1", ((AsPassport) found.passport.find()).number);
			AsPassport reloaded = ActiveRecord.findById(AsPassport.class, first.getId());
			assertEquals("ann", reloaded.holder.get().name);

			// A new associate replaces the old one, whose key becomes NULL
			AsPassport second = saved(new AsPassport("P2"));
			found.passport.set(second);
			assertEquals("P2", ActiveRecord.findById(AsPerson.class, ann.getId()).passport.find().number);
			assertNull(ActiveRecord.findById(AsPassport.class, first.getId()).holder.get());

			AsPerson bob = saved(new AsPerson("bob"));
			// build gives a new passport already tied to bob; saving it stores the link.
			AsPassport built = bob.passport.build();
			built.number = "P3";
			built.save();
			assertEquals("P3", ActiveRecord.findById(AsPerson.class, bob.getId()).passport.find().number);

			// A new associate set on the belongs side is saved with it
			AsPassport loose = new AsPassport("P4");
			AsPerson cy = new AsPerson("cy");
			// cy is unsaved here; the lookup after loose.save() uses cy.getId(), which proves cy
			// was saved too.
			loose.holder.set(cy);
			loose.save();
			assertEquals("P4", ActiveRecord.findById(AsPerson.class, cy.getId()).passport.find().number);
		});
	}

	@Test
	void oneToManyPushRemoveClearAndPaging() throws Exception {
		inDatabase(db -> {
			AsAuthor author = saved(new AsAuthor("ann"));
			AsBook a = saved(new AsBook("a"));
			AsBook b = saved(new AsBook("b"));
			AsBook c = new AsBook("c");
			author.books.push(a);
			author.books.push(b);
			author.books.push(c); // a new associate is saved with its key
			assertFalse(c.isNewRecord());

			AsAuthor found = ActiveRecord.findById(AsAuthor.class, author.getId());
			assertEquals(Arrays.asList("a", "b", "c"), titles(found.books.getAll()));
			assertEquals(3, found.books.getCount());
			assertEquals("b", found.books.get(1).title);
			// Read from index 1 onward; with three books the bound of 5 is never reached, so b and
			// c come back.
			assertEquals(Arrays.asList("b", "c"), titles(found.books.getAllIncremental(1, 5)));
			assertEquals("ann", ActiveRecord.findById(AsBook.class, b.getId()).author.get().name);
			// Sql.join finds the AsBook–AsAuthor relationship itself; J2 is the alias of the
			// second joined class, so this counts the three books whose author is ann.
			assertEquals(3, ActiveRecord.count(Sql.join(Sql.all(AsBook.class), Sql.all(AsAuthor.class)).where("J2.name = ?", "ann")));

			// A separately loaded copy of b is passed, and it is still removed.
			found.books.remove(ActiveRecord.findById(AsBook.class, b.getId()));
			assertEquals(Arrays.asList("a", "c"), titles(found.books.getAll()));
			assertNull(ActiveRecord.findById(AsBook.class, b.getId()).author.get());

			AsBook built = found.books.build();
			built.title = "d";
			assertEquals(3, found.books.getCount(), "a built associate counts before it is saved");
			built.save();
			assertEquals(Arrays.asList("a", "c", "d"), titles(ActiveRecord.findById(AsAuthor.class, author.getId()).books.getAll()));

			found.books.clear();
			assertEquals(0, found.books.getCount());
			assertEquals(4, ActiveRecord.findAll(AsBook.class).size(), "clearing keeps the books");
		});
	}

	@Test
	void oneToManyOnUnsavedParentIsWrittenWhenSaved() throws Exception {
		inDatabase(db -> {
			AsAuthor author = new AsAuthor("new");
			AsBook old = saved(new AsBook("old"));
			author.books.push(old);
			author.books.push(new AsBook("fresh"));
			// Both books count before the author has an id; the links are written when
			// author.save() runs.
			assertEquals(2, author.books.getCount());
			author.save();
			AsAuthor found = ActiveRecord.findById(AsAuthor.class, author.getId());
			assertEquals(Arrays.asList("old", "fresh"), titles(found.books.getAll()));

			// An owner built on the belongs side is saved with the book and holds it
			AsBook book = saved(new AsBook("b"));
			// maker has no id until book.save(); the lookup reads maker.getId() afterwards to show
			// it was saved.
			AsAuthor maker = book.author.build();
			book.save();
			assertEquals(Arrays.asList("b"), titles(ActiveRecord.findById(AsAuthor.class, maker.getId()).books.getAll()));
		});
	}

	@Test
	void belongsToSetMovesBetweenParents() throws Exception {
		inDatabase(db -> {
			AsAuthor ann = saved(new AsAuthor("ann"));
			AsAuthor bob = saved(new AsAuthor("bob"));
			AsBook book = saved(new AsBook("x"));
			book.author.set(ann);
			assertEquals(1, ann.books.getCount());
			// A new owner takes the book from ann's books; setting null then clears the key,
			// leaving bob with none.
			book.author.set(bob);
			assertEquals(0, ann.books.getCount());
			assertEquals(Arrays.asList("x"), titles(bob.books.getAll()));
			book.author.set(null);
			assertEquals(0, bob.books.getCount());
		});
	}

	@Test
	void manyToManyFromBothSidesWithPushUnique() throws Exception {
		inDatabase(db -> {
			AsTag red = saved(new AsTag("red"));
			AsTag blue = saved(new AsTag("blue"));
			AsPost p1 = saved(new AsPost("p1"));
			AsPost p2 = saved(new AsPost("p2"));
			red.posts.push(p1);
			// pushUnique of an existing link adds nothing: red ends with p1 and p2 (two), p2 with
			// red and blue (two).
			red.posts.pushUnique(p1);
			p2.tags.push(red); // from the belongs side
			p2.tags.pushUnique(blue);
			p2.tags.pushUnique(blue);

			assertEquals(2, red.posts.getCount());
			assertEquals(2, ActiveRecord.findById(AsPost.class, p2.getId()).tags.getCount());
			assertEquals("p2", ActiveRecord.findById(AsTag.class, blue.getId()).posts.get(0).title);
			// A join finds the relationship and goes through the join table, from either side
			assertEquals(2, ActiveRecord.count(Sql.join(Sql.all(AsTag.class), Sql.all(AsPost.class)).where("J1.label = ?", "red")));
			assertEquals(1, ActiveRecord.count(Sql.join(Sql.all(AsPost.class), Sql.all(AsTag.class)).where("J1.title = ?", "p1")));

			// Removing from the post side deletes the red–p1 join row, leaving red with p2;
			// clearing red then leaves p2 with blue alone.
			p1.tags.remove(red);
			assertEquals(Arrays.asList("p2"), Arrays.asList(red.posts.get(0).title));
			assertEquals(1, red.posts.getCount());
			red.posts.clear();
			assertEquals(1, p2.tags.getCount());
		});
	}

	@Test
	void changesInsideATransactionApplyAtCommit() throws Exception {
		inDatabase(db -> {
			AsAuthor author = saved(new AsAuthor("ann"));
			AsBook book = saved(new AsBook("b"));
			AsTag tag = saved(new AsTag("t"));
			AsPost post = saved(new AsPost("p"));
			Transaction.begin(db);
			try {
				author.books.push(book);
				tag.posts.pushUnique(post);
				// Both pushUnique calls are queued; after the commit post has one tag, so the
				// duplicate is still dropped when the queue is applied.
				tag.posts.pushUnique(post);
				assertEquals(0, author.books.getCount(), "queued until the commit");
				Transaction.commit();
			} finally {
				Transaction.end();
			}
			assertEquals(1, author.books.getCount());
			assertEquals(1, post.tags.getCount());
		});
	}

	@Test
	void manyToManyOnUnsavedRecordsIsLinkedWhenSaved() throws Exception {
		inDatabase(db -> {
			AsTag tag = new AsTag("t");
			AsPost post = saved(new AsPost("p"));
			tag.posts.push(post);
			// The push on the unsaved tag is readable from the post at once; tag.save() then gives
			// the tag an id and the stored link.
			assertEquals(1, post.tags.getCount());
			tag.save();
			assertEquals(1, ActiveRecord.findById(AsPost.class, post.getId()).tags.getCount());
			assertEquals("p", ActiveRecord.findById(AsTag.class, tag.getId()).posts.get(0).title);
		});
	}

	@Test
	void dependentDeleteVersusNullifiedKeysAndJoinRows() throws Exception {
		inDatabase(db -> {
			AsShelf shelf = saved(new AsShelf());
			shelf.slots.push(saved(new AsSlot(1)));
			shelf.slots.push(saved(new AsSlot(2)));
			AsAuthor author = saved(new AsAuthor("ann"));
			AsBook book = saved(new AsBook("kept"));
			author.books.push(book);
			AsTag tag = saved(new AsTag("t"));
			AsPost post = saved(new AsPost("p"));
			tag.posts.push(post);

			shelf.destroy();
			assertEquals(0, ActiveRecord.findAll(AsSlot.class).size(), "dependent associates deleted");

			// AsAuthor.books is not dependent, so the book survives the author's destroy; its
			// cleared key reads back as 0.
			author.destroy();
			AsBook left = ActiveRecord.findById(AsBook.class, book.getId());
			assertNotNull(left);
			assertEquals(0, left.author.getId(), "key set to NULL");

			// The post survives because AsTag.posts is not dependent; only its link to the tag
			// goes.
			tag.destroy();
			assertNotNull(ActiveRecord.findById(AsPost.class, post.getId()));
			assertEquals(0, post.tags.getCount(), "join rows of the tag deleted");

			// DEPENDENT on the has side of a many-to-many: destroying the crew deletes the linked
			// divers, not only the join rows.
			AsCrew crew = saved(new AsCrew());
			crew.divers.push(saved(new AsDiver()));
			crew.destroy();
			assertEquals(0, ActiveRecord.findAll(AsDiver.class).size(), "dependent linked records deleted");
		});
	}

	@Test
	void associationsRecordEventsAtCommit() throws Exception {
		inDatabase(db -> {
			AsAuthor author = saved(new AsAuthor("ann"));
			AsBook book = saved(new AsBook("b"));
			AsTag tag = saved(new AsTag("t"));
			AsPost post = saved(new AsPost("p"));
			// Events reach the test as messages taken from thread; one message object observes
			// both classes.
			MessageThread thread = new MessageThread();
			LunaARService service = new LunaARService(thread);
			DatabaseNotificationMessage msg = new DatabaseNotificationMessage();
			ActiveRecord.addClassObserver(AsBook.class, service, msg);
			ActiveRecord.addClassObserver(AsPost.class, service, msg);

			author.books.push(book);
			author.books.remove(book);
			tag.posts.push(post);
			List<Event.Type> types = new ArrayList<Event.Type>();
			List<Event> events = new ArrayList<Event>();
			// Waits longer for the first message (2000) than for later ones (100), stops at the
			// first null, and keeps only association events in arrival order.
			for (SimpleMessage<?> m = thread.takeMessage(2000); m != null; m = thread.takeMessage(100)) {
				for (Event e : ((DatabaseNotification) m.getPayload()).takeEvents()) {
					if (e.getType() == Event.Type.ASSOCIATED || e.getType() == Event.Type.UNASSOCIATED) {
						types.add(e.getType());
						events.add(e);
					}
				}
			}
			// Push, remove, push give this order; events carry the pushed record's id and the
			// parent as associate (author, then tag).
			assertEquals(Arrays.asList(Event.Type.ASSOCIATED, Event.Type.UNASSOCIATED, Event.Type.ASSOCIATED), types);
			assertEquals(book.getId(), events.get(0).id);
			assertEquals(author.getId(), events.get(0).getAssociateId());
			assertEquals(tag.getId(), events.get(2).getAssociateId());
		});
	}

	@Test
	void errorsForMissingSideOrRelationship() throws Exception {
		inDatabase(db -> {
			AsAuthor author = saved(new AsAuthor("ann"));
			AsStray stray = saved(new AsStray());
			// Each of the three unpaired classes fails at its first write with the same error
			// code.
			ActiveRecordException e = assertThrows(ActiveRecordException.class, () -> stray.author.set(author));
			assertEquals(ActiveRecordException.UNPAIRED_ASSOCIATION_ERR, e.getErrorCode());
			AsLoner loner = saved(new AsLoner());
			AsBook book = saved(new AsBook("b"));
			e = assertThrows(ActiveRecordException.class, () -> loner.books.push(book));
			assertEquals(ActiveRecordException.UNPAIRED_ASSOCIATION_ERR, e.getErrorCode());
			AsLost lost = saved(new AsLost());
			e = assertThrows(ActiveRecordException.class, () -> lost.books.push(book));
			assertEquals(ActiveRecordException.UNPAIRED_ASSOCIATION_ERR, e.getErrorCode());

			// No relationship links an author to a tag, so they cannot be joined
			saved(new AsTag("t"));
			assertThrows(ActiveRecordException.class, () -> ActiveRecord.count(Sql.join(Sql.all(AsAuthor.class), Sql.all(AsTag.class))));
		});
	}

	/**
	 * Builds the first relationship ClassInfo lists for arClass on record, giving the
	 * relationship-built implementation instead of the field; the cast goes through a wildcard
	 * because the element type is unchecked.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends ActiveRecordBase> Association.Many<T> built(Class<?> arClass, ActiveRecordBase record) {
		RelationshipBase relationship = ClassInfo.getClassInfo((Class<? extends ActiveRecordBase>) arClass).getRelationships().get(0);
		return (Association.Many<T>) (Association.Many<?>) relationship.build(record);
	}

	@Test
	void newerImplementationsReadTheSameRows() throws Exception {
		inDatabase(db -> {
			AsAuthor author = saved(new AsAuthor("ann"));
			author.books.push(saved(new AsBook("a")));
			Association.Many<AsBook> books = built(AsAuthor.class, author);
			// The built HasManyBase and author.books use the same rows: a push through one is
			// counted by the other.
			assertTrue(books instanceof HasManyBase);
			assertEquals(Arrays.asList("a"), titles(books.getAll()));
			books.push(saved(new AsBook("b")));
			assertEquals(2, author.books.getCount());
			// getAssociation recovers the association behind the built list, whose parent is the
			// author it was built for.
			assertSame(author, Association.getAssociation(books).getParent());

			AsTag tag = saved(new AsTag("t"));
			AsPost post = saved(new AsPost("p"));
			tag.posts.push(post);
			Association.Many<AsTag> tags = built(AsPost.class, post);
			assertTrue(tags instanceof BelongsToAndHasManyBase);
			assertEquals("t", tags.get(0).label);

			// fields declared by the interfaces get the newer implementations on construction
			AsCase box = saved(new AsCase());
			AsCaseItem item = saved(new AsCaseItem("v"));
			box.items.push(item);
			AsCaseItem loaded = ActiveRecord.findById(AsCaseItem.class, item.getId());
			assertEquals(box.getId(), loaded.box.get().getId());
			assertEquals("v", ActiveRecord.findById(AsCase.class, box.getId()).items.get(0).title);
		});
	}
}
