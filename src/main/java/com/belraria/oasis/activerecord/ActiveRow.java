package com.belraria.oasis.activerecord;

import org.json.JSONSerializable;

/**
 * <p>ActiveRow is the interface for row objects in ActiveRecord.</p>
 * ActiveRow is divided into records and slices. Records represent
 * the complete row for an object; slices are subsets of this row.
 */
public interface ActiveRow extends JSONSerializable {

    /** Record represents a complete row from the table. */
    public interface Record {}

    /** Slice represents a subset of columns/children in a row. */
    public interface Slice extends ActiveRow {}

    /** @return database ID of the row. */
    public long getId();
}
