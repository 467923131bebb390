/*
 * Gives a binding the value of one aggregation at the current row of a table query's cursor. The
 * cursor must be set through binding before get is called.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;

public class TabularCursorAggregationValueGetter extends TabularCursorValueGetter
{

	private IAggregationDefinition aggregation;

	public TabularCursorAggregationValueGetter( IAggregationDefinition aggregation )
	{
		this.aggregation = aggregation;
	}

	public Object get( ) throws DataException
	{
		try
		{
			// The cursor looks the aggregation up by its definition, not by name as the
			// multi-dimensional getter does.
			return cursor.getValue( aggregation );
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	public IAggregationDefinition getAggregationDefinition( )
	{
		return aggregation;
	}

	public IColumnMeta getColumnMeta( )
	{
		return null;
	}
}
