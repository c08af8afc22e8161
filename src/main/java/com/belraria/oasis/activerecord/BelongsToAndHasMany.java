/*
 * Deprecated many-to-many association seen from its right side: the related class is reported as
 * left and the parent's class as right. Its state lives in a lazily created data object whose
 * getTo returns this association.
 */
package com.belraria.oasis.activerecord;

@Deprecated
public class BelongsToAndHasMany<T extends ActiveRecordBase> extends ManyToMany<T> implements Association.Right {
	public BelongsToAndHasMany(ActiveRecordBase parent, Class<? extends T> cl) {
		super(parent, cl);
	}

	public BelongsToAndHasMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName, int dependent) {
		super(parent, cl, fieldName, dependent);
	}
	
	public BelongsToAndHasMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName) {
		super(parent, cl, fieldName);
	}

	public BelongsToAndHasMany(ActiveRecordBase parent, Class<? extends T> cl, int dependent) {
		super(parent, cl, null, dependent);
	}
	// From Relationship
	BelongsToAndHasMany(Association.Many<T> to) {
		super(to);
	}
	@Override
	Class<? extends ActiveRecordBase> getLeft() {
		return associationInfo.relationshipClass;
	}
	@Override
	Class<? extends ActiveRecordBase> getRight() {
		return parent.getClass();
	}

	class AssociationData extends BelongsToAndHasManyData {
		Association.To<ActiveRecordBase> getTo() {
			return (Association.To<ActiveRecordBase>) (Association.To) BelongsToAndHasMany.this;
		}
	}
	
	/**
	 * Created once under the lock and filled with relationship info from the parent before it is
	 * returned.
	 */
	@Override
	synchronized ManyToManyData getData() {
		if (data == null) {
			data = new AssociationData();
			data.info = getRelationship().getInfo(getParent());
		}
		return data;
	}
}
