/*
 * Single-record association on the foreign-key side, built from a Relationship. Its state sits in
 * a lazily created Data object, and find, get and getId return null or 0 while that object does
 * not exist. Writes go through the thread's batch when present and otherwise straight to the data.
 * getAssociation wraps this object once in a deprecated BelongsTo.
 */
package com.belraria.oasis.activerecord;

abstract class BelongsToBase<T extends ActiveRecordBase> extends AssociationBase.AbstractToOne<T> implements Association.Right {

	BelongsTo<T> association = null;

	Data data;

	synchronized Data getData() {
		if (data == null) {
			data = new Data();
			data.info = relationship.getInfo(getParent());
		}
		return data;
	}

	BelongsToBase(Relationship<T> relationship) {
		super(relationship);
	}

	AssociationInfo getAssociationInfo() {
		return getAssociation().getInfo();
	}

	synchronized BelongsTo<T> getAssociation() {
		if (association == null) {
			association = new BelongsTo<T>(this);
		}
		return association;
	}

	public T find() throws ActiveRecordException {
		ActiveRecordBase parent = getParent();
		if (parent.isNewRecord()) {
			ActiveRecordException.logAndFineStack("Don't call find on an association when the parent is not saved yet");
			return null;
		}
		if (data == null) {
			return null;
		}
		return (T) getData().find();
	}

	/**
	 * Reports the pending associate id, or 0 when no data exists yet.
	 */
	public long getId() {
		if (data == null) {
			return 0;
		}
		return data.newAssociateId;
	}

	void setCurrentAssociateId(long associateId) {
		if (data == null) {
			// Setting id 0 on absent data is a no-op, since absent data already reads as id 0. Any
			// other id creates the data first, so the next line never dereferences null.
			if (associateId == 0) {
				return;
			}
			getData();
		}
		data.setCurrentAssociateId(associateId);
	}

	public T get() throws ActiveRecordException {
		if (data == null) {
			return null;
		}
		return (T) getData().get();
	}

	public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
		return (V) getData().build((Class) activeRecordClass);
	}

	public void set(T associate) throws ActiveRecordException {
		// When a thread batch is present, the change is queued as a BatchOperation.Set instead of
		// being applied now.
		final ThreadBatch b = ThreadBatch.getCache();
		if (b != null) {
			set(b.myBatch, associate);
		}
		else {
			set(null, associate);
		}
	}

	public void set(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Set<>(this, associate));
		}
		else {
			getData().set(associate);
		}
	}

	class Data extends BelongsToData {
		Association.To<ActiveRecordBase> getTo() {
			return (Association.To<ActiveRecordBase>) (Association.To) BelongsToBase.this;
		}
	}

	/**
	 * Determines if a record is associated to this relationship. This does
	 * not make a database query.
	 */
	public boolean is(ActiveRecordBase has) throws ActiveRecordException {
		ActiveRecordBase parent = getParent();
		if (parent.isNewRecord() || has.isNewRecord()) {
			return false;
		}
		else {
			return getId() == has.getId();
		}
	}
	
	/**
	 * Without data there is nothing in memory to clear, and the data is not created just to reset
	 * it.
	 */
	public void clearInMemoryAssociate() {
		if (data == null) {
			return;
		}
		data.currentAssociate = null;
		data.newAssociate = null;
		data.currentAssociateId = 0;
		data.newAssociateId = 0;
	}
}
