/*
 * Base for has-one associations built from a Relationship. A Data object, created under the
 * instance lock on first use and bound to the relationship info for the parent, carries out find,
 * get, set, build and getId. set either queues a BatchOperation.Set in the thread's batch or
 * applies the change directly, with no Transaction caching step. For deprecated callers,
 * getAssociation wraps this instance in a HasOne once, and getAssociationInfo reads its info from
 * that wrapper.
 */
package com.belraria.oasis.activerecord;

abstract class HasOneBase<T extends ActiveRecordBase> extends AssociationBase.AbstractToOne<T> implements Association.Left {

    HasOneBase(Relationship<T> relationship) {
        super(relationship);
    }

    HasOneBase<T>.Data data;

    /**
     * Synchronized so concurrent callers share one Data; the info is resolved from the
     * relationship for the current parent on the first call only.
     */
    synchronized HasOneBase<T>.Data getData() {
        if (data == null) {
            data = new Data();
            data.info = relationship.getInfo(getParent());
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

    @Override
    public long getId() throws ActiveRecordException {
        return getData().getId();
    }

    @Override
    public void set(T associate) throws ActiveRecordException {
        // Unlike HasOne.set there is no Transaction.cache check: a thread batch, if present,
        // receives the change, and otherwise it is applied now.
        ThreadBatch b = ThreadBatch.getCache();
        if (b != null) {
            set(b.myBatch, associate);
        } else {
            set(null, associate);
        }
    }

    @Override
    public void set(Batch batch, T associate) throws ActiveRecordException {
        if (batch != null) {
            batch.add(new BatchOperation.Set<T>(this, associate));
        } else {
            getData().set(associate);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <V extends T> V build(Class<V> activeRecordClass) throws ActiveRecordException {
        return (V) getData().build((Class) activeRecordClass);
    }

    class Data extends HasOneData {
        @SuppressWarnings("unchecked")
        @Override
        Association.To<ActiveRecordBase> getTo() {
            return (Association.To)HasOneBase.this;
        }
    }

    /**
     * Uses the right-side class info of the already created data when it exists; otherwise
     * resolves the info from the relationship's child class.
     */
    public ClassInfo getAssociateClassInfo() {
        ClassInfo associateClassInfo = null;
        if (data != null) {
            associateClassInfo = data.info.getRightClassInfo();
        } else {
            associateClassInfo = ClassInfo.getClassInfo(relationship.childClass);
        }
        return associateClassInfo;
    }

    @Override
    public boolean is(ActiveRecordBase has) throws ActiveRecordException {
        throw new ActiveRecordException("is only supported for belongs_to relationship");
    }

    @Override
    public void clearInMemoryAssociate() {
        // Forgets the current and pending in-memory associates; does nothing if data was never
        // created.
        if (data != null) {
            data.currentAssociate = null;
            data.newAssociate = null;
        }
    }

    @Deprecated
    HasOne<T> hasOne = null;

    @Override
    @Deprecated
    AssociationInfo getAssociationInfo() {
        return getAssociation().getInfo();
    }

    /**
     * Created once per instance under the lock and cached in hasOne.
     */
    @Deprecated
    synchronized HasOne<T> getAssociation() {
        if (hasOne == null) {
            hasOne = new HasOne<T>(this);
        }
        return hasOne;
    }
}
