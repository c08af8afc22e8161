/*
 * Deprecated single-record association held by the record that stores the foreign key. It forwards
 * find, get, build and set to a lazily created AssociationData, which keeps both the current and
 * the pending associate. Changes go through the thread's batch when one is active and otherwise go
 * straight to the data. The read methods return null or 0 until that data exists.
 */
package com.belraria.oasis.activerecord;

@Deprecated
public class BelongsTo<T extends ActiveRecordBase> extends Association<T> implements Association.One<T>, Association.Right {
	BelongsTo<T>.AssociationData data;

	public BelongsTo(ActiveRecordBase parent, Class<? extends T> cl) {
		super(parent, cl);
	}

	public BelongsTo(ActiveRecordBase parent, Class<? extends T> cl, String fieldName) {
		super(parent, cl, fieldName);
	}

	// From Relationship
	BelongsTo(Association.One<T> to) {
		super(to);
	}

	class AssociationData extends BelongsToData {
		Association.To<ActiveRecordBase> getTo() {
			return (Association.To<ActiveRecordBase>) (Association.To) BelongsTo.this;
		}
		
		/**
		 * Resets the current and pending associates and both ids to 0 through the enclosing data
		 * field, with no database access.
		 */
		public void clearMemoryAssociate() {
			data.currentAssociate = null;
			data.newAssociate = null;
			data.currentAssociateId = 0;
			data.newAssociateId = 0;
		}

	}

	/**
	 * Created once under the lock, then filled with relationship info from the parent.
	 */
	synchronized BelongsTo<T>.AssociationData getData() {
		if (data == null) {
			data = new AssociationData();
			data.info = getRelationship().getInfo(getParent());
		}
		return data;
	}

	public T find() throws ActiveRecordException {
		ActiveRecordBase parent = getParent();
		if (parent.isNewRecord()) {
			ActiveRecordException.logAndFineStack("Don't call find on an association when the parent is not saved yet");
			return null;
		}
		// No data means nothing was ever set or loaded, so null is returned without creating it.
		if (data == null) {
			return null;
		}
		return (T) getData().find();
	}

	public T get() throws ActiveRecordException {
		if (data == null) {
			return null;
		}
		return (T) getData().get();
	}

	/**
	 * Allows you to build an associate, but the object will not be
	 * saved until you either save the associate, this object or call save on this association.
	 */
	public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
		return (V) getData().build((Class) activeRecordClass);
	}

	public void set(T associate) throws ActiveRecordException {
	    // For a new parent with a null or unsaved associate, short-circuit evaluation skips
	    // Transaction.cache and the change applies at once. Otherwise the change applies only when
	    // Transaction.cache returns false.
	    if ((getParent().isNewRecord() && (associate == null || associate.isNewRecord()))
	            || !Transaction.cache(associate, this)) {
			final ThreadBatch b = ThreadBatch.getCache();
			if (b != null) {
				set(b.myBatch, associate);
			}
			else {
				set(null, associate);
			}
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

	public void remove() throws ActiveRecordException {
		set(null);
	}

	void setAssociationId(long associateId) {
		getData().setCurrentAssociateId(associateId);
	}

	long getAssociateId() {
		if (data == null) {
			return 0;
		}
		// This is the pending id, which differs from the saved one while a change waits to be
		// saved.
		return data.newAssociateId;
	}

	public long getId() {
		return getAssociateId();
	}

	/**
	 * Determines if a record is associated to this relationship.
	 */
	public boolean is(ActiveRecordBase has) {
		// Unsaved records never match; otherwise ids are compared, e.g. pending id 42 and
		// has.getId() 42 give true.
		if (parent.isNewRecord() || has.isNewRecord()) {
			return false;
		}
		else {
			return getAssociateId() == has.getId();
		}
	}
	
	public void clearInMemoryAssociate() {
		this.getData().clearMemoryAssociate();
	}
}
