package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.SQLiteJSONHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ListObserver class and roughly the associated ListObserverBuilder - acts much like a list - but also installs Database 
 * Observers on itself - such that if the actual records in the list change - then events get fired - which likely causes
 * a new list JSON object corresponding to that ListObserver to get passed back to the client API.
 *
 */

public class ListObserver extends ListModel implements DatabaseObserver {
		
	/**
	 * Bit flags OR-ed into optimizations and tested with &, so several can be on at once.
	 */
	public static final int ADD_TOP = 0x1;
	public static final int ADD_BOTTOM = 0x2;
	public static final int CHANGE_LIST = 0x4;
	public static final int RELOAD_CHANGED = 0x8;
	public static final int NOTIFY_ALL_ASSOCIATE_EVENTS = 0x10;
	
	/**
	 * Zero turns every optimization off, so each refresh sends the whole list.
	 */
	protected int optimizations = 0;

	protected List<ClassRefBase> observedClasses = null;
	protected List<String> filterFields = null;
	protected List<String> ignoreFields = null;

	protected boolean hasChildObservers = false;

	protected boolean returnStrings = true;

	// the message under which the class observers are registered
	protected DatabaseNotificationMessage notificationMsg = null;
	
	/**
	 * Results of handleEvent, combined per batch in handleDBEvents.
	 */
	protected static final int NO_REFRESH = 0;
	protected static final int REFRESH_NEEDED = 1;
	protected static final int HANDLED_RESET_QUERY = 3;
	protected static final int REFRESH_NO_RESET_COUNT = 4;
	protected static final int ITEM_CHANGED = 5;
	
	//======================================================================================================================	
	public ListObserver(long sessionId, DatabaseNotificationMessage msg) {

		super(sessionId);

 		notificationMsg = msg;
	}
	
	//======================================================================================================================	
	@Override
	public <T extends ActiveRow> void useQuery(SqlFind<T> query, 
			                                   JSONObject params, 
											   LunaARService service, 
       		                                   List<String> paramsToCheckForChange) {

		// Copied before the branch because removeObservers clears hasChildObservers, and re-adding
		// depends on the state before removal.
		boolean hasObs = hasChildObservers;

		if (paramsChanged(params, paramsToCheckForChange)) {

			// Removal must come before setQuery, since it unregisters the classes stored from the
			// old query. addObservers then reads the class list of the new query.
			if (hasObs)
				this.removeObservers(service, notificationMsg);

			setQuery(query);

			if (hasObs)
				this.addObservers(service, notificationMsg);

		} // if

		// otherwise we should reset the query counter - flush the arrays
		else if (builder != null) {

			// A subscription keeps its id/JSON caches so the next diff can reuse them. Only a
			// one-shot query drops them.
			if (params.optLong("subscriberId") != 0)
				builder.resetBuffer();
			else
				builder.reset();
		}

		this.params = params;
	} // useQuery()


	//======================================================================================================================	
	public void setFilterFields(List<String> fields) {

		this.filterFields = fields;
	}

	//======================================================================================================================	
	public void setIgnoreFields(List<String> fields) {

		this.ignoreFields = fields;
	}

	//======================================================================================================================	
	private void addObservers(LunaARService service, DatabaseNotificationMessage msg) {

		if (!hasChildObservers) {

			if (builder.sqlFind != null) {

				observedClasses = ((SqlFindStatement.Full<? extends ActiveRow>) builder.sqlFind).getClassList();

				for (ClassRefBase classRefBase : observedClasses) {

					ActiveRecord.addClassObserver(classRefBase.getType(), service, msg);
				} // for
			} // if

			hasChildObservers = true;
		} // if
	}

	//======================================================================================================================	
	private void removeObservers(LunaARService service, DatabaseNotificationMessage msg) {

		if (hasChildObservers) {

			if (observedClasses != null) {

				for (ClassRefBase classRefBase : observedClasses) {

					ActiveRecord.removeClassObserver(classRefBase.getType(), service, msg);
				}
			} // if

			observedClasses = null;
			hasChildObservers = false;
		} // if {has child observers}
	} // removeObservers()

	/**
	 * This is the main workhorse of the ListObservers.
	 * @return - a valid JSON representation of the changes (which can be returned to the client) or null if no changes
	 */
	//======================================================================================================================		
  	public String doChildQuery() throws ActiveRecordException {

		// we are initializing a subscription
		if (params.optLong("subscriberId") != 0) {

			// requery is true, so a full query runs and is then diffed against the caches. The
			// last argument is read only for the CHANGE_LIST bit, which requery makes irrelevant.
			return processChanges(true, false, false, null, HANDLED_RESET_QUERY);
  		}

		// we are not yet subscribed
		returnStrings = params.optBoolean("returnStrings", true);

		String toReturn = listQueryHelperInternal(params, builder, countQuery, this.sessionId, this, returnStrings).toString();

		if (returnStrings) {

			// we got back a fresh list - so copy the "new" cache into the live cache
			builder.idArray = builder.newIdArray;
			builder.jsonArray = builder.newJsonArray;
		}
		else {
			builder.idCache = builder.newIdCache;
			builder.jsonCache = builder.newJsonCache;
		}

		return toReturn;
	}

	/**
	 * Re-runs the list query into a fresh buffer with the current parameters.
	 * @throws ActiveRecordException
	 */
	protected StringBuilder doChildQueryAsStringBuilder() throws ActiveRecordException {

		// Only the buffer is replaced; the caches stay for the diff in
		// calculateAddTopAddBottomOrUnchanged.
		builder.resetBuffer();

		return listQueryHelperInternal(params, builder, countQuery, this.sessionId, this, returnStrings);
	}	

	/**
	 * @param observerRef if null, the result is not a subscription (a static list query), otherwise its "lastSize" is used as the cached count
	 *
	 * @returns StringBuilder - the new json string is appended into this
	 * @throws ActiveRecordException
	 */
	private static StringBuilder listQueryHelperInternal(JSONObject params, ListObserverBuilder builder, SqlFind<? extends ActiveRow> countQuery, long subscriberId, ListObserver observerRef, boolean returnStrings) throws ActiveRecordException {

		SqlFind<? extends ActiveRow> findQuery = builder.getSqlFind();
		StringBuilder sb = builder.getBuffer();

		// -1 means the key is absent. builder.limit also gets -1 then, which disables the
		// addTop/addBottom checks.
		int offset = params.optInt("offset", -1);
		int limit = params.optInt("limit", -1);

		if (params != null) {

			builder.limit = limit;

			if (offset > -1) {

				if (limit > -1) {

					findQuery.limit(offset, limit);
				}
				else
					findQuery.offset(offset);
			} // if {has offset}

			else if (limit > -1) {

				findQuery.limit(limit);
			}
		} // if {has params}

		// With an observer, its cached lastSize is used. -1 (the static query, or after a reset)
		// forces a count query in the id branch.
		int count = -1; if (observerRef != null) count = observerRef.lastSize;

		// builder contains the old strings and the string ids
		if (returnStrings) {

			SQLiteJSONHelper.RecordCache cache = new SQLiteJSONHelper.RecordCache(builder.idArray, builder.jsonArray);
			String jsonString = ActiveRecord.findAsJSONArrayNative(findQuery, countQuery, count, subscriberId, cache);

			// no result - fall back to an empty list
			if (jsonString == null)
				jsonString = "{\"list\":[], \"count\":0, \"subscriberId\":" + subscriberId + "}";

			sb.append(jsonString);

			// ok - here I am catching the new things that we just found - then they get frozen into builder.idarray and builder.jsonarray if "this" was a subscriber
 			// they also do double duty as the "current listing" for a one-shot query request
			builder.newIdArray = cache.getIds();
			builder.newJsonArray = cache.getJSON();
		} // if [returnStrings]
		else {

			// The list array has to land in the builder's buffer between these two appends,
			// because sb is that buffer.
			sb.append("{\"list\":");

			ActiveRecord.findAsArrayIntoListObserverBuilder(builder);

			if (count == -1) {

				count = doSizeQuery(countQuery);

				// Cached so later refreshes skip the count query until processChanges resets
				// lastSize to -1.
				if (observerRef != null) 
					observerRef.lastSize = count;
			}

			sb.append(", \"count\":");
			sb.append(count);

			// I am a subscriber and I am returning a list blob here
			if (subscriberId != 0) {

				sb.append(", \"subscriberId\":"); sb.append(subscriberId);
			}

			if (offset != -1) {

				sb.append(", \"");

				sb.append("offset");

				sb.append("\":");

				sb.append(offset);
			}

			if (limit != -1) {

				sb.append(", \"");

				sb.append("limit");

				sb.append("\":");

				sb.append(limit);
			}

			sb.append("}");

		} // else if {normal IDs, not strings}

		return sb;
	} // listQueryHelperInternal()

	/**
	 * A static list query
	 * @throws ActiveRecordException
	 * @throws JSONException
	 */
	public static String listQueryHelper(JSONObject params, ListObserverBuilder builder, SqlFind<? extends ActiveRow> countQuery) throws ActiveRecordException, JSONException {

		boolean returnStrings = params.optBoolean("returnStrings", true);

		return ListObserver.listQueryHelperInternal(params, builder, countQuery, 0, null, returnStrings).toString();
	}


	/**
	 * A missing count query or a failed count yields 0 rather than an exception.
	 */
	private static int doSizeQuery(SqlFind<? extends ActiveRow> countQuery) {

		if (countQuery == null)
			return 0;
		else {
			
			try {

				return ActiveRecord.count(countQuery);
			} // try

			catch (ActiveRecordException ex) {
			
				return 0;
			}
		} // else {have countQuery object}
	}

	//======================================================================================================================		
	public String handleDBEvents(List<Event> events) throws ActiveRecordException {

		boolean requery = false;
		boolean alreadyResetQuery = false;
		boolean resetCount = false;
		boolean includeChangeList = false;

		StringBuilder changeList = new StringBuilder(1024);

		for (Event event : events) {

			// alreadyResetQuery makes a batch of schema events reset the query only once.
			int handleCode = handleEvent(event, alreadyResetQuery, changeList);

			if (handleCode == REFRESH_NEEDED) {

				requery = true;
				// The last refreshing event in the batch decides resetCount. A later
				// REFRESH_NO_RESET_COUNT clears a resetCount set earlier.
				resetCount = true;
			}
			else if (handleCode == HANDLED_RESET_QUERY) {

				alreadyResetQuery = true;
				resetCount = true;
			}
			else if (handleCode == REFRESH_NO_RESET_COUNT) {

				requery = true;
				resetCount = false;
			}
			else if (handleCode == ITEM_CHANGED)
				includeChangeList = true;
		}

		// Entries in changeList are only sent when no full requery happens.
		return processChanges(requery, includeChangeList, resetCount, changeList, this.optimizations);		

	} // handleDBEvents()

	//======================================================================================================================		
	private String processChanges(boolean requery, boolean includeChangeList, boolean resetCount, StringBuilder changeList, int optimizations) throws ActiveRecordException {

		long id = getSessionId();

		// something happened that means that we must assume that the list is totally changed
		if (requery || includeChangeList) {

			if (resetCount)
				lastSize = -1; // force this to be recalculated

			StringBuilder sb = null;

			// Without the CHANGE_LIST bit, a changed item also causes a full requery instead of a
			// change list.
			if (requery ||  (optimizations & CHANGE_LIST) == 0) {

				sb = doChildQueryAsStringBuilder();

				String toReturn = calculateAddTopAddBottomOrUnchanged(sb, id);

				// The diff has already promoted the caches when it returns text. null means send
				// the full list; an empty string means send nothing.
				if (toReturn != null) {

					if (toReturn.equals(""))
						return null;
					else
						return toReturn;
				}

				if (returnStrings) {

					// we got back a fresh list - copy the "new" cache into the livecache
					builder.idArray = builder.newIdArray;
					builder.jsonArray = builder.newJsonArray;
				}
				else {

					builder.idCache = builder.newIdCache;
					builder.jsonCache = builder.newJsonCache;
				}

				return sb.toString();
			}

			if (includeChangeList) {

				// the change list is collected without its closing bracket, so close it here
				sb = new StringBuilder("{\"changeList\": ");
				
				sb.append(changeList);
				sb.append("]}");

				return sb.toString();
			} // if
		} // if

		return null;
	} // processChanges()

	//======================================================================================================================		
	private String calculateAddTopAddBottomOrUnchanged(StringBuilder sb, long sessionId) {

		// The arrays hold the ids in string mode, the lists otherwise.
		List<Long> oldCache = builder.idCache;
		List<Long> newCache = builder.newIdCache;

		long[] oldArray = builder.idArray;
		long[] newArray = builder.newIdArray;

		int oldLen = 0;
		if (oldCache != null && !returnStrings)
			oldLen = oldCache.size();
		else if (oldArray != null)
			oldLen = oldArray.length;

		int newLen = 0;
		if (newCache != null && !returnStrings)
			newLen = newCache.size();
		else if (newArray != null)
			newLen = newArray.length;

		// Half a page bounds the shift search. Example: limit 20 gives halfLimit 10, so shifts 1 to 9
		// are tried. With limit -1, halfLimit is -1 and no shift is tried.
		int halfLimit = (builder.limit >> 1);

		// we have a non-null list and it's the same size or larger -- check to see if the lists are the same or are just increased at the top
		if (oldLen > 0 && (oldLen == newLen || (newLen > oldLen && newLen <= builder.limit))) {

			boolean same = true;

			int offs = 0;

			int max = halfLimit;

			// Offset 0 is always tried, so a list is only found unchanged after it has been compared.
			if ((optimizations & ADD_TOP) == 0 || max < 1)
				max = 1; // don't perform this optimization step at all!

			if (returnStrings) {

				for (; offs < max; offs++) {

					same = true;

					// Shift offs succeeds when the first oldLen-offs old ids reappear offs places
					// further down in the new list. Example: old [5,6,7], new [9,5,6,7] matches at
					// offs 1.
					for (int i = 0; i < oldLen - offs; i++) {

						if (oldArray[i] != newArray[i+offs]) {

							same = false;
							break;

						} // if {not the same or beyond range -- abort this offset}

						// the old json was never set in the cache - don't bother even trying
						if (builder.jsonArray[i] == null) {
					
							same = false;
							break;
						}
					} // for {check all}

					if (same) {

						break;
					}

				} // for {check all}

			} // for {has strings}
			else {

				for (; offs < max; offs++) {

					same = true;

					for (int i = 0; i < oldLen - offs; i++) {

						if (!oldCache.get(i).equals(newCache.get(i+offs))) {

							same = false;
							break;

						} // if {not the same or beyond range -- abort this offset}

						// the old json was never set in the cache - don't bother even trying
						if (builder.jsonCache.get(i) == null) {
					
							same = false;
							break;
						}
					} // for {check all}

					if (same) {

						break;
					}

				} // for {check all}
			} // else {one per row}

			// same and they both have to be at least one long (otherwise, they're the same b/c they're both empty lists and we want to include those
			if (same) {

				// ok - we've tested that we can reuse part of the old list
				if (offs != 0) {

					sb = new StringBuilder(2048);
					
					sb.append("{\"addTop\": ["); 

					// just send the json header of those
					for (int i = 0; i < offs; i++) {

						if (i > 0)
							sb.append(", ");

						if (returnStrings)
							sb.append(builder.newJsonArray[i]);
						else
							sb.append(builder.newJsonCache.get(i));
					}

					sb.append("], \"cacheSize\": "); sb.append(newLen);

					// Count is included only when known; -1 means it is pending a recount.
					if (lastSize >= 0) {

						sb.append(", \"count\": "); 
						sb.append(lastSize);
					}

					sb.append("}");

					if (returnStrings) {

						// we got back a fresh list - copy the "new" cache into the livecache
						builder.idArray = builder.newIdArray;
						builder.jsonArray = builder.newJsonArray;
					}
					else {

						builder.idCache = builder.newIdCache;
						builder.jsonCache = builder.newJsonCache;
					}

					System.err.println("Observer " + sessionId + " sending addTop: " + offs);

					return sb.toString();

				} // else if {sizes are identical}
				else if (oldLen == newLen) {

					// An empty result makes processChanges send nothing.
					System.err.println("Observer " + sessionId + ": cache unchanged");

					return "";
				}

			} // if {zero offset case}

			// that was a no go - let's check for the possibility that they have the same elements at the end
			if ((optimizations & ADD_BOTTOM) != 0) {

				max = halfLimit;

				if (returnStrings) {

					// Shift offs succeeds when old rows from offs onward appear offs places
					// earlier in the new list. Example: old [5,6,7], new [6,7,8] matches at offs 1
					// and sends 8.
					for (offs = 1; offs < max; offs++) {

						same = true;

						for (int i = oldLen-1; i >= offs; i--) {

							if (oldArray[i] != newArray[i-offs]) {

								same = false;
								break;
							} // if {not equal}

							if (builder.jsonArray[i] == null) {
					
								same = false;
								break;
							}
						} // for {check all}

						if (same) {

							break;
						}

					} // for {offset attempts}
				} // if {string case}
				else  {

					for (offs = 1; offs < max; offs++) {

						same = true;

						for (int i = oldLen-1; i >= offs; i--) {

							if (!oldCache.get(i).equals(newCache.get(i-offs))) {

								same = false;
								break;

							} // if {not the same or beyond range -- abort this offset}

							// the old json was never set in the cache - don't bother even trying
							if (builder.jsonCache.get(i) == null) {
					
								same = false;
								break;
							}
						} // for {check all}

						if (same) {

							break;
						}

					} // for {check all}
				} // else {one per row}

				if (same) {

					sb = new StringBuilder(2048);
					
					sb.append("{\"addBottom\": ["); 

					// Sends the last offs rows of the new list, indices newLen-offs to newLen-1.
					for (int i = 0; i < offs; i++) {

						if (i > 0)
							sb.append(", ");

						if (returnStrings)
							sb.append(builder.newJsonArray[newLen-offs+i]);
						else
							sb.append(builder.newJsonCache.get(newLen-offs+i));
					}

					sb.append("], \"cacheSize\": "); sb.append(newLen);

					if (lastSize >= 0) {

						sb.append(", \"count\": "); 
						sb.append(lastSize);
					}

					sb.append("}");

					if (returnStrings) {

						// we got back a fresh list - copy the "new" cache into the livecache
						builder.idArray = builder.newIdArray;
						builder.jsonArray = builder.newJsonArray;
					}
					else {

						builder.idCache = builder.newIdCache;
						builder.jsonCache = builder.newJsonCache;
					}

					System.err.println("Observer " + sessionId + " sending addBottom: " + offs);

					return sb.toString();
				}
			} // bottom offset optimization
		} // if {same length}

		return null;
	} // calculateAddTopAddBottomOrUnchanged()
	//======================================================================================================================		
	protected int handleEvent(Event event, boolean alreadyResetQuery, StringBuilder changeList) throws ActiveRecordException {

		Event.Type type = event.getType();

		// schema changes: reset the query once per batch of events
		if (type.equals(Event.Type.TABLE_CREATED) || type.equals(Event.Type.CLASS_CREATED)) {
			// Schema changes reset the query once per batch; later ones in the same batch are
			// ignored.
			if (!alreadyResetQuery) {
				((SqlFindStatement.Full<? extends ActiveRow>) builder.sqlFind).resetQuery();
				return HANDLED_RESET_QUERY;
			} // if
			else
				return NO_REFRESH;
		}

		// a created or deleted record always needs a full refresh
		if (type.equals(Event.Type.CREATED) || type.equals(Event.Type.DELETED))
			return REFRESH_NEEDED;
		
		// if you are told that 2 records got associated or unassociated - then that could be relevant
		if (type.equals(Event.Type.ASSOCIATED) || type.equals(Event.Type.UNASSOCIATED)) {

			if ((optimizations & NOTIFY_ALL_ASSOCIATE_EVENTS) != 0)
				return REFRESH_NEEDED;

			// Without NOTIFY_ALL_ASSOCIATE_EVENTS, an association matters only when both classes
			// are observed. Otherwise control falls through and the result is NO_REFRESH.
			Class<? extends ActiveRecordBase> recordClass = event.getObjectClass();
			Class<? extends ActiveRecordBase> associateClass = event.getAssociateClass();

			// only relevant if both sides of the association are part of this query
			if (isBeingObserved(recordClass) && isBeingObserved(associateClass))
				return REFRESH_NEEDED;
		}

		// a record got modified - update the cached entry if it is in the list
		if (type.equals(Event.Type.CHANGED)) {

			int returnCode = NO_REFRESH;

			String fields[] = event.fields;

			if (fields != null) {

				// Ignore is checked first, so a change touching only ignored fields never reaches
				// the filter.
				if (ignoreFields != null && ignoreFields.size() > 0) {

					// no point refreshing if this event got sent because its one of the fields we don't care about!
					if (handleIgnore(fields))
						return NO_REFRESH;
				}

				if (filterFields != null && filterFields.size() > 0) {

					// if the codes are REFRESH_NEEDED or HANDLED_RESET_QUERY then we early abort at the next step
					if (handleFilter(fields))
						returnCode = REFRESH_NEEDED;
				}
			} // there are field's to analyze
 	
			if (returnStrings) {

				if (builder.idArray != null && builder.idArray.length > 0) {

					boolean found = false;
					int j = 0;
					for (Long cid : builder.idArray) {

						if (cid.equals(event.id)) {

 							// Nulling the cached JSON stops the next addTop/addBottom diff from
 							// reusing stale text for this row.
 							builder.jsonArray[j] = null;
							found = true;

							break;
						} // if {found}

						j++;
					} // for {cached id's}

 					// the changed record isn't in the cached list - nothing to update
					if (!found && returnCode != REFRESH_NEEDED)
						return returnCode;
				} // if
			} // if {returning strings}
			else {

				if (builder.idCache != null && builder.idCache.size() > 0) {

					boolean found = false;
					int j = 0;
					for (Long cid : builder.idCache) {

						if (cid.equals(event.id)) {

 							builder.jsonCache.set(j, null);
							found = true;

							break;
						} // if {found}

						j++;
					} // for {cached id's}

 					// the changed record isn't in the cached list - nothing to update
					if (!found && returnCode != REFRESH_NEEDED)
						return returnCode;
				} // if
			} // else {int ids}

			if (returnCode == REFRESH_NEEDED)
				return returnCode;

			// Only records of the first observed class go into the change list.
			if (isMainClass(event.getObjectClass())) {

				if (addRecordToChangeList(event, changeList))
					return ITEM_CHANGED;
			} // if
		} // if {changed}

		return NO_REFRESH;
	} // handleEvent()

	//======================================================================================================================	
	protected boolean handleFilter(String[] fields) {

		for (String field : fields) {

			if (filterFields.contains(field))
				return true;
		}

		// nothing was found that we are filtering on
		return false;
	}

	//======================================================================================================================	
	protected boolean handleIgnore(String[] fields) {

		// if anything was modified that we cared about then
		for (String field : fields) {

			if (!ignoreFields.contains(field)) {

				return false;
			}
		} // for

		// we ignored all of its fields
		return true;
	}

	//======================================================================================================================	
	// isMainClass()
	//
	// the main difference between main and being observed is that:
	//	   1. being observed is checking wether the record that changeed is actually needed or necessary to compute the list
	// 		present in the UI
	//	   2. main is used to determine if for a changed event received we can peek into our cache to modify the entry
	//	      right there when we can batch up all of the updates and be nice and generic
	//======================================================================================================================
	protected boolean isMainClass(Class<? extends ActiveRecordBase> arClass) {

		// Entry 0 of observedClasses is the main class; subclasses also match via
		// isAssignableFrom.
		if (observedClasses != null && observedClasses.size() > 0) {

			ClassRefBase mainClass = observedClasses.get(0);

			if (mainClass.getType().isAssignableFrom(arClass))
				return true;
		} // if

		return false;
	}
	
	//======================================================================================================================	
	protected boolean isBeingObserved(Class<? extends ActiveRecordBase> arClass) {

		if (observedClasses != null) {

			for (ClassRefBase observedClass : observedClasses) {

				if (observedClass.getType().isAssignableFrom(arClass))
					return true;

			}
		}

		return false;
	}


	//======================================================================================================================	
	protected boolean addRecordToChangeList(Event event, StringBuilder changeList) throws ActiveRecordException {

		ActiveRecordBase record = event.getRecord();

		// A missing record adds nothing and reports no change.
		if (record == null)
			return false;

		if ((optimizations & RELOAD_CHANGED) != 0)
			record = ActiveRecord.reload(record);

		// A separate builder keeps the single-record lookup from touching this list's buffer and
		// caches.
		ListObserverBuilder lob = new ListObserverBuilder();
		StringBuilder recordList = lob.getBuffer();

		if (observedClasses != null && observedClasses.size() > 1) {

			// make a copy of the top class - but don't pull back anything from it (so the return value only has the top level fields as before)
			@SuppressWarnings("unchecked")
			SqlFindStatement.Full<? extends ActiveRow> sliceQuery = (SqlFindStatement.Full<? extends ActiveRow>) Sql.clone(this.builder.sqlFind);

			sliceQuery.limit(0, 0);

			// we add in the ID requirement as a nested statement around the truncated version of the original SQLFind
			SqlFind<? extends ActiveRow> nestedQuery = Sql.nest(sliceQuery).where("id = ?", record.getId());

			lob.setSqlFind(nestedQuery);

			// this will get back the one item - for perfect symmetry with new insertions!!
			if (returnStrings) {

				if (!(sliceQuery instanceof AbstractStatement.SqlJoinSlice))
					throw new ActiveRecordException("the returnStrings parameter can only be used with a slice query!");

				SQLiteJSONHelper.RecordCache cache = new SQLiteJSONHelper.RecordCache();
				String recordInList = ActiveRecord.findAsJSONArrayNative(nestedQuery, null, 1, 0l, cache);

				// wrap that in an array; no row is read when the record no longer matches
				if (recordInList != null && cache.getJSON().length > 0) {

					recordList.append("[");
					recordList.append(cache.getJSON()[0]);
					recordList.append("]");
				}
			} // if
			else {

				ActiveRecord.findAsArrayIntoListObserverBuilder(lob);
			}
		} // if {nested query}

		// meh - this is a pure one stage request so we have to use the boring case!
		else {

			recordList.append("[");

			if (returnStrings) {

				recordList.append(record.toJSONAllStrings());
			}
			else
				recordList.append(record.toJSONString());

			recordList.append("]");
		} // if

		// A record that no longer matches the query is not found, adds nothing and reports no
		// change.
		if (recordList.length() == 0)
			return false;

		// recordList is "[x]". The first entry keeps "[x" and later ones append ",y", giving
		// "[x,y"; processChanges adds the closing "]".
		if (changeList.toString().equals(""))
			changeList.append(recordList.substring(0, recordList.length()-1));
		else {

			// comma to separate the elements in the list being returned : [a], [b]
			changeList.append(',');
			changeList.append(recordList.substring(1, recordList.length()-1));
		}

		return true;
	}

	//======================================================================================================================			
  	public void unsubscribe(LunaARService service) {
  	
	  	// removeObservers and addObservers check hasChildObservers, so repeated calls do nothing.
	  	this.removeObservers(service, notificationMsg);
  	}

	//======================================================================================================================			
  	public void subscribe(LunaARService service) {

	  	this.addObservers(service, notificationMsg);
  	}

  	public long getSessionId() {
	  	return this.sessionId;
  	}
	
}
