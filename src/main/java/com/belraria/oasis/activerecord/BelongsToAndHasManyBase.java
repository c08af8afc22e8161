/*
 * Right-side many-to-many association built from a Relationship. It keeps its pairing state in a
 * lazily created Data object, and getAssociation wraps this object once in a deprecated
 * BelongsToAndHasMany.
 */
package com.belraria.oasis.activerecord;

abstract class BelongsToAndHasManyBase<T extends ActiveRecordBase> extends ManyToManyBase<T> implements Association.Right {
	BelongsToAndHasManyBase(Relationship<T> relationship) {
		super(relationship);
	}

	@Deprecated
	BelongsToAndHasMany<T> belongsToAndHasMany = null;

	@Deprecated
	synchronized ManyToMany<T> getAssociation() {
		if (belongsToAndHasMany == null) {
			belongsToAndHasMany = new BelongsToAndHasMany<T>(this);
		}
		return belongsToAndHasMany;
	}

	synchronized ManyToManyData getData() {
		if (data == null) {
			data = new Data();
			data.info = relationship.getInfo(getParent());
		}
		return data;
	}

	class Data extends BelongsToAndHasManyData {
		Association.To<ActiveRecordBase> getTo() {
			return (Association.To<ActiveRecordBase>) (Association.To) BelongsToAndHasManyBase.this;
		}
	}
}
