/*
 * Right-side many-to-many data whose paired data is the associate's has-many data.
 */
package com.belraria.oasis.activerecord;

abstract class BelongsToAndHasManyData extends ManyToManyData {
	ManyToManyData getPairedData(ActiveRecordBase associate) throws ActiveRecordException {
		return getHasManyData(associate);
	}

	boolean isLeftSide() {
		return false;
	}
}
