/*
 * The deprecated has side of a one-to-many association. Reads such as getCount, get and getAll go
 * straight to an AssociationData made on first use; writes first try the Transaction cache, then
 * join the thread's batch as a BatchOperation when ThreadBatch has one, and otherwise run at once
 * on that data.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * The has side of a one-to-many association: the associates' table holds the parent's id in the
 * foreign key column of their BelongsTo field.
 */
@Deprecated
public class HasMany<T extends ActiveRecordBase> extends HasAssociation<T> implements Association.Many<T> {
	/**
	 * Null until getData first runs; clearInMemoryAssociates leaves it null.
	 */
	HasMany<T>.AssociationData data;

	public HasMany(ActiveRecordBase parent, Class<? extends T> cl) {
		super(parent, cl);
	}

	public HasMany(ActiveRecordBase parent, Class<? extends T> cl, int dependent) {
		super(parent, cl, null, dependent);
	}

	public HasMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName) {
		super(parent, cl, fieldName);
	}

	public HasMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName, int dependent) {
		super(parent, cl, fieldName, dependent);
	}

	// From Relationship
	HasMany(Association.Many<T> to) {
		super(to);
	}

	class AssociationData extends HasManyData {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Association.To<ActiveRecordBase> getTo() {
			return (Association.To) HasMany.this;
		}
	}

	synchronized HasManyData getData() {
		// Created once under the lock; later calls return the same object.
		if (data == null) {
			data = new AssociationData();
			data.info = getRelationship().getInfo(getParent());
		}
		return data;
	}

	/**
	 * Unsaved pairs are applied directly; otherwise an active Transaction may queue the push.
	 */
	public void push(T associate) throws ActiveRecordException {
		// When parent and associate are both unsaved the Transaction cache is skipped; otherwise
		// the push goes on here only if Transaction.cache returned false, that is, it did not take
		// it.
		if ((getParent().isNewRecord() && associate.isNewRecord()) || !Transaction.cache(associate, this)) {
			ThreadBatch b = ThreadBatch.getCache();
			push(b != null ? b.myBatch : null, associate);
		}
	}

	public void push(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			// Queued: the push happens when the batch runs, not now.
			batch.add(new BatchOperation.Push<T>(this, associate));
		} else {
			getData().push(associate, null);
		}
	}

	public void remove(T associate) throws ActiveRecordException {
		// Same rule as push, with cacheDelete deciding whether the removal is kept by the
		// transaction.
		if ((getParent().isNewRecord() && associate.isNewRecord()) || !Transaction.cacheDelete(associate, this)) {
			ThreadBatch b = ThreadBatch.getCache();
			remove(b != null ? b.myBatch : null, associate);
		}
	}

	public void remove(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Remove<T>(this, associate));
		} else {
			getData().remove(associate, null);
		}
	}

	@Override
	public void remove() throws ActiveRecordException {
		// Taking every associate away is the same as clearing the association.
		clear();
	}

	public void clear() throws ActiveRecordException {
		// Unlike push and remove, clear never passes through the Transaction cache.
		ThreadBatch b = ThreadBatch.getCache();
		clear(b != null ? b.myBatch : null);
	}

	public void clear(Batch batch) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Clear<T>(this));
		} else {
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

	/**
	 * Builds a new associate of the parent; it is stored when it or the parent is saved.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
		return (V) getData().build((Class) activeRecordClass);
	}

	public void clearInMemoryAssociates() {
		// Only the associates built in memory are dropped; when no data exists yet there is
		// nothing to clear, and none is made.
		if (data != null) {
			data.newAssociates.clear();
		}
	}

	@Override
	public SqlFind<T> sqlAll() throws ActiveRecordException {
		// Queries with the association's own child class ref.
		return sqlAll(getChildClassRef());
	}

	public <V extends T> SqlFind<V> sqlAll(ClassRef<V> classRef) throws ActiveRecordException {
		return getData().sqlAll(classRef);
	}
}
