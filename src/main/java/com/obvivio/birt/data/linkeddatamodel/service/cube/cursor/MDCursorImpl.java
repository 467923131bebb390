/*
 * Adapts an IMultiDimensionalCursor to the javax.olap CubeCursor. The public constructor reads
 * cell values by name from the cursor itself, while the protected one lets a subclass such as a
 * binding-aware cursor supply its own accessor. Construction wraps the X edge, then the Y edge,
 * each in an MDEdgeCursorImpl whose ordinate owner is this cursor, and skips any edge that is
 * null. Page edges are always empty and page synchronization does nothing.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EdgeCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.olap.OLAPException;
import javax.olap.cursor.CubeCursor;

import org.eclipse.birt.data.engine.olap.cursor.AbstractCursorSupport;
import org.eclipse.birt.data.engine.olap.cursor.Accessor;

/**
 * The cube cursor over a multi-dimensional result: the column edge, then the row edge, as
 * ordinate edges, and the values of the cell at their current positions, by name.
 */
public class MDCursorImpl extends AbstractCursorSupport implements CubeCursor
{

	private IMultiDimensionalCursor mdCursor;
	private List<MDEdgeCursorImpl> ordinateEdges = new ArrayList<MDEdgeCursorImpl>( );

	public MDCursorImpl( final IMultiDimensionalCursor mdCursor )
	{
		this( mdCursor, new CursorAccessor( )
		{

			public Object getObject( String name ) throws OLAPException
			{
				try
				{
					return mdCursor.getValue( name, true );
				}
				catch ( LinkedDataModelException e )
				{
					throw wrap( e );
				}
			}

			public Object getObject( int index ) throws OLAPException
			{
				// Cells have no index order here, so index lookups always fail and callers must
				// read by name.
				throw new OLAPException( "The values of a cell are read by name." );
			}
		} );
	}

	/**
	 * @param accessor
	 *            reads the values at the edges' current positions
	 */
	protected MDCursorImpl( IMultiDimensionalCursor mdCursor, Accessor accessor )
	{
		super( null, accessor );
		this.mdCursor = mdCursor;
		// X before Y makes ordinate edge 0 the column edge and edge 1 the row edge when both
		// exist; with no X edge the row edge becomes index 0.
		for ( IEdgeCursor edge : new IEdgeCursor[]{mdCursor.getXEdge( ), mdCursor.getYEdge( )} )
		{
			if ( edge != null )
				ordinateEdges.add( new MDEdgeCursorImpl( (EdgeCursor) edge, this ) );
		}
	}

	public IMultiDimensionalCursor getMdCursor( )
	{
		return mdCursor;
	}

	public List getOrdinateEdge( )
	{
		return ordinateEdges;
	}

	public Collection getPageEdge( )
	{
		return Collections.EMPTY_LIST;
	}

	public void synchronizePages( )
	{
	}
}
