package com.obvivio.birt.data.linkeddatamodel.api.query;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * A table query over a linked data model.
 */
public interface ITabularQuery
{

	/**
	 * @param queryId
	 *            the name its results are stored under, and for a subquery the name its parent
	 *            knows it by
	 */
	public void setQueryId( String queryId ) throws DataException;

	/**
	 * Null until setQueryId is called.
	 */
	public String getQueryId( );
}
