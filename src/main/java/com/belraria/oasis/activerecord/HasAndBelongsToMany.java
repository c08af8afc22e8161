/*
 * The deprecated has side of a many-to-many association: its left class is the parent's class and
 * its right class is the related class from the association info. Its data is an AssociationData
 * made on first use, which answers as the left side and pairs with the associate's belongs-to-many
 * data.
 */
package com.belraria.oasis.activerecord;

/**
 * The has side of a many-to-many association: its parent's id goes in has_id of the join table.
 * The other class declares the matching BelongsToAndHasMany.
 */
@Deprecated
public class HasAndBelongsToMany<T extends ActiveRecordBase> extends ManyToMany<T> implements Association.Left {
	public HasAndBelongsToMany(ActiveRecordBase parent, Class<? extends T> cl) {
		super(parent, cl);
	}

	public HasAndBelongsToMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName, int dependent) {
		super(parent, cl, fieldName, dependent);
	}

	public HasAndBelongsToMany(ActiveRecordBase parent, Class<? extends T> cl, String fieldName) {
		super(parent, cl, fieldName);
	}

	public HasAndBelongsToMany(ActiveRecordBase parent, Class<? extends T> cl, int dependent) {
		super(parent, cl, null, dependent);
	}

	// From Relationship
	HasAndBelongsToMany(Association.Many<T> to) {
		super(to);
	}

	@Override
	Class<? extends ActiveRecordBase> getLeft() {
		return parent.getClass();
	}

	@Override
	Class<? extends ActiveRecordBase> getRight() {
		return associationInfo.relationshipClass;
	}

	class AssociationData extends ManyToManyData {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Association.To<ActiveRecordBase> getTo() {
			// Casts the outer object, raw, so the data reports this association as its To.
			return (Association.To) HasAndBelongsToMany.this;
		}

		ManyToManyData getPairedData(ActiveRecordBase associate) throws ActiveRecordException {
			return getBelongsToManyData(associate);
		}

		boolean isLeftSide() {
			return true;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	synchronized ManyToManyData getData() {
		// Made once under the lock, so every caller shares one data object; its info is resolved
		// for this parent.
		if (data == null) {
			data = new AssociationData();
			data.info = getRelationship().getInfo(getParent());
		}
		return data;
	}
}
