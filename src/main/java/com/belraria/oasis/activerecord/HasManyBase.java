/*
 * Gives a has-many association a typed public face over the HasManyData logic. Each change takes
 * the current thread's batch, if there is one, and queues a BatchOperation on it; with no batch it
 * applies the change at once through the data. Reads go straight to the data and cast the records
 * to T. The data and the older HasMany wrapper are each made on first use and then kept.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * The has side of a one-to-many association behind the Association.Many interface, built by its
 * relationship. Like HasOneBase, its changes go to the thread batch or straight to the data, never
 * to Transaction.cache.
 */
abstract class HasManyBase<T extends ActiveRecordBase> extends Association.AbstractToMany<T> implements Association.Left {
	/**
	 * Set only by getData, on first need. clearInMemoryAssociates reads this field directly, so it
	 * does nothing until the data exists.
	 */
	HasManyBase<T>.Data data;

	@Deprecated
	HasMany<T> hasMany = null;

	HasManyBase(Relationship<T> relationship) {
		super(relationship);
	}

	/**
	 * Ties the shared HasManyData logic back to this association, so the data can reach its own
	 * facade through getTo.
	 */
	class Data extends HasManyData {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Association.To<ActiveRecordBase> getTo() {
			return (Association.To) HasManyBase.this;
		}
	}

	/**
	 * Synchronized so that two threads cannot each make a Data and keep different pending lists.
	 * info is resolved from the relationship for the current parent before the data is first
	 * returned.
	 */
	synchronized HasManyData getData() {
		if (data == null) {
			data = new Data();
			data.info = relationship.getInfo(getParent());
		}
		return data;
	}

	@Deprecated
	AssociationInfo getAssociationInfo() {
		return getAssociation().getInfo();
	}

	/**
	 * Wraps this in the older HasMany on first use.
	 */
	@Deprecated
	synchronized HasMany<T> getAssociation() {
		if (hasMany == null) {
			hasMany = new HasMany<T>(this);
		}
		return hasMany;
	}

	public void push(T associate) throws ActiveRecordException {
		ThreadBatch b = ThreadBatch.getCache();
		// A null batch means the change is not queued and is applied now.
		push(b != null ? b.myBatch : null, associate);
	}

	public void push(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Push<T>(this, associate));
		} else {
			// Passing null lets HasManyData look up the associate's belongs-side data itself.
			getData().push(associate, null);
		}
	}

	public void remove(T associate) throws ActiveRecordException {
		ThreadBatch b = ThreadBatch.getCache();
		remove(b != null ? b.myBatch : null, associate);
	}

	public void remove(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Remove<T>(this, associate));
		} else {
			getData().remove(associate, null);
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
			getData().clear();
		}
	}

	public int getCount() throws ActiveRecordException {
		return getData().getCount();
	}

	@SuppressWarnings("unchecked")
	public T get(int index) throws ActiveRecordException {
		// HasManyData answers this by fetching one record with getAllIncremental(index, 1).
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
	 * Drops only the pending associates. Their belongs-side data keeps whatever owner was set on
	 * it.
	 */
	public void clearInMemoryAssociates() {
		if (data != null) {
			data.newAssociates.clear();
		}
	}

	public <V extends T> SqlFind<V> sqlAll(ClassRef<V> classRef) throws ActiveRecordException {
		return getData().sqlAll(classRef);
	}
}
