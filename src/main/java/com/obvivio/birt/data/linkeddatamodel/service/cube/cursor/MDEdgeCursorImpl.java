/*
 * An ordinate edge of a cube cursor over an EdgeCursor: MDEdgeNavigator does the moving between
 * positions, and dimension cursor i reads level i. The page owner is always null and its setter
 * ignores its argument.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EdgeCursor;

import java.util.ArrayList;
import java.util.List;

import javax.olap.cursor.CubeCursor;
import javax.olap.cursor.DimensionCursor;

import org.eclipse.birt.data.engine.olap.cursor.AbstractCursorSupport;

/**
 * An ordinate edge of a cube cursor: one position per member tuple of the edge, and a dimension
 * cursor per level.
 */
public class MDEdgeCursorImpl extends AbstractCursorSupport implements javax.olap.cursor.EdgeCursor
{

	private CubeCursor owner;
	private List<DimensionCursor> dimensionCursors = new ArrayList<DimensionCursor>( );

	public MDEdgeCursorImpl( EdgeCursor edge, CubeCursor owner )
	{
		super( new MDEdgeNavigator( edge ), null );
		this.owner = owner;
		// The level count is read once here, so levels added to the edge later get no dimension
		// cursor.
		for ( int i = 0; i < edge.getLevels( ).size( ); i++ )
			dimensionCursors.add( new MDDimensionCursorImpl( this, edge, i ) );
	}

	public List getDimensionCursor( )
	{
		return dimensionCursors;
	}

	public CubeCursor getPageOwner( )
	{
		return null;
	}

	public void setPageOwner( CubeCursor cursor )
	{
	}

	public CubeCursor getOrdinateOwner( )
	{
		return owner;
	}

	public void setOrdinateOwner( CubeCursor cursor )
	{
		// The ordinate owner, first the cube cursor given at construction, can be replaced here.
		this.owner = cursor;
	}
}
