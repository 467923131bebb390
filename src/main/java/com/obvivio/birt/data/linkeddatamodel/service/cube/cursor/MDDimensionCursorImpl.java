package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EdgeCursor;

import javax.olap.OLAPException;
import javax.olap.cursor.DimensionCursor;

import org.eclipse.birt.data.engine.olap.cursor.AbstractCursorSupport;

/**
 * A level of an edge: its member at the edge's current position, and the positions that share
 * the members of this level and of the levels above it.
 */
public class MDDimensionCursorImpl extends AbstractCursorSupport implements DimensionCursor
{

	private javax.olap.cursor.EdgeCursor edgeCursor;
	private EdgeCursor edge;
	private int level;

	public MDDimensionCursorImpl( javax.olap.cursor.EdgeCursor edgeCursor, final EdgeCursor edge,
			final int level )
	{
		// The accessor holds edge and level, so it always reads this level's member.
		super( null, new CursorAccessor( )
		{

			public Object getObject( String name ) throws OLAPException
			{
				// The name does not matter: this cursor has one value, the member of its level.
				return getObject( level );
			}

			public Object getObject( int index ) throws OLAPException
			{
				try
				{
					// The level is used, not the index argument.
					return edge.getValue( level );
				}
				catch ( LinkedDataModelException e )
				{
					throw wrap( e );
				}
			}
		} );
		this.edgeCursor = edgeCursor;
		this.edge = edge;
		this.level = level;
	}

	public long getEdgeStart( )
	{
		return edge.getGroupStart( level );
	}

	public long getEdgeEnd( )
	{
		return edge.getGroupEnd( level );
	}

	/**
	 * @return the number of positions of the current member, or -1 when the current tuple does
	 *         not show the level
	 */
	public long getExtent( )
	{
		// Start 4 and end 6 give 3 positions. Levels at or below the current tuple's depth give
		// -1.
		return level < edge.getDepth( ) ? getEdgeEnd( ) - getEdgeStart( ) + 1 : -1;
	}

	/**
	 * Start and end follow from the edge's position, so setting them has no effect.
	 */
	public void setEdgeStart( long start )
	{
	}

	public void setEdgeEnd( long end )
	{
	}

	public javax.olap.cursor.EdgeCursor getEdgeCursor( )
	{
		return edgeCursor;
	}

	public void setEdgeCursor( javax.olap.cursor.EdgeCursor edgeCursor )
	{
		this.edgeCursor = edgeCursor;
	}
}
