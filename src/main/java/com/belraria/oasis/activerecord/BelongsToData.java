/*
 * Holds the foreign-key side of a one-to-one or one-to-many pairing. It keeps a pending associate
 * and id, which set and build change, and a current associate and id, which setSaved updates.
 * info.type picks the paired side: 1 uses the associate's HasOne data and 2 its HasMany data. set
 * and build work by calling into that paired data. setSaved stores the new associate, emits
 * unassociated and associated events in both directions, writes the foreign key through save, and
 * only then promotes pending to current, all inside one database transaction.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;

abstract class BelongsToData extends Association.Data {

	/**
	 * Pending associate and id; they can differ from the current pair until setSaved promotes
	 * them.
	 */
	ActiveRecordBase newAssociate;
	long newAssociateId;

	ActiveRecordBase currentAssociate;
	long currentAssociateId;

	RelationshipBase.Info getInfo() {
		return info;
	}

	/**
	 * When true, save on an already saved parent skips the foreign-key update.
	 */
	boolean noSave = false;

	RelationshipBase.Info info;

	HasOneData getHasOneData(ActiveRecordBase associate) throws ActiveRecordException {
		if (associate == null) {
			return null;
		}
		// The paired side is the association held in the associate's field named by info. Either a
		// HasOneBase or a HasOne can sit there, so both are handled.
		Field field = info.getLeftField(associate);
		Association.To<ActiveRecordBase> to = Association.getBase(associate, field);
		if (to instanceof HasOneBase<?>) {
			return ((HasOneBase<?>) Association.getBase(associate, field)).getData();
		}
		else {
			return ((HasOne<?>) Association.getBase(associate, field)).getData();
		}
	}

	HasManyData getHasManyData(ActiveRecordBase associate) throws ActiveRecordException {
		if (associate == null) {
			return null;
		}
		Field field = info.getLeftField(associate);
		Association.To<ActiveRecordBase> to = Association.getBase(associate, field);
		if (to instanceof HasManyBase<?>) {
			return ((HasManyBase<?>) Association.getBase(associate, field)).getData();
		}
		else {
			return ((HasMany<?>) Association.getBase(associate, field)).getData();
		}
	}

	Relationship<ActiveRecordBase> getHasRelationship(ActiveRecordBase associate) throws ActiveRecordException {
		// Type 1 pairs with a has-one and type 2 with a has-many; any other type yields null.
		if (info.type == 1) {
			return getHasOneData(associate).getRelationship();
		}
		else if (info.type == 2) {
			return getHasManyData(associate).getRelationship();
		}
		return null;
	}

	// Makes the given record both the current and the new associate
	void setCurrentAssociate(ActiveRecordBase associate) {
		currentAssociate = associate;
		newAssociate = associate;
		currentAssociateId = associate.getId();
		newAssociateId = associate.getId();
	}

	// Forgets the in-memory associates and keeps only the given id
	void setCurrentAssociateId(long associateId) {
		currentAssociate = null;
		newAssociate = null;
		currentAssociateId = associateId;
		newAssociateId = associateId;
	}

	// Loads the current associate from the database
	ActiveRecordBase find() throws ActiveRecordException {
		// Id 0 means no saved associate, so no query runs. The session is released in finally even
		// if the lookup throws.
		if (currentAssociateId == 0) {
			return null;
		}
		ClassInfo classInfo = info.getLeftClassInfo();
		Session session = getParent().getSession();
		try {
			return ActiveRecord.findById(session, classInfo.arClass, currentAssociateId);
		}
		finally {
			Session.release(session);
		}
	}

	// Will return the newAssociate if there is
	// otherwise it will return associate if we didn't associated a saved object
	ActiveRecordBase getCachedAssociated() throws ActiveRecordException {
		if (newAssociate != null) {
			return newAssociate;
		}
		// A current associate is returned only while currentAssociateId is 0, as build can leave
		// it for a saved parent. A saved current associate falls through to null, so get reloads
		// it through find.
		if (currentAssociateId == 0 && currentAssociate != null) {
			return currentAssociate;
		}
		return null;
	}

	// If the associate is in memory, it will return it. Otherwise, it will load the associate from the left
	ActiveRecordBase get() throws ActiveRecordException {
		ActiveRecordBase associate = getCachedAssociated();
		if (associate == null) {
			associate = find();
		}
		return associate;
	}

	void setSaved(ActiveRecordBase associate, Association.Data hasData) throws ActiveRecordException {
		Session session = getSession(associate);
		try {
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try {
				// The pending values are set first because save, called below, writes
				// newAssociateId as the foreign key.
				newAssociate = associate;
				newAssociateId = associate != null ? associate.getId() : 0;

				ActiveRecordBase parent = getParent();
				boolean isNew = parent.isNewRecord();
				// Create the Unassociated events for the old associate
				if (!isNew) {
					// The old associate might not be loaded, in which case its class has to be read from the database
					long oldAssociateId = getCurrentAssociateId();
					// Each change raises a pair of events, one from each record's side. For
					// example, old associate 7 yields one event on 7 naming the parent and one on
					// the parent naming 7.
					if (oldAssociateId != 0) {
						Class<? extends ActiveRecordBase> oldAssociateClass = null;
						if (currentAssociate != null) {
							oldAssociateClass = currentAssociate.getClass();
						}
						else {
							// When the old associate is not loaded, its class is looked up from
							// the class id derived from its id.
							oldAssociateClass = DatabaseClassInfo.getOrReadClassById(session, getRelationship().childClass, Util
									.getClassId(oldAssociateId));
						}
						session.getTransaction().addEvent(new Event(parent.getDatabase(), Event.Type.UNASSOCIATED, oldAssociateClass, oldAssociateId, hasData.getRelationship(), parent.getClass(), parent.getId()));
						session.getTransaction().addEvent(new Event(parent.getDatabase(), Event.Type.UNASSOCIATED, parent.getClass(), parent.getId(), getRelationship(), oldAssociateClass, oldAssociateId));
					}
				}

				save(session);

				if (!isNew && associate != null) {
					session.getTransaction().addEvent(new Event(associate.getDatabase(), Event.Type.ASSOCIATED, associate.getClass(), associate.getId(), hasData.getRelationship(), parent.getClass(), parent.getId()));
					session.getTransaction().addEvent(new Event(parent.getDatabase(), Event.Type.ASSOCIATED, parent.getClass(), parent.getId(), getRelationship(), associate.getClass(), associate.getId()));
				}

				// Pending becomes current only after the write and events succeed. An exception
				// leaves the current values untouched and skips the commit.
				currentAssociate = newAssociate;
				currentAssociateId = newAssociateId;
				DatabaseTransaction.commit(transaction);
			}
			finally {
				DatabaseTransaction.end(transaction);
			}
		}
		finally {
			Session.release(session);
		}
	}

	void set(ActiveRecordBase associate) throws ActiveRecordException {
		if (associate != null) {
			if (!associate.isNewRecord()) {
				// Setting the saved record that is already pending does nothing; e.g.
				// newAssociateId 42 and an associate with id 42 return early.
				if (associate.getId() == newAssociateId) {
					return;
				}
			}
			else {
				associate.getClassInfo();
			}

			// The change is made on the associate's paired side, which is handed this data. A
			// relationship with no pairing throws.
			if (info.type == 1) {
				HasOneData hasOneData = getHasOneData(associate);
				hasOneData.set(getParent(), this);
			}
			else if (info.type == 2) {
				HasManyData hasManyData = getHasManyData(associate);
				hasManyData.push(getParent(), this);
			}
			else {
				throw new ActiveRecordException(ActiveRecordException.UNPAIRED_ASSOCIATION_ERR, "Missing paired association for " + getRelationship() + " in " + getParent().getClass());
			}
		}
		else {
			// Clearing needs the previous associate so its paired side can drop the parent. get
			// may query the database when that associate is not in memory.
			ActiveRecordBase previousAssociate = get();
			if (previousAssociate != null) {
				if (info.type == 1) {
					HasOneData hasOneData = getHasOneData(previousAssociate);
					hasOneData.set(null, this);
				}
				else if (info.type == 2) {
					HasManyData hasManyData = getHasManyData(previousAssociate);
					hasManyData.remove(getParent(), this);
				}
				else {
					throw new ActiveRecordException(ActiveRecordException.UNPAIRED_ASSOCIATION_ERR, "Missing paired association for " + getRelationship() + " in " + getParent().getClass());
				}
			}
		}
	}

	// Allows you to build an associate, but the object will not be saved until you either save the associate, this object or call save on this association
	ActiveRecordBase build(Class<ActiveRecordBase> activeRecordClass) throws ActiveRecordException {
		ActiveRecordBase associate = ActiveRecord.newInstance(activeRecordClass);
		associate.setDatabase(getParent().getDatabase());
		associate.getClassInfo();
		
		ActiveRecordBase parent = getParent();
		ActiveRecordBase oldAssociate = newAssociate;
		if (oldAssociate == null) {
			oldAssociate = currentAssociate;
		}
		// Build does no database access, so an old associate known only by id cannot be detached
		// and is refused.
		if (oldAssociate == null && currentAssociateId != 0) {
			throw new ActiveRecordException(ActiveRecordException.NOT_SUPPORTED_ERR, "We can't build a belongs to associate if there is already a saved associate not loaded. No db access here");
		}
		
		if (info.type == 1) {
			HasOneData oldHasOneData = getHasOneData(oldAssociate);
			if (oldHasOneData != null) {
				// Only an unsaved old associate can be replaced. Its pending associate is reverted
				// to its current one.
				if (!oldAssociate.isNewRecord()) {
					throw new ActiveRecordException(ActiveRecordException.NOT_SUPPORTED_ERR, "We can't build a has one relationship if there is already a saved associate. No db access here");
				}
				oldHasOneData.newAssociate = oldHasOneData.currentAssociate;
			}
			HasOneData hasOneData = getHasOneData(associate);

			// A new parent is linked through the paired set, as in set. For a saved parent, the
			// new record instead gets the parent as its pending associate, while this side holds
			// it only as an in-memory current associate.
			if (parent.isNewRecord()) {
				hasOneData.set(parent, this);
			}
			else {
				hasOneData.newAssociate = parent;
				this.newAssociate = null;
				this.currentAssociate = associate;
			}
		}
		else if (info.type == 2) {
			HasManyData oldHasManyData = getHasManyData(oldAssociate);
			if (oldHasManyData != null) {
				if (!oldAssociate.isNewRecord()) {
					throw new ActiveRecordException(ActiveRecordException.NOT_SUPPORTED_ERR, "We can't build a has many relationship if there is already a saved associate. No db access here");
				}
				oldHasManyData.remove(parent, this);
			}
			HasManyData hasManyData = getHasManyData(associate);
			if (parent.isNewRecord()) {
				hasManyData.push(parent, this);
			}
			else {
				hasManyData.addNewAssociate(parent);
				this.newAssociate = null;
				this.currentAssociate = associate;
			}
		}
		else {
			// For an unknown type only debug is called, and the unlinked record is still returned.
			ActiveRecordException.debug();
		}
		return associate;
	}

	void save(Session session) throws ActiveRecordException {
		ActiveRecordBase parent = getParent();
		// A new parent is saved whole rather than through the targeted update by id below.
		if (parent.isNewRecord()) {
			getParent().save(session);
		}
		else if (!noSave) {
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try {
				String[] fields = { "_mod_num", info.getForeignKeyName() };
				long modNum = ModificationNumber.getNext(session);
				// A pending id of 0 is written as SQL NULL and any other id as itself, e.g. 42
				// stays 42. _mod_num gets the next modification number.
				Long associateId = (newAssociateId == 0) ? null : newAssociateId;
				Statement.UpdateAll<ActiveRecordBase> statement = Statement.Sql.update(parent.getClassInfo(), fields, "id = ?", modNum, associateId, parent.getId());
				ActiveRecord.update(session, statement);
				// The in-memory parent takes the same number so it matches the updated row.
				parent._mod_num = modNum;
				DatabaseTransaction.commit(transaction);
			}
			finally {
				DatabaseTransaction.end(transaction);
			}
		}
	}

	/**
	 * A loaded current associate's own id wins over the stored id, so an associate attached while
	 * unsaved reports its id once saved.
	 */
	public long getCurrentAssociateId() {
		if (currentAssociate != null) {
			return currentAssociate.getId();
		}
		else {
			return currentAssociateId;
		}
	}
}
