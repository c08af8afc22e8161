/*
 * A deprecated to-one association handle on the has side of a relationship: a parent record holds
 * one associate through it. Reads and writes go through an AssociationData that is created under
 * the instance lock on first use and bound to the relationship info for the parent. A write is
 * either taken over by Transaction.cache, queued into the thread's current batch, or applied to
 * the data at once. is and getId are rejected because they belong to the belongs-to side.
 */
package com.belraria.oasis.activerecord;

@Deprecated
public class HasOne<T extends ActiveRecordBase> extends HasAssociation<T> implements Association.One<T> {

    /**
     * Created by getData on first use; while it is null, clearInMemoryAssociate has nothing to
     * reset.
     */
    HasOne<T>.AssociationData data;

    public HasOne(ActiveRecordBase parent, Class<? extends T> cl) {
        super(parent, cl);
    }

    public HasOne(ActiveRecordBase parent, Class<? extends T> cl, int dependent) {
        super(parent, cl, null, dependent);
    }

    public HasOne(ActiveRecordBase parent, Class<? extends T> cl, String fieldName) {
        super(parent, cl, fieldName);
    }

    public HasOne(ActiveRecordBase parent, Class<? extends T> cl, String fieldName, int dependent) {
        super(parent, cl, fieldName, dependent);
    }

    /**
     * Wraps an existing Association.One, as HasOneBase.getAssociation does.
     */
    HasOne(Association.One<T> associationBase) {
        super(associationBase);
    }

    /**
     * Ties the shared HasOneData logic to this handle through getTo.
     */
    class AssociationData extends HasOneData {
        @SuppressWarnings("unchecked")
        @Override
        Association.To<ActiveRecordBase> getTo() {
            return (Association.To)HasOne.this;
        }
    }

    synchronized HasOne<T>.AssociationData getData() {
        if (data == null) {
            data = new AssociationData();
            data.info = getRelationship().getInfo(getParent());
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T find() throws ActiveRecordException {
        ActiveRecordBase parent = getParent();
        // With an unsaved parent, find logs a warning and returns null instead of querying.
        if (parent.isNewRecord()) {
            ActiveRecordException.logAndFineStack("Don't call find on an association when the parent is not saved yet");
            return null;
        }
        return (T) getData().find();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() throws ActiveRecordException {
        return (T) getData().get();
    }

    /**
     * Transaction.cache is consulted only when the parent and the associate (or null) are not both
     * unsaved, because the condition short-circuits. The set goes to the thread batch or straight
     * to data when the pair is all new or when cache returns false.
     */
    @Override
    public void set(T associate) throws ActiveRecordException {
        // Unsaved pairs are applied directly; otherwise the transaction may cache the change instead
        if ((getParent().isNewRecord() && (associate == null || associate.isNewRecord()))
                || !Transaction.cache(associate, this)) {
            ThreadBatch b = ThreadBatch.getCache();
            if (b != null) {
                set(b.myBatch, associate);
            } else {
                set(null, associate);
            }
        }
    }

    @Override
    public void set(Batch batch, T associate) throws ActiveRecordException {
        // With a batch the change is queued as a BatchOperation.Set and data is left untouched for
        // now.
        if (batch != null) {
            batch.add(new BatchOperation.Set<T>(this, associate));
        } else {
            getData().set(associate);
        }
    }

    @Override
    public void remove() throws ActiveRecordException {
        // Removing is the same as setting null, so it follows the same transaction and batch
        // routing.
        this.set(null);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
        return (V) getData().build((Class) activeRecordClass);
    }

    @Override
    public boolean is(ActiveRecordBase has) throws ActiveRecordException {
        throw new ActiveRecordException("is only supported for belongs_to relationship");
    }

    @Override
    public long getId() throws ActiveRecordException {
        throw new ActiveRecordException("getId is only supported from the belongs side of the relationship");
    }

    /**
     * Forgets the current and pending in-memory associates; does nothing if data was never
     * created.
     */
    @Override
    public void clearInMemoryAssociate() {
        if (data != null) {
            data.currentAssociate = null;
            data.newAssociate = null;
        }
    }


}
