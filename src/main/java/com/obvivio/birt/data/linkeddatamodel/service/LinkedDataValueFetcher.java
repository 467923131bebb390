package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The value getter of each binding of a query, and the fetchers of its subqueries.
 */
public class LinkedDataValueFetcher
{

	/**
	 * Insertion order is kept. BindingAccessor reads a binding by index in this order.
	 */
	private Map<String, ILinkedDataModelValueGetter> getters = new LinkedHashMap<String, ILinkedDataModelValueGetter>( );
	private Map<String, LinkedDataValueFetcher> subFetchers = new LinkedHashMap<String, LinkedDataValueFetcher>( );

	public void addValueGetter( String bindingName, ILinkedDataModelValueGetter getter )
	{
		// Adding a name again replaces its getter and keeps the name's first position.
		getters.put( bindingName, getter );
	}

	public void addSubFetcher( String subqueryName, LinkedDataValueFetcher fetcher )
	{
		subFetchers.put( subqueryName, fetcher );
	}

	/**
	 * @return the getter of the binding, or null
	 */
	public ILinkedDataModelValueGetter getValueGetter( String bindingName )
	{
		return getters.get( bindingName );
	}

	/**
	 * @return the fetcher of the subquery, or null
	 */
	public LinkedDataValueFetcher getSubFetcher( String subqueryName )
	{
		return subFetchers.get( subqueryName );
	}

	public Set<String> getBindingNames( )
	{
		// A live view of the map. Removing a name here removes its getter.
		return getters.keySet( );
	}

	/**
	 * The getters read from the cursor from now on.
	 */
	public void bind( ITabularCursor cursor )
	{
		// Only tabular getters take the cursor. Other getters and the subfetchers are left
		// unbound.
		for ( ILinkedDataModelValueGetter getter : getters.values( ) )
		{
			if ( getter instanceof TabularCursorValueGetter )
				( (TabularCursorValueGetter) getter ).setCursor( cursor );
		}
	}

	/**
	 * The getters read from the cursor from now on.
	 */
	public void bind( IMultiDimensionalCursor cursor )
	{
		// Only multi-dimensional getters take the cursor. Tabular getters and the subfetchers are
		// left unbound.
		for ( ILinkedDataModelValueGetter getter : getters.values( ) )
		{
			if ( getter instanceof MDCursorValueGetter )
				( (MDCursorValueGetter) getter ).setCursor( cursor );
		}
	}
}
