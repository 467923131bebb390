package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EdgeCursor;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.birt.data.engine.olap.cursor.INavigator;

/**
 * Moves along the positions of an edge, from its first to its last; before the first the
 * position is -1, after the last it is one past the last.
 */
class MDEdgeNavigator implements INavigator
{

	private EdgeCursor edge;

	MDEdgeNavigator( EdgeCursor edge )
	{
		this.edge = edge;
	}

	/**
	 * Moves to the position, or before the first or after the last when it is out of bounds.
	 * 
	 * @return whether the edge is on a position
	 */
	private boolean move( long position )
	{
		// An out-of-range position is clamped to -1 below the first position, or to one past the
		// last above it.
		if ( position < edge.getFirst( ) )
			position = -1;
		else if ( position > edge.getLast( ) )
			position = edge.getLast( ) + 1;
		edge.setPosition( position );
		return isOn( );
	}

	private boolean isOn( )
	{
		return !isBeforeFirst( ) && !isAfterLast( );
	}

	public boolean next( )
	{
		// Before the first position, next goes to first. Otherwise, with first at 5, -1 + 1 = 0
		// would clamp back to -1 and never move.
		return move( isBeforeFirst( ) ? edge.getFirst( ) : edge.getPosition( ) + 1 );
	}

	public boolean previous( )
	{
		// After the last position, previous goes to last, not to one past last minus one.
		return move( isAfterLast( ) ? edge.getLast( ) : edge.getPosition( ) - 1 );
	}

	public boolean relative( int offset )
	{
		// From before the first position, the offset counts from -1.
		return move( edge.getPosition( ) + offset );
	}

	public boolean first( )
	{
		return move( edge.getFirst( ) );
	}

	public boolean last( )
	{
		return move( edge.getLast( ) );
	}

	public boolean isBeforeFirst( )
	{
		return edge.getPosition( ) < edge.getFirst( );
	}

	public boolean isAfterLast( )
	{
		return edge.getPosition( ) > edge.getLast( );
	}

	public boolean isFirst( )
	{
		return isOn( ) && edge.getPosition( ) == edge.getFirst( );
	}

	public boolean isLast( )
	{
		return isOn( ) && edge.getPosition( ) == edge.getLast( );
	}

	public void afterLast( )
	{
		// Set directly, without clamping.
		edge.setPosition( edge.getLast( ) + 1 );
	}

	public void beforeFirst( )
	{
		edge.setPosition( -1 );
	}

	public void setPosition( long position )
	{
		move( position );
	}

	public long getPosition( )
	{
		return edge.getPosition( );
	}

	public void close( )
	{
	}

	public long getExtend( )
	{
		// The number of positions: first 0 and last 9 give 10.
		return edge.getLast( ) - edge.getFirst( ) + 1;
	}

	public int getType( )
	{
		return 0;
	}

	public Collection getWarnings( )
	{
		// A new empty list on every call. No warnings are kept.
		return new ArrayList( );
	}

	public void clearWarnings( )
	{
	}

	public void synchronizedPages( int pageNum )
	{
	}
}
