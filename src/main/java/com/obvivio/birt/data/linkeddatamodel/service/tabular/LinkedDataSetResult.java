package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.service.ILinkedDataModelValueGetter;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.i18n.ResourceConstants;

/**
 * A table query's cursor, with the binding values it gives row by row.
 */
public class LinkedDataSetResult
{

	private ITabularCursor cursor;
	private LinkedDataValueFetcher fetcher;

	public LinkedDataSetResult( ITabularCursor cursor, LinkedDataValueFetcher fetcher )
	{
		this.cursor = cursor;
		this.fetcher = fetcher;
		// The fetcher is bound to this cursor before any value is read through it.
		fetcher.bind( cursor );
	}

	public ITabularCursor getCursor( )
	{
		return cursor;
	}

	public LinkedDataValueFetcher getValueFetcher( )
	{
		return fetcher;
	}

	/**
	 * @return the value of the binding in the current row
	 */
	public Object getValue( String bindingName ) throws DataException
	{
		ILinkedDataModelValueGetter getter = fetcher.getValueGetter( bindingName );
		// A name the fetcher has no getter for is reported as a missing binding, not read as null.
		if ( getter == null )
			throw new DataException( ResourceConstants.COLUMN_BINDING_NOT_EXIST, bindingName );
		return getter.get( );
	}

	/**
	 * @return the subquery's rows for the current row or its group
	 */
	public LinkedDataSetResult getSubResult( String subqueryName ) throws DataException
	{
		LinkedDataValueFetcher subFetcher = fetcher.getSubFetcher( subqueryName );
		// The subquery is looked up in the fetcher before the cursor is asked for a sub cursor, so
		// an unknown name fails with SUBQUERY_NOT_FOUND.
		if ( subFetcher == null )
			throw new DataException( ResourceConstants.SUBQUERY_NOT_FOUND, subqueryName );
		try
		{
			// The sub result pairs the sub cursor with the sub fetcher, and the constructor binds
			// them.
			return new LinkedDataSetResult( cursor.getSubCursor( subqueryName ), subFetcher );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}
}
