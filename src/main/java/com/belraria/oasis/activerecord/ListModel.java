/*
 * Holds a list query and rebuilds a count query and a ListObserverBuilder from clones of it only
 * when watched parameters change; otherwise it just resets the builder.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

import org.json.JSONObject;

public class ListModel extends DatabaseModel
{
	protected JSONObject params = null;
	protected SqlFind<? extends ActiveRow> countQuery = null;
	protected ListObserverBuilder builder = null;
	protected int lastSize = -1;

	public ListModel(long sessionId)
	{
		super(sessionId);
	}
	
	public <T extends ActiveRow> void useQuery(SqlFind<T> query, JSONObject params, LunaARService service,
			List<String> paramsToCheckForChange)
	{
		// When the watched params are unchanged, the given query is ignored and the earlier clones
		// stay.
		if(paramsChanged(params, paramsToCheckForChange))
		{
			setQuery(query);
		}
		else if (builder != null)
		{
			builder.reset();
		}
		this.params = params;
	}
	
	protected <T extends ActiveRow> void setQuery(SqlFind<T> query)
	{
		if(query != null)
		{
			countQuery = Sql.clone(query);
			builder = new ListObserverBuilder(Sql.clone(query));
		}
		else
		{
			countQuery = null;
			builder = null;
		}
		lastSize = -1;
	}
	
	protected boolean paramsChanged(JSONObject newParams, List<String> paramsToCheckForChange)
	{
		boolean paramsAlreadySet = params != null;
		
		if(paramsAlreadySet)
		{
			if(paramsToCheckForChange != null)
			{
				for(String key : paramsToCheckForChange)
				{
					// Missing keys read as "", so old page "2" against a missing page counts as
					// changed. A null key list counts as no change once params are set.
					String oldParam = params.optString(key, "");
					String newParam = newParams.optString(key, "");
					if(!oldParam.equals(newParam))
						return true;
				}
			}
			return false;
		}
		return true;
	}
}
