package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The has side of a one-to-many link. The associates live in the database, found by the foreign
 * key their table holds; newAssociates keeps the ones pushed while the parent had no id (and the
 * ones built for it), until save() writes their keys.
 */
abstract class HasManyData extends Association.Data {
	List<ActiveRecordBase> newAssociates = new ArrayList<ActiveRecordBase>();

	private void checkPaired() throws ActiveRecordException {
		if (info.type != 2) {
			throw new ActiveRecordException(ActiveRecordException.UNPAIRED_ASSOCIATION_ERR,
					"Missing paired association for " + getRelationship() + " in " + getParent().getClass());
		}
	}

	private int indexOfNew(ActiveRecordBase associate) {
		for (int i = 0; i < newAssociates.size(); i++) {
			if (newAssociates.get(i) == associate) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes the parent the associate's owner. With an unsaved parent the change waits in
	 * newAssociates; otherwise the associate's key is written now (a new associate is saved).
	 */
	void push(ActiveRecordBase associate, BelongsToData belongsToData) throws ActiveRecordException {
		checkPaired();
		if (belongsToData == null) {
			belongsToData = getBelongsToData(associate);
		}
		ActiveRecordBase parent = getParent();
		if (parent.isNewRecord()) {
			belongsToData.newAssociate = parent;
			belongsToData.newAssociateId = 0;
			addNewAssociate(associate);
		} else {
			int i = indexOfNew(associate);
			if (i >= 0) {
				newAssociates.remove(i);
			}
			// Pushing a saved associate onto its own parent again changes nothing.
			if (!associate.isNewRecord() && belongsToData.newAssociateId == parent.getId()
					&& belongsToData.getCurrentAssociateId() == parent.getId()) {
				return;
			}
			belongsToData.setSaved(parent, this);
		}
	}

	/**
	 * Takes the associate away from the parent: a pending push is undone; a saved link loses its
	 * key (NULL), and with the dependent-if-orphan option the associate is destroyed.
	 */
	void remove(ActiveRecordBase associate, BelongsToData belongsToData) throws ActiveRecordException {
		checkPaired();
		if (belongsToData == null) {
			belongsToData = getBelongsToData(associate);
		}
		ActiveRecordBase parent = getParent();
		int i = indexOfNew(associate);
		if (i >= 0) {
			newAssociates.remove(i);
			belongsToData.newAssociate = belongsToData.currentAssociate;
			belongsToData.newAssociateId = belongsToData.getCurrentAssociateId();
			return;
		}
		if (parent.isNewRecord() || associate.isNewRecord()) {
			return;
		}
		long ownerId = belongsToData.getCurrentAssociateId();
		if (ownerId != 0 && ownerId != parent.getId()) {
			// Not this parent's associate
			return;
		}
		belongsToData.setSaved(null, this);
		if (info.left.relationship.isDependentDestroy() && !belongsToData.noSave) {
			associate.destroy();
		}
	}

	void addNewAssociate(ActiveRecordBase associate) {
		if (indexOfNew(associate) < 0) {
			newAssociates.add(associate);
		}
	}

	void clear() throws ActiveRecordException {
		for (ActiveRecordBase associate : getAll()) {
			remove(associate, null);
		}
		newAssociates.clear();
	}

	/**
	 * Builds a new associate of the parent, saved only when it or the parent is saved.
	 */
	ActiveRecordBase build(Class<ActiveRecordBase> activeRecordClass) throws ActiveRecordException {
		checkPaired();
		ActiveRecordBase associate = ActiveRecord.newInstance(activeRecordClass);
		associate.setDatabase(getParent().getDatabase());
		BelongsToData belongsToData = getBelongsToData(associate);
		ActiveRecordBase parent = getParent();
		belongsToData.newAssociate = parent;
		belongsToData.newAssociateId = parent.isNewRecord() ? 0 : parent.getId();
		addNewAssociate(associate);
		return associate;
	}

	/**
	 * Writes the keys of the associates pushed while the parent was unsaved (saving the new ones).
	 */
	void save(Session session) throws ActiveRecordException {
		ActiveRecordBase parent = getParent();
		if (newAssociates.isEmpty() || parent.isNewRecord()) {
			return;
		}
		List<ActiveRecordBase> pending = new ArrayList<ActiveRecordBase>(newAssociates);
		newAssociates.clear();
		for (ActiveRecordBase associate : pending) {
			BelongsToData belongsToData = getBelongsToData(associate);
			// Pushed elsewhere since (an associate built on the belongs side holds the parent as current)
			if (belongsToData.getCachedAssociated() != parent) {
				continue;
			}
			belongsToData.setCurrentAssociate(parent);
			belongsToData.save(session);
		}
	}

	/** Associates in the database, found by their foreign key. */
	SqlFind<ActiveRecordBase> sqlAll() throws ActiveRecordException {
		return sqlAll(childRef(getRelationship().childClass));
	}

	<V extends ActiveRecordBase> SqlFind<V> sqlAll(ClassRef<V> classRef) throws ActiveRecordException {
		checkPaired();
		return Sql.all(classRef).where(info.getForeignKeyName() + " = ?", getParent().getId());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ClassRef<ActiveRecordBase> childRef(Class<? extends ActiveRecordBase> type) {
		return (ClassRef) ActiveClassRef.create(getParent().getDatabase(), type);
	}

	/** The saved associates, then the unsaved ones waiting for a save. */
	List<ActiveRecordBase> getAll() throws ActiveRecordException {
		checkPaired();
		List<ActiveRecordBase> list = new ArrayList<ActiveRecordBase>();
		if (!getParent().isNewRecord()) {
			list.addAll(ActiveRecord.find(sqlAll()));
		}
		for (ActiveRecordBase associate : newAssociates) {
			if (associate.isNewRecord() || !containsId(list, associate.getId())) {
				list.add(associate);
			}
		}
		return list;
	}

	private static boolean containsId(List<ActiveRecordBase> list, long id) {
		for (ActiveRecordBase record : list) {
			if (record.getId() == id) {
				return true;
			}
		}
		return false;
	}

	int getCount() throws ActiveRecordException {
		checkPaired();
		if (getParent().isNewRecord() || !newAssociates.isEmpty()) {
			return getAll().size();
		}
		return ActiveRecord.count(sqlAll());
	}

	ActiveRecordBase get(int index) throws ActiveRecordException {
		return Util.getFirst(getAllIncremental(index, 1));
	}

	List<ActiveRecordBase> getAllIncremental(int offset, int limit) throws ActiveRecordException {
		checkPaired();
		if (getParent().isNewRecord() || !newAssociates.isEmpty()) {
			List<ActiveRecordBase> all = getAll();
			int from = Math.min(offset, all.size());
			int to = limit > 0 ? Math.min(from + limit, all.size()) : all.size();
			return new ArrayList<ActiveRecordBase>(all.subList(from, to));
		}
		return ActiveRecord.find(sqlAll().limit(offset, limit));
	}
}
