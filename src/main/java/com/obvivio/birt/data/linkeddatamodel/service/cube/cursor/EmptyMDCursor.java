package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.cursor.AbstractCursorSupport;
import org.mozilla.javascript.Scriptable;

/**
 * The cube cursor of a query on a cube the user may not read: no edges and no values.
 */
public class EmptyMDCursor extends AbstractCursorSupport implements ICubeCursor
{

	private Scriptable scope;

	public EmptyMDCursor( Scriptable scope )
	{
		// With no navigator and no accessor, this cursor offers only its empty edge lists and its
		// scope.
		super( null, null );
		this.scope = scope;
	}

	public List getOrdinateEdge( )
	{
		// No ordinate edges, so a consumer finds nothing to iterate.
		return Collections.EMPTY_LIST;
	}

	public Collection getPageEdge( )
	{
		return Collections.EMPTY_LIST;
	}

	/**
	 * There are no pages to synchronize.
	 */
	public void synchronizePages( )
	{
	}

	public Scriptable getScope( )
	{
		return scope;
	}
}
