/*
 * Holds the link logic for one side of a many-to-many pair. Links between saved records are
 * inserted into or deleted from the join table inside a DatabaseTransaction, and the session is
 * released afterwards. Each such change records two events, one from each side. A link involving
 * an unsaved record is kept by identity in both sides' newAssociates, and a later save() on a
 * saved parent saves any new associates and inserts the missing join rows. Reads merge the
 * join-table query with the pending associates.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * One side of a many-to-many link through the join table of the pair: has_id holds the has side's
 * id, belongs_id the belongs side's. Links made while either record had no id wait in
 * newAssociates (on both sides) until save() writes them.
 */
abstract class ManyToManyData extends Association.Data {
	/**
	 * Entries are compared with ==, not equals, so addNewAssociate keeps at most one entry per
	 * object.
	 */
	List<ActiveRecordBase> newAssociates = new ArrayList<ActiveRecordBase>();

	/** The data of the associate's side of the pair. */
	abstract ManyToManyData getPairedData(ActiveRecordBase associate) throws ActiveRecordException;

	abstract boolean isLeftSide();

	/** The has side's data on the associate (its left field). */
	ManyToManyData getHasManyData(ActiveRecordBase associate) throws ActiveRecordException {
		return getData(associate, info.getLeftField(associate));
	}

	/** The belongs side's data on the associate (its right field). */
	ManyToManyData getBelongsToManyData(ActiveRecordBase associate) throws ActiveRecordException {
		return getData(associate, info.getRightField(associate));
	}

	/**
	 * Handles either facade type. Any other To would fail the cast with a ClassCastException.
	 */
	private static ManyToManyData getData(ActiveRecordBase associate, Field field) throws ActiveRecordException {
		Association.To<ActiveRecordBase> to = Association.getBase(associate, field);
		if (to instanceof ManyToManyBase) {
			return ((ManyToManyBase<?>) to).getData();
		}
		return ((ManyToMany<?>) to).getData();
	}

	/** This side as the older association type, which the JoinTable helpers take. */
	@SuppressWarnings("rawtypes")
	ManyToMany<?> getManyToMany() {
		// The JoinTable helpers take the older type, so a ManyToManyBase hands over its wrapper.
		Association.To<ActiveRecordBase> to = getTo();
		if (to instanceof ManyToMany) {
			return (ManyToMany<?>) to;
		}
		return ((ManyToManyBase) to).getAssociation();
	}

	/**
	 * push, remove, build and the read methods call this first, so an unpaired association fails
	 * with UNPAIRED_ASSOCIATION_ERR before any list or table is touched.
	 */
	private void checkPaired() throws ActiveRecordException {
		if (info.type != 3) {
			throw new ActiveRecordException(ActiveRecordException.UNPAIRED_ASSOCIATION_ERR,
					"Missing paired association for " + getRelationship() + " in " + getParent().getClass());
		}
	}

	private static int indexOf(List<ActiveRecordBase> list, ActiveRecordBase record) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == record) {
				return i;
			}
		}
		return -1;
	}

	void addNewAssociate(ActiveRecordBase associate) {
		if (indexOf(newAssociates, associate) < 0) {
			newAssociates.add(associate);
		}
	}

	private void addEvents(Session session, Event.Type type, ActiveRecordBase associate, ManyToManyData pairedData) {
		ActiveRecordBase parent = getParent();
		// The first event is seen from the parent, with this relationship. The second mirrors it
		// from the associate, with the paired relationship, so that the change is recorded for
		// both classes.
		session.getTransaction().addEvent(new Event(parent.getDatabase(), type, parent.getClass(), parent.getId(), getRelationship(), associate.getClass(), associate.getId()));
		session.getTransaction().addEvent(new Event(associate.getDatabase(), type, associate.getClass(), associate.getId(), pairedData.getRelationship(), parent.getClass(), parent.getId()));
	}

	/**
	 * Links the associate to the parent; with unique, only when they are not linked yet. A link
	 * involving an unsaved record waits until save().
	 */
	void push(ActiveRecordBase associate, boolean unique) throws ActiveRecordException {
		checkPaired();
		ManyToManyData pairedData = getPairedData(associate);
		ActiveRecordBase parent = getParent();
		// With an unsaved record there is no id for the join row. The entry is kept on both sides,
		// so whichever side's save later runs with its own record saved writes the row and drops
		// the mirrored entry.
		if (parent.isNewRecord() || associate.isNewRecord()) {
			addNewAssociate(associate);
			pairedData.addNewAssociate(parent);
			return;
		}
		Session session = getSession(associate);
		try {
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try {
				ManyToMany<?> manyToMany = getManyToMany();
				// With unique false the exists query is skipped and the row is inserted directly.
				if (!unique || !JoinTable.exists(session, manyToMany, associate)) {
					manyToMany.getJoinTable().insert(session, manyToMany, associate);
					addEvents(session, Event.Type.ASSOCIATED, associate, pairedData);
				}
				DatabaseTransaction.commit(transaction);
			} finally {
				// end runs in a finally block, so a failing insert still ends the transaction. The
				// session is released last in every case.
				DatabaseTransaction.end(transaction);
			}
		} finally {
			Session.release(session);
		}
	}

	/** Unlinks the associate from the parent, a waiting link or all the saved ones. */
	void remove(ActiveRecordBase associate) throws ActiveRecordException {
		checkPaired();
		ManyToManyData pairedData = getPairedData(associate);
		ActiveRecordBase parent = getParent();
		int i = indexOf(newAssociates, associate);
		// A pending link is undone in both lists without touching the table and without recording
		// events.
		if (i >= 0) {
			newAssociates.remove(i);
			int j = indexOf(pairedData.newAssociates, parent);
			if (j >= 0) {
				pairedData.newAssociates.remove(j);
			}
			return;
		}
		// An unsaved record with no pending entry has nothing stored to undo.
		if (parent.isNewRecord() || associate.isNewRecord()) {
			return;
		}
		Session session = getSession(associate);
		try {
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try {
				ManyToMany<?> manyToMany = getManyToMany();
				// The row is deleted and the UNASSOCIATED events are recorded only when a link
				// exists, so removing an unlinked associate records nothing.
				if (JoinTable.exists(session, manyToMany, associate)) {
					JoinTable.delete(session, manyToMany, associate);
					addEvents(session, Event.Type.UNASSOCIATED, associate, pairedData);
				}
				DatabaseTransaction.commit(transaction);
			} finally {
				DatabaseTransaction.end(transaction);
			}
		} finally {
			Session.release(session);
		}
	}

	void clear() throws ActiveRecordException {
		// getAll includes pending associates, which remove drops from the lists. Each saved
		// associate gets its own transaction.
		for (ActiveRecordBase associate : getAll()) {
			remove(associate);
		}
	}

	/** Writes the links made while the parent or an associate was unsaved. */
	void save(Session session) throws ActiveRecordException {
		ActiveRecordBase parent = getParent();
		// While the parent is unsaved its entries wait here. The paired side's save may still
		// write them.
		if (newAssociates.isEmpty() || parent.isNewRecord()) {
			return;
		}
		// The loop runs over a copy and the list is cleared first, so an entry added to
		// newAssociates during the loop stays for a later save.
		List<ActiveRecordBase> pending = new ArrayList<ActiveRecordBase>(newAssociates);
		newAssociates.clear();
		ManyToMany<?> manyToMany = getManyToMany();
		for (ActiveRecordBase associate : pending) {
			if (associate.isNewRecord()) {
				// A new associate is saved first, so it has an id for the join row.
				associate.save(session);
			}
			ManyToManyData pairedData = getPairedData(associate);
			int j = indexOf(pairedData.newAssociates, parent);
			if (j >= 0) {
				pairedData.newAssociates.remove(j);
			}
			// The exists check avoids a second row when the paired side already wrote this link.
			// Unlike push, no events are recorded here.
			if (!JoinTable.exists(session, manyToMany, associate)) {
				manyToMany.getJoinTable().insert(session, manyToMany, associate);
			}
		}
	}

	SqlFind<ActiveRecordBase> sqlAll() throws ActiveRecordException {
		return sqlAll(childRef(getRelationship().childClass));
	}

	/** The associates linked in the join table. */
	<V extends ActiveRecordBase> SqlFind<V> sqlAll(ClassRef<V> classRef) throws ActiveRecordException {
		checkPaired();
		ManyToMany<?> manyToMany = getManyToMany();
		StringBuilder sb = new StringBuilder(128);
		// The condition is id IN (SELECT associate column FROM join table WHERE parent condition),
		// with the parent's id passed to where as its argument.
		sb.append("id IN (SELECT ").append(JoinTable.getAssociateColumnName(manyToMany));
		sb.append(" FROM ").append(manyToMany.getJoinTable().getName());
		sb.append(" WHERE ").append(JoinTable.getParentWhere(manyToMany)).append(')');
		return Sql.all(classRef).where(sb.toString(), getParent().getId());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ClassRef<ActiveRecordBase> childRef(Class<? extends ActiveRecordBase> type) {
		return (ClassRef) ActiveClassRef.create(getParent().getDatabase(), type);
	}

	List<ActiveRecordBase> getAll() throws ActiveRecordException {
		checkPaired();
		List<ActiveRecordBase> list = new ArrayList<ActiveRecordBase>();
		if (!getParent().isNewRecord()) {
			list.addAll(ActiveRecord.find(sqlAll()));
		}
		// Pending associates come after the database results, without a check for duplicates.
		list.addAll(newAssociates);
		return list;
	}

	int getCount() throws ActiveRecordException {
		checkPaired();
		if (getParent().isNewRecord()) {
			return newAssociates.size();
		}
		// For example, 3 linked rows plus 2 pending associates give a count of 5.
		return ActiveRecord.count(sqlAll()) + newAssociates.size();
	}

	ActiveRecordBase get(int index) throws ActiveRecordException {
		return Util.getFirst(getAllIncremental(index, 1));
	}

	List<ActiveRecordBase> getAllIncremental(int offset, int limit) throws ActiveRecordException {
		checkPaired();
		// With pending associates, paging runs in memory over getAll. For example, with 3 saved
		// and 2 pending, offset 4 and limit 1 give from 4 and to 5, which is the last pending
		// associate. Offset 7 clamps from to 5 and gives an empty list. A limit of 0 or less reads
		// to the end.
		if (getParent().isNewRecord() || !newAssociates.isEmpty()) {
			List<ActiveRecordBase> all = getAll();
			int from = Math.min(offset, all.size());
			int to = limit > 0 ? Math.min(from + limit, all.size()) : all.size();
			return new ArrayList<ActiveRecordBase>(all.subList(from, to));
		}
		return ActiveRecord.find(sqlAll().limit(offset, limit));
	}

	ActiveRecordBase build(Class<ActiveRecordBase> activeRecordClass) throws ActiveRecordException {
		checkPaired();
		ActiveRecordBase associate = ActiveRecord.newInstance(activeRecordClass);
		associate.setDatabase(getParent().getDatabase());
		// The new associate is unsaved, so push only records it as pending on both sides, and
		// nothing is written until a save.
		push(associate, false);
		return associate;
	}
}
