/*
 * Pairs a target level with the aggregation whose value is tested. The target is stored as the
 * filter's column, and the function, operands and axis qualifiers come from the parent classes.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

/**
 * Keeps the members of the target level whose aggregated value meets the filter.
 */
public class AggregationFilterDefinition extends QualifiedFilterDefinition
{

	private IAggregationDefinition aggregation;

	public AggregationFilterDefinition( IColumnMeta target, IAggregationDefinition aggregation,
			FilterFunction function, Object[] operands )
	{
		super( target, function, operands );
		this.aggregation = aggregation;
	}

	public IAggregationDefinition getAggregationDefinition( )
	{
		return aggregation;
	}
}
