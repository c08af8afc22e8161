package com.belraria.oasis.activerecord;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
class AsDbgTest {
	@TempDir Path tempDir;
	@Test
	void dbg() throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Scope scope = Scope.use(db);
		try {
			AssociationTest.AsPerson ann = new AssociationTest.AsPerson("ann"); ann.save();
			AssociationTest.AsPassport p = new AssociationTest.AsPassport("P1"); p.save();
			ann.passport.set(p);
			Session s = db.getSession();
			ReadQuery q = new ReadQuery();
			java.sql.ResultSet rs = q.execute(s, "SELECT * FROM " + ClassInfo.getClassInfo(AssociationTest.AsPassport.class).getTableName());
			while (q.next()) { for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) System.out.println("DBG " + rs.getMetaData().getColumnName(i) + "=" + rs.getObject(i)); }
			q.close(); Session.release(s);
			AssociationTest.AsPassport r = ActiveRecord.findById(AssociationTest.AsPassport.class, p.getId());
			System.out.println("DBG data=" + r.holder.data + " cur=" + (r.holder.data == null ? -1 : r.holder.data.currentAssociateId));
		} finally { scope.leave(); }
	}
}
