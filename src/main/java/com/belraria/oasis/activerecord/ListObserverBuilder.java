/*
 * Holds a list query's SqlFind, the buffer its JSON is appended into, and two generations of row
 * caches: the live ids and JSON from the last list sent, and the "new" ones filled by the latest
 * query. ListObserver compares the two to send only added rows, then copies the new references
 * over the live ones.
 */
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the query, the output buffer and the id/JSON caches of a list query.
 */
public class ListObserverBuilder {

  	SqlFind<? extends ActiveRow> sqlFind;
  	StringBuilder buffer;

  	/**
  	 * At each index the id and the JSON string belong to the same row; a null JSON entry marks a
  	 * changed row, which stops old rows from being reused.
  	 */
  	List<Long> idCache = null;
  	List<String> jsonCache = null;
  	List<Long> newIdCache = null;
	List<String> newJsonCache = null;
  	/**
  	 * The arrays are used when returning strings, the lists otherwise.
  	 */
  	long[] idArray = null;
  	String[] jsonArray = null;
  	long[] newIdArray = null;
  	String[] newJsonArray = null;

	/**
	 * Taken from the "limit" parameter, with -1 meaning none; half of it bounds how many added
	 * rows are searched for.
	 */
	int limit = 0;

  	public ListObserverBuilder() {

	  	buffer = new StringBuilder(1024);
  	}

  	public ListObserverBuilder(SqlFind<?> sqlFind, StringBuilder sb) {

	  	this.sqlFind = sqlFind;
	  	buffer = sb;

	  	initCaches();
  	}

	//======================================================================================================================		
  	public ListObserverBuilder(SqlFind<?> sqlFind) {

	  	this.sqlFind = sqlFind;
	  	buffer = new StringBuilder(4096);

	  	initCaches();
  	}

	//======================================================================================================================		
  	void initCaches() {

	  	idCache = new ArrayList<Long>();
	  	jsonCache = new ArrayList<String>();
	  	newIdCache = new ArrayList<Long>();
	  	newJsonCache = new ArrayList<String>();

	  	// Null arrays count as empty, so the first comparison finds no old rows and sends the
	  	// whole list.
	  	idArray = null;
	  	jsonArray = null;
	  	newIdArray = null;
	  	newJsonArray = null;
  	}

  	public SqlFind<? extends ActiveRow> getSqlFind() {
  	
	  	return sqlFind;
  	}

  	//======================================================================================================================		
  	public void setSqlFind(SqlFind sqlFind) {
  	
	  	this.sqlFind = sqlFind;
  	}

  	//======================================================================================================================		
  	public StringBuilder getBuffer() {
  	
	  	return buffer;
  	}

  	//======================================================================================================================		
  	public void setBuffer(StringBuilder buffer) {
  	
	  	this.buffer = buffer;
  	}

  	//======================================================================================================================		
  	public void resetBuffer() {

	  	// A new builder is made rather than the old one cleared, so a buffer already handed out
	  	// keeps its contents.
	  	buffer = new StringBuilder(4096);
  	}

  	//======================================================================================================================		
  	public void reset() {

	  	resetBuffer();
	  	initCaches();
  	}
}
