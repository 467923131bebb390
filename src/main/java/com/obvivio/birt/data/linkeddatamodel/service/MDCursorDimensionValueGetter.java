/*
 * Gives a binding the member of one level at the current position of either the column edge or the
 * row edge. The cursor comes from MDCursorValueGetter and must be bound first.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * The current member of a level, on the column edge or on the row edge.
 */
public class MDCursorDimensionValueGetter extends MDCursorValueGetter
{

	private IColumnMeta level;
	private boolean onColumnEdge;

	public MDCursorDimensionValueGetter( IColumnMeta level, boolean onColumnEdge )
	{
		this.level = level;
		this.onColumnEdge = onColumnEdge;
	}

	public Object get( ) throws DataException
	{
		try
		{
			// The column edge is the cursor's X edge and the row edge its Y edge; the member is
			// read at that edge's current position.
			return ( onColumnEdge ? cursor.getXEdge( ) : cursor.getYEdge( ) ).getValue( level );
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
		return level;
	}
}
