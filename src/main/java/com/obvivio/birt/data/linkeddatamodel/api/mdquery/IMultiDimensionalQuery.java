package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

/**
 * A cube query over a linked data model: aggregations at the cells of a column edge (x) and a
 * row edge (y).
 */
public interface IMultiDimensionalQuery
{

	public IMDEdgeDefinition getXEdge( );

	public IMDEdgeDefinition getYEdge( );

	/**
	 * Without an id a result is never saved to the context's writer.
	 */
	public void setQueryId( String queryId );

	public String getQueryId( );
}
