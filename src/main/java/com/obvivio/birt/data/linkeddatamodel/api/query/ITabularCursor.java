package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * The rows a table query gives, one at a time.
 */
public interface ITabularCursor
{

	/**
	 * @return the value of the column in the current row
	 */
	public Object getValue( IColumnMeta column ) throws LinkedDataModelException;

	/**
	 * @return the value of the aggregation for the groups of the current row
	 */
	public Object getValue( IAggregationDefinition aggregation ) throws LinkedDataModelException;
}
