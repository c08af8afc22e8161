/*
 * Keeps one subscriber's list query result up to date. Each run appends the list JSON to the
 * builder's buffer. The rows are kept either as id/JSON arrays handled by the native string path
 * or as id/JSON lists, and the newly filled caches become current afterwards. When database events
 * arrive, handleDBEvents turns them into requery and reset-count flags and reruns the query. It
 * then compares old and new ids, so it sends only rows added at the top, nothing when the list is
 * unchanged, or else the full result. subscribe and unsubscribe register and drop class observers
 * for the classes in the query's class list.
 */
package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.SQLiteJSONHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListObserverNew extends ListModel implements DatabaseObserver
{

	/**
	 * Bit flags for optimizations; the shown code tests only ADD_TOP, which widens the id
	 * comparison to offsets up to half the limit.
	 */
	public static final int ADD_TOP = 1;
	public static final int CHANGE_LIST = 4;
	public static final int RELOAD_CHANGED = 8;
	public static final int NOTIFY_ALL_ASSOCIATE_EVENTS = 16;
	

	/**
	 * Bitmask of the flags above; zero leaves only the unchanged-list check at offset 0.
	 */
	protected int optimizations = 0;

	protected List<ClassRefBase> observedClasses = null;
	protected boolean hasChildObservers = false;
	protected boolean returnStrings = true;
	protected DatabaseNotificationMessage notificationMsg = null;	

	/**
	 * Codes returned by handleEvent, which handleDBEvents folds into its requery and resetCount
	 * flags.
	 */
	protected static final int NO_REFRESH = 0;
	protected static final int REFRESH_NEEDED = 1;
	protected static final int HANDLED_RESET_QUERY = 3;
	protected static final int REFRESH_NO_RESET_COUNT = 4;
		
	public ListObserverNew(long sessionId,
			DatabaseNotificationMessage msg) {
		super(sessionId);
		notificationMsg = msg;
	}
	
	@Override
	public <T extends ActiveRow> void useQuery(SqlFind<T> query, JSONObject params, LunaARService service, List<String> paramsToCheckForChange) {
		// Only stores the query and params; nothing runs until doChildQuery or an event.
		setQuery(query);
		this.params = params;
	}
	
	
	private void addObservers(LunaARService service, DatabaseNotificationMessage msg) 
	{
		// The flag makes repeated subscribe calls register each class once, until removeObservers
		// clears it.
		if (!hasChildObservers) 
		{
			if (builder.sqlFind != null) 
			{
				// The class list is kept so removeObservers unregisters the same classes that were
				// registered here.
				observedClasses = ((SqlFindStatement.Full) builder.sqlFind).getClassList();
				for (ClassRefBase classRefBase : observedClasses) 
				{
					ActiveRecord.addClassObserverForCustomEvents(classRefBase.getType(), service, msg);
				}
			}
			hasChildObservers = true;
		}
	}

	private void removeObservers(LunaARService service, DatabaseNotificationMessage msg) 
	{
		if (hasChildObservers) 
		{
			if (observedClasses != null) 
			{
				for (ClassRefBase classRefBase : observedClasses) 
				{
					ActiveRecord.removeClassObserverForCustomEvents(classRefBase.getType(), service, msg);
				}
			}
			observedClasses = null;
			hasChildObservers = false;
		}
	}

	// Run the child query and track changes based on IDs.
	// Returns the JSON result for the query.
	
	public String doChildQuery() throws ActiveRecordException 
	{
		// Re-read on each run and stored, because processChanges and calculateAddTopOrUnchanged
		// pick the array or list cache pair from this field.
		returnStrings = params.optBoolean("returnStrings", true);
		String toReturn = listQueryHelperInternal(params, builder, countQuery, this.sessionId, this, returnStrings).toString();
			
		if (returnStrings) {
			// Promote the caches filled by this run to current, so the next event-driven run
			// compares against this result.
			builder.idArray = builder.newIdArray;
			builder.jsonArray = builder.newJsonArray;
		}
		else
		{
			builder.idCache = builder.newIdCache;
			builder.jsonCache = builder.newJsonCache;
		}
	
		return toReturn;
	}	
	
	
	  protected StringBuilder doChildQueryAsStringBuilder() throws ActiveRecordException {

		  		// The builder's buffer is reused, so it is cleared before the new JSON is
		  		// appended.
		  		builder.resetBuffer();
		        return listQueryHelperInternal(params, builder, countQuery, this.sessionId, this, returnStrings);	
	        
	    }

	private static StringBuilder listQueryHelperInternal(
			JSONObject params,
			ListObserverBuilder builder,
			SqlFind<? extends ActiveRow> countQuery,
			long subscriberId, ListObserverNew observerRef, boolean returnStrings)
			throws ActiveRecordException {


		SqlFind<? extends ActiveRow> findQuery = builder.getSqlFind();
		StringBuilder sb = builder.getBuffer();

		// Offset and limit are usually applied to paged lists
		int offset = params.optInt("offset", -1);
		int limit = params.optInt("limit", -1);
		// -1 means the key is absent. Offset 20 with limit 10 calls limit(20, 10), offset 20 alone
		// calls offset(20), and limit 10 alone calls limit(10). builder.limit keeps the value even
		// when it is -1.
		if (params != null) {
			builder.limit = limit;
			if (offset > -1) {
				if (limit > -1) {
					findQuery.limit(offset, limit);
				} else {
					findQuery.offset(offset);
				}
			} else if (limit > -1) {
				findQuery.limit(limit);
			}
		}

		int count = -1;

		if (observerRef != null) {
			// A count cached by an earlier run is reused; -1 marks it as unknown.
			count = observerRef.lastSize;
		}

		if (returnStrings) {
			// Keep the id/json cache relationships between queries
			SQLiteJSONHelper.RecordCache cache = new SQLiteJSONHelper.RecordCache(
					builder.idArray, builder.jsonArray);
			// The cache goes in holding the previous id and JSON arrays, and its new ids and JSON
			// are read back into newIdArray/newJsonArray below. A null result becomes an empty
			// list with count 0.
			String jsonString = ActiveRecord.findAsJSONArrayNative(findQuery, countQuery, count,
					subscriberId, cache);
			if (jsonString == null) {
				jsonString = "{\"list\":[], " + "\"count\":0, "
						+ "\"subscriberId\":" + subscriberId + "}";
			}
			sb.append(jsonString);
			builder.newIdArray = cache.getIds();
			builder.newJsonArray = cache.getJSON();
		}
		else
		{

			// In list mode the object is built by hand around the rows appended by
			// findAsArrayIntoListObserverBuilder: list, count, then subscriberId, offset and limit
			// only when set, e.g. {"list":..., "count":42, "subscriberId":7, "limit":10}.
			sb.append("{\"list\":");

			ActiveRecord
			.findAsArrayIntoListObserverBuilder(builder);

			// Work out count
			if (count == -1) {
				// Counted only when nothing is cached, then stored in lastSize for later runs.
				count = doSizeQuery(countQuery);
				if (observerRef != null) {
					observerRef.lastSize = count;
				}
			}
			sb.append(", \"count\":");
			sb.append(count);

			if (subscriberId != 0) {
				sb.append(", \"subscriberId\":");
				sb.append(subscriberId);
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
		}


		return sb;
	}
	
	// From the simple interface + Observer implicit parameters
	public static String listQueryHelper(JSONObject params,
			ListObserverBuilder builder, SqlFind<? extends ActiveRow> countQuery)
					throws ActiveRecordException, JSONException 
	{
		boolean returnStrings = params.optBoolean("returnStrings", true);
		// Without an observer, subscriberId 0 leaves out the subscriberId key in list mode, and
		// with no lastSize cache the count is queried on every call.
		return listQueryHelperInternal(params, builder, countQuery, 0, null, returnStrings).toString();
	}

	private static int doSizeQuery(SqlFind<? extends ActiveRow> countQuery) 
	{
		// A missing count query, or a failed count below, gives 0 instead of an error.
		if (countQuery == null) 
		{
			return 0;
		}
		try 
		{
			return ActiveRecord.count(countQuery);
		}
		catch (ActiveRecordException e) 
		{
			return 0;
		}
	}


	// Observer Model. Callback to determine result

	public String handleDBEvents(List<Event> events) throws ActiveRecordException 
	{

		boolean requery = false; // Count or Change has occurred not including updates 
		boolean alreadyResetQuery = false; // Flag to prevent it running more than once
		boolean resetCount = false;

		// Later events override earlier ones: REFRESH_NO_RESET_COUNT after REFRESH_NEEDED clears
		// resetCount. HANDLED_RESET_QUERY sets resetCount without requery, so a batch holding only
		// creation events produces no output.
		for (Event event : events) {
			int handleCode = handleEvent(event, alreadyResetQuery);
			if (handleCode == REFRESH_NEEDED)
			{
				requery = true;
				resetCount = true;
			}
			else if (handleCode == HANDLED_RESET_QUERY)
			{
				alreadyResetQuery = true;
				resetCount = true;
			}
			else if (handleCode == REFRESH_NO_RESET_COUNT)
			{
				requery = true;
				resetCount = false;
			}
		}

		return processChanges(requery, resetCount, optimizations);
	}
	
	private String processChanges(boolean requery, boolean resetCount,
			int optimizations) throws ActiveRecordException {

		long id = getSessionId();
		
		if (requery)
		{
			if (resetCount) 
			{
				// -1 makes the next query recount instead of reusing the cached size.
				lastSize = -1;
			}
			
			StringBuilder sb = null;
			
			if (requery) 
			{	
				sb = doChildQueryAsStringBuilder();

				// Return add
				String toReturn = calculateAddTopOrUnchanged(sb, id);
				// null asks for the full result. An empty string means unchanged and is returned
				// as null, so nothing is sent. Any other value is an addTop message whose caches
				// were already promoted.
				if (toReturn != null)
				{
					if (toReturn.equals(""))
					{
						return null;
					}
					else
					{
						return toReturn;
					}
				}
				
				// Promotion waits until after the comparison, which reads both the old and the new
				// caches.
				if (returnStrings) {
					builder.idArray = builder.newIdArray;
					builder.jsonArray = builder.newJsonArray;
				}
				else
				{
					builder.idCache = builder.newIdCache;
					builder.jsonCache = builder.newJsonCache;
				}
				
				return sb.toString();
			}
		}

		return null;

	}
	
	
	/**
	 * Tries offsets below max; a match at offset k means the first k new rows were added at the
	 * top and the old rows follow in order. Example: old ids [5,6,7], new [9,5,6,7], limit 10,
	 * ADD_TOP set gives max 5; offset 0 fails on 5 vs 9, offset 1 matches, so addTop carries the
	 * first new row's JSON.
	 */
	private String calculateAddTopOrUnchanged(StringBuilder sb, long sessionId) {
		// Compare the old and new id lists to detect items added at the top
		// or an unchanged list.
		List<Long> oldCache = builder.idCache; 
		List<Long> newCache = builder.newIdCache;
		long[] oldArray = builder.idArray; 
		long[] newArray = builder.newIdArray;
		
		// The arrays hold the ids in string mode, the lists otherwise.
		int oldLen = 0;
		if (oldCache != null && !returnStrings) 
		{
			oldLen = oldCache.size();
		}
		else if (oldArray != null)
		{
			oldLen = oldArray.length;
		}
		
		
		int newLen = 0;
		if (newCache != null && !returnStrings) 
		{
			newLen = newCache.size();
		}
		else if (newArray != null)
		{
			newLen =  newArray.length;
		}
		
		int offs = 0;
		// With limit -1 this is -1, and the check below narrows the search to offset 0.
		int halfLimit = builder.limit >> 1;
		
		// Only equal lengths, or growth up to the limit, are compared; an empty old list, a shrink
		// or growth past the limit returns null for a full result.
		if (oldLen > 0
				&& (oldLen == newLen || (newLen > oldLen
						&& newLen <= builder.limit))) {
			boolean same = true;

			// Look for equality at increasing offsets
			offs = 0;
			int max = halfLimit;

			// Basically, if we aren't ADD_TOP just try plain old unchanged
			// list.
			// Short circuit optimization. Offset 0 is always tried, so a list is only found
			// unchanged after it has been compared.
			if ((optimizations & ADD_TOP) == 0 || max < 1) {
				max = 1;
			}
			if (returnStrings)
			{
				for (; offs < max; offs++) {
					same = true;
					for (int i = 0; i < (oldLen - offs); i++) {
						if (oldArray[i] != (newArray[i + offs])) {
							same = false;
							break;
						}
						// An old row without cached JSON counts as a mismatch, so that offset is
						// rejected.
						if (builder.jsonArray[i] == null) {
							same = false;
							break;
						}
					}
					if (same)
						break;
				}
			}
			else
			{
				
					for (; offs < max; offs++) {
						same = true;
						for (int i = 0; i < (oldLen - offs); i++) {
							if (!oldCache.get(i).equals(newCache.get(i + offs))) {
								same = false;
								break;
							}
							if (builder.jsonCache.get(i) == null) {
								same = false;
								break;
							}
						}
						if (same)
							break;
					}

			}
			if (same) {
				// A match at offset 0 with equal lengths means unchanged; offset 0 with a longer
				// new list falls through to null, since the extra rows are at the end.
				if (offs != 0) {
				
					sb = new StringBuilder(2048);
					sb.append("{\"addTop\": [");
					for (int i = 0; i < offs; i++) {
						if (i > 0) {
							sb.append(", ");
						}
					
						if ( returnStrings)
						{
							sb.append(builder.newJsonArray[i]);
						}
						else
						{
							sb.append(builder.newJsonCache.get(i));
						}
					}
					// cacheSize is the new id count; count is added only when lastSize is known.
					sb.append("], \"cacheSize\": ");
					sb.append(newLen);
					if (lastSize >= 0) {
						sb.append(", \"count\": ");
						sb.append(lastSize);
					}
					sb.append("}");

					// Promoted here because processChanges returns this message before reaching
					// its own promotion.
					if (returnStrings) {
						builder.idArray = builder.newIdArray;
						builder.jsonArray = builder.newJsonArray;
					}
					else
					{
						builder.idCache = builder.newIdCache;
						builder.jsonCache = builder.newJsonCache;
					}

			
					System.err.println("Observer " + sessionId + " sending addTop: "
							+ offs);
					return sb.toString();
				}
				if (oldLen == newLen) {
					System.err.println("Observer " + sessionId + ": cache unchanged");
					return "";
				}
			}
		}
		return null;
	}

	protected int handleEvent(Event event, boolean alreadyResetQuery)
			throws ActiveRecordException {
		Event.Type type = event.getType();

		// Creation events reset the query once per batch; CLASS_REFRESH_NEEDED resets the builder
		// and asks for a requery with a recount; any other event needs nothing.
		if (type.equals(Event.Type.TABLE_CREATED)
				|| type.equals(Event.Type.CLASS_CREATED)) {
			if (!alreadyResetQuery) {
				((SqlFindStatement.Full) builder.sqlFind)
				.resetQuery();
				return HANDLED_RESET_QUERY;
			}
		} else if (type.equals(Event.Type.CLASS_REFRESH_NEEDED)) {
			builder.reset(); // Recreate the ref list.
			return REFRESH_NEEDED;
		}
		return NO_REFRESH;
	}


	// DatabaseObserver interface
	
	public void unsubscribe(LunaARService client) 
	{
		// Uses the message given to the constructor, matching subscribe.
		removeObservers(client, notificationMsg);
		
	}

	public void subscribe(LunaARService client) 
	{
		addObservers(client, notificationMsg);
	}

	public long getSessionId() {
		return sessionId;
	}
}
