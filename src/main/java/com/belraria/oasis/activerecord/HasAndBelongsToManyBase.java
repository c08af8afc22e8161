/*
 * Serves as the left side of a many-to-many link, building its shared link data on first use. The
 * nested Data casts the outer object to the To interface, answers true for the left side, and
 * pairs with each associate's belongs-to-many data.
 */
package com.belraria.oasis.activerecord;

/**
 * The has side of a many-to-many association behind the Association.Many interface.
 */
abstract class HasAndBelongsToManyBase<T extends ActiveRecordBase> extends ManyToManyBase<T> implements Association.Left {
	HasAndBelongsToManyBase(Relationship<T> relationship) {
		super(relationship);
	}

	@Deprecated
	HasAndBelongsToMany<T> hasAndBelongsToMany = null;

	@Deprecated
	synchronized ManyToMany<T> getAssociation() {
		if (hasAndBelongsToMany == null) {
			hasAndBelongsToMany = new HasAndBelongsToMany<T>(this);
		}
		return hasAndBelongsToMany;
	}

	/**
	 * Synchronized so that concurrent first calls still build one Data, with its info taken from
	 * the relationship for the parent.
	 */
	synchronized ManyToManyData getData() {
		if (data == null) {
			data = new Data();
			data.info = relationship.getInfo(getParent());
		}
		return data;
	}

	class Data extends ManyToManyData {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Association.To<ActiveRecordBase> getTo() {
			return (Association.To) HasAndBelongsToManyBase.this;
		}

		ManyToManyData getPairedData(ActiveRecordBase associate) throws ActiveRecordException {
			return getBelongsToManyData(associate);
		}

		boolean isLeftSide() {
			return true;
		}
	}
}
