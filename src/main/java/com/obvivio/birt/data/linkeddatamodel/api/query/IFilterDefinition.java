package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable;

/**
 * A filter of a linked data model query.
 */
public interface IFilterDefinition extends IPrioritizable
{

	public enum FilterFunction
	{
		BETWEEN, BOTTOM_N, BOTTOM_PERCENT, EQ, FALSE, GE, GT, IN, NOT_IN, LE, LIKE, LT, MATCH, NE,
		NOT_BETWEEN, NOT_LIKE, NOT_MATCH, NOT_NULL, NULL, TOP_N, TOP_PERCENT, TRUE, IN_INDEX
	}

	public FilterFunction getFilterFunction( );

	/**
	 * @return constants, column metas, aggregations or sets of them; for IN_INDEX one set of row
	 *         positions
	 */
	public Object[] getOperands( );
}
