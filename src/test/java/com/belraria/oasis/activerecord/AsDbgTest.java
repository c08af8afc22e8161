package com.belraria.oasis.activerecord;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;
class AsDbgTest {
	@TempDir Path tempDir;
	static void hook(Database db, ActiveRecordBase r) throws Exception {
		Session s = db.getSession();
		try {
			DatabaseTransaction t = DatabaseTransaction.beginTransaction(s);
			try { RelationshipBase.saveAssociations(s, r); DatabaseTransaction.commit(t); } finally { DatabaseTransaction.end(t); }
		} finally { Session.release(s); }
	}
	@Test
	void dbg() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Scope scope = Scope.use(db);
		try {
			AssociationTest.AsAuthor author = new AssociationTest.AsAuthor("new");
			AssociationTest.AsBook old = new AssociationTest.AsBook("old"); old.save();
			author.books.push(old);
			author.books.push(new AssociationTest.AsBook("fresh"));
			author.save(); hook(db, author);
			AssociationTest.AsAuthor found = ActiveRecord.findById(AssociationTest.AsAuthor.class, author.getId());
			assertEquals(2, found.books.getCount());
			assertEquals("new", ActiveRecord.findById(AssociationTest.AsBook.class, old.getId()).author.get().name);

			AssociationTest.AsTag tag = new AssociationTest.AsTag("t");
			AssociationTest.AsPost post = new AssociationTest.AsPost("p"); post.save();
			tag.posts.push(post);
			tag.save(); hook(db, tag);
			assertEquals(1, ActiveRecord.findById(AssociationTest.AsPost.class, post.getId()).tags.getCount());

			AssociationTest.AsPerson ann = new AssociationTest.AsPerson("ann");
			AssociationTest.AsPassport pp = new AssociationTest.AsPassport("P");
			ann.passport.set(pp);
			ann.save(); hook(db, ann);
			assertEquals("ann", ActiveRecord.findById(AssociationTest.AsPassport.class, pp.getId()).holder.get().name);
			System.out.println("DBG all ok");
		} finally { scope.leave(); }
	}
}
