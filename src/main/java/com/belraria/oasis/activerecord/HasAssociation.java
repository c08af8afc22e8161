package com.belraria.oasis.activerecord;

/**
 * The has side of a one-to-one or one-to-many association (HasOne, HasMany): the left side, whose
 * associates hold the foreign key.
 */
public abstract class HasAssociation<T extends ActiveRecordBase> extends Association<T> {
	HasAssociation(ActiveRecordBase parent, Class<? extends T> cl) {
		super(parent, cl);
	}

	HasAssociation(ActiveRecordBase parent, Class<? extends T> cl, String fieldName) {
		super(parent, cl, fieldName);
	}

	HasAssociation(ActiveRecordBase parent, Class<? extends T> cl, String fieldName, int dependent) {
		super(parent, cl, fieldName, dependent);
	}

	HasAssociation(Association.One<T> associationBase) {
		super(associationBase);
	}

	HasAssociation(Association.Many<T> associationBase) {
		super(associationBase);
	}

	/**
	 * Takes every associate away from the parent.
	 */
	public abstract void remove() throws ActiveRecordException;
}
