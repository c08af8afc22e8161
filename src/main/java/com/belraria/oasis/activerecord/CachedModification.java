/*
 * Deferred record changes that run later against a session: saves, deletes and association changes
 * each implement execute, and Save and Delete also expose before and after callbacks. Callers must
 * run callBeforeCallbacks, then execute, then callAfterCallbacks. Save records whether the record
 * is new before the save changes that state.
 */
package com.belraria.oasis.activerecord;

abstract class CachedModification {
	ActiveRecordBase record;

	static interface Callbacks {
		void callBeforeCallbacks() throws ActiveRecordException;

		void callAfterCallbacks() throws ActiveRecordException;
	};
	
	static class Save extends CachedModification implements Callbacks {
		boolean isNewRecord;
		String[] fields;

		Save(ActiveRecordBase record) {
			super(record);
		}

		Save(ActiveRecordBase record, String... fields) {
			super(record);
			this.fields = fields;
		}

		public void callBeforeCallbacks() throws ActiveRecordException {
			record.beforeSave();
			// Captured before the save so callAfterCallbacks chooses from the state before
			// execute; e.g. a record inserted by execute still gets afterCreate.
			isNewRecord = record.isNewRecord();
			if (isNewRecord) {
				record.beforeCreate();
			}
			else {
				record.beforeUpdate((String[]) null);
			}
		}

		void execute(Session session) throws ActiveRecordException {
			session.save(record, fields);
		}

		public void callAfterCallbacks() throws ActiveRecordException {
			if (isNewRecord) {
				record.afterCreate();
			}
			else {
				record.afterUpdate((String[]) null);
			}
			record.afterSave();
		}
	}

	static class Delete extends CachedModification implements Callbacks {
		Delete(ActiveRecordBase record) {
			super(record);
		}

		public void callBeforeCallbacks() throws ActiveRecordException {
			record.beforeDelete();
		}

		void execute(Session session) throws ActiveRecordException {
			session.delete(record);
		}

		public void callAfterCallbacks() throws ActiveRecordException {
			record.afterDelete();
		}
	}
	
	/**
	 * Replays a change on an association, with record as the associate. unique selects pushUnique
	 * for many-to-many, and delete turns the change into a removal.
	 */
	static class CachedAssociation extends CachedModification {
		private Association<? extends ActiveRecordBase> association;
		private boolean unique = false;
		private boolean delete  = false;
		
		public CachedAssociation(ActiveRecordBase record, Association<? extends ActiveRecordBase> association) {
			super(record);
			this.association = association;
		}
		
		public CachedAssociation(ActiveRecordBase record, Association<? extends ActiveRecordBase> association, boolean unique) {
			this(record,association);
			this.unique = unique;
		}
		
		public CachedAssociation(ActiveRecordBase record, Association<? extends ActiveRecordBase> association, boolean unique, boolean delete) {
			this(record,association,unique);
			this.delete = delete;
		}
		
		public Association<? extends ActiveRecordBase> getAssociation() {
			return this.association;
		}
		
		public boolean isUnique() {
			return this.unique;
		}
		
		public boolean isDelete() {
			return this.delete;
		}

		void execute(Session session) throws ActiveRecordException {
			Association association = getAssociation();
			// Removal is handled only for many-to-many and has-many associations; for any other
			// type, a delete does nothing.
			if(isDelete()) {
				if(association instanceof ManyToMany) {
					ManyToMany mm = (ManyToMany) association;
					mm.remove(record);
				} else if(association instanceof HasMany) {
					HasMany hm = (HasMany) association;
					hm.remove(record);
				}
			} else {
				// ManyToMany is tested first, so a BelongsToAndHasMany, which extends it, takes
				// this branch. unique is ignored for the other types.
				if(association instanceof ManyToMany) {
					ManyToMany mm = (ManyToMany) association;
					if(isUnique()) {
						mm.pushUnique(record);
					} else {
						mm.push(record);
					}
				} else if(association instanceof HasMany) {
					HasMany hm = (HasMany) association;
					hm.push(record);
				} else if(association instanceof HasOne) {
					HasOne ho = (HasOne) association;
					ho.set(record);
				} else if(association instanceof BelongsTo) {
					BelongsTo bt = (BelongsTo) association;
					bt.set(record);
				}
			}
		}
	}

	CachedModification(ActiveRecordBase record) {
		this.record = record;
	}

	abstract void execute(Session session) throws ActiveRecordException;
}
