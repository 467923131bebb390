package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * The cells of a multi-dimensional result, at the current members of its edges.
 */
public interface IMultiDimensionalCursor
{

	/**
	 * @return the value of the named aggregation or formula in the current cell
	 */
	public Object getValue( String name, boolean cellArea ) throws LinkedDataModelException;

	/**
	 * @return the column edge, or null
	 */
	public IEdgeCursor getXEdge( );

	/**
	 * @return the row edge, or null
	 */
	public IEdgeCursor getYEdge( );
}
