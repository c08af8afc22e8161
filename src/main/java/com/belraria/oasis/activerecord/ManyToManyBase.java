/*
 * A many-to-many association built from a Relationship. Its push, remove and clear queue a
 * BatchOperation on the current thread's batch when one exists, and otherwise call ManyToManyData
 * at once. Reads go to the data and cast the records to T. Subclasses supply the data and the
 * older ManyToMany wrapper, which ManyToManyData needs for its JoinTable calls.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * A many-to-many association behind the Association.Many interface, built by its relationship.
 * Its changes go to the thread batch or straight to the data.
 */
abstract class ManyToManyBase<T extends ActiveRecordBase> extends Association.AbstractToMany<T> implements Association._ManyToMany<T> {
	/**
	 * Read directly by clearInMemoryAssociates, which does nothing while it is null.
	 */
	ManyToManyData data;

	ManyToManyBase(Relationship<T> relationship) {
		super(relationship);
	}

	/** This association wrapped in the older type of its side, made once. */
	abstract ManyToMany<T> getAssociation();

	abstract ManyToManyData getData();

	@Deprecated
	AssociationInfo getAssociationInfo() {
		return getAssociation().getInfo();
	}

	public void push(T associate) throws ActiveRecordException {
		ThreadBatch b = ThreadBatch.getCache();
		push(b != null ? b.myBatch : null, associate);
	}

	public void push(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Push<T>(this, associate));
		} else {
			// false means a join row is inserted without first checking for an existing one.
			getData().push(associate, false);
		}
	}

	/**
	 * Links the associate unless it is linked already.
	 */
	public void pushUnique(T associate) throws ActiveRecordException {
		// Skips the batch and applies the change at once with unique set, so an existing join row
		// is checked for before inserting.
		getData().push(associate, true);
	}

	public void remove(T associate) throws ActiveRecordException {
		ThreadBatch b = ThreadBatch.getCache();
		remove(b != null ? b.myBatch : null, associate);
	}

	public void remove(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Remove<T>(this, associate));
		} else {
			getData().remove(associate);
		}
	}

	public void clear() throws ActiveRecordException {
		ThreadBatch b = ThreadBatch.getCache();
		clear(b != null ? b.myBatch : null);
	}

	public void clear(Batch batch) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Clear<T>(this));
		} else {
			// The data removes every associate returned by getAll, one at a time.
			getData().clear();
		}
	}

	public int getCount() throws ActiveRecordException {
		return getData().getCount();
	}

	@SuppressWarnings("unchecked")
	public T get(int index) throws ActiveRecordException {
		return (T) getData().get(index);
	}

	@SuppressWarnings("unchecked")
	public List<T> getAll() throws ActiveRecordException {
		return (List<T>) getData().getAll();
	}

	@SuppressWarnings("unchecked")
	public List<T> getAllIncremental(int offset, int limit) throws ActiveRecordException {
		return (List<T>) getData().getAllIncremental(offset, limit);
	}

	public void clearInMemoryAssociates() {
		// Clears only this side's list. Entries for this parent in the associates' own lists stay.
		if (data != null) {
			data.newAssociates.clear();
		}
	}

	public <V extends T> SqlFind<V> sqlAll(ClassRef<V> classRef) throws ActiveRecordException {
		return getData().sqlAll(classRef);
	}
}
