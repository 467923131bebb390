/*
 * Gives a binding the value of one column at the current row of a table query's cursor. get only
 * works once the fetcher has bound a cursor.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;

public class TabularCursorColumnValueGetter extends TabularCursorValueGetter
{

	private IColumnMeta column;

	public TabularCursorColumnValueGetter( IColumnMeta column )
	{
		this.column = column;
	}

	public Object get( ) throws DataException
	{
		try
		{
			// A LinkedDataModelException from the cursor is rethrown as the DataException that the
			// interface declares.
			return cursor.getValue( column );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	public IAggregationDefinition getAggregationDefinition( )
	{
		return null;
	}

	public IColumnMeta getColumnMeta( )
	{
		return column;
	}
}
