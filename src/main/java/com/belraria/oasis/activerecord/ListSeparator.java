/*
 * Callback that adds a separator between a previous and a next row.
 */
package com.belraria.oasis.activerecord;

public interface ListSeparator {

	public void addSeparator(ActiveRow prevObject, ActiveRow nextObject, boolean addTopSeparator);
}
