package com.belraria.oasis.activerecord;

///
/// Interface to mark an ActiveRelationship as using the Any find methods.
///
interface Any<T extends ActiveRow> extends SqlFindBase {
    /**
     * Returns the Class object for the row type T.
     */
    public abstract Class<T> getType();
}
