/*
 * An older many-to-many association whose push, pushUnique and remove first go to
 * Transaction.cache, cacheUnique or cacheDelete. When that returns false, or when both records are
 * unsaved, push and remove use the thread batch if there is one, or else the data. pushUnique
 * never takes the batch path and calls the data directly. Subclasses supply the two side classes
 * and the ManyToManyData. Every read and build goes through that data, with casts to T.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

/**
 * A many-to-many association through the join table of the pair (HasAndBelongsToMany on the has
 * side, BelongsToAndHasMany on the other).
 */
@Deprecated
public abstract class ManyToMany<T extends ActiveRecordBase> extends Association<T> implements Association.Many<T> {
	/**
	 * Read directly by clearInMemoryAssociates, which does nothing while it is null.
	 */
	ManyToManyData data;

	ManyToMany(ActiveRecordBase parent, Class<? extends T> cl) {
		super(parent, cl);
	}

	ManyToMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName) {
		super(parent, cl, fieldName);
	}

	ManyToMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName, int dependent) {
		super(parent, cl, fieldName, dependent);
	}

	// From Relationship
	ManyToMany(Association.Many<T> to) {
		super(to);
	}

	/** The has side's class. */
	abstract Class<? extends ActiveRecordBase> getLeft();

	/** The belongs side's class. */
	abstract Class<? extends ActiveRecordBase> getRight();

	abstract ManyToManyData getData();

	JoinTable getJoinTable() throws ActiveRecordException {
		return getData().info.getJoinTable();
	}

	/** The has side puts the parent's id in has_id. */
	boolean isHasSide() {
		// This is decided by the data, not by the subclass.
		return getData().isLeftSide();
	}

	public void push(T associate) throws ActiveRecordException {
		// Because || short-circuits, Transaction.cache is not called when both records are
		// unsaved; that link goes to the batch or to newAssociates. Otherwise a true result from
		// the cache means it took the push, and nothing more is done here.
		if ((getParent().isNewRecord() && associate.isNewRecord()) || !Transaction.cache(associate, this)) {
			ThreadBatch b = ThreadBatch.getCache();
			push(b != null ? b.myBatch : null, associate);
		}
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
		// When the cache declines, the change is written at once with unique set, so the data
		// checks for an existing join row. The thread batch is never used here.
		if ((getParent().isNewRecord() && associate.isNewRecord()) || !Transaction.cacheUnique(associate, this)) {
			getData().push(associate, true);
		}
	}

	public void remove(T associate) throws ActiveRecordException {
		// The same pattern as push, with Transaction.cacheDelete deciding whether the removal is
		// taken by the cache.
		if ((getParent().isNewRecord() && associate.isNewRecord()) || !Transaction.cacheDelete(associate, this)) {
			ThreadBatch b = ThreadBatch.getCache();
			remove(b != null ? b.myBatch : null, associate);
		}
	}

	public void remove(Batch batch, T associate) throws ActiveRecordException {
		if (batch != null) {
			batch.add(new BatchOperation.Remove<T>(this, associate));
		} else {
			getData().remove(associate);
		}
	}

	/**
	 * clear has no transaction-cache step: it goes straight to the batch or the data.
	 */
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
	 * Builds a new associate linked to the parent; the link is stored once both are saved.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
		// The raw cast fits ManyToManyData.build, which takes Class<ActiveRecordBase>. That method
		// links the new record through push, so the link waits in both sides' newAssociates.
		return (V) getData().build((Class) activeRecordClass);
	}

	public void clearInMemoryAssociates() {
		if (data != null) {
			data.newAssociates.clear();
		}
	}

	@Override
	public SqlFind<T> sqlAll() throws ActiveRecordException {
		// getChildClassRef comes from Association.
		return sqlAll(getChildClassRef());
	}

	public <V extends T> SqlFind<V> sqlAll(ClassRef<V> classRef) throws ActiveRecordException {
		return getData().sqlAll(classRef);
	}
}
