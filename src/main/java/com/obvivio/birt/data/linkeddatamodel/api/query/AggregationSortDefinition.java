package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * Orders the members of the target level by an aggregation.
 */
public class AggregationSortDefinition extends SortDefinitionWithAxisQualifier implements
		IOperationWithAxisQualifier
{

	private IAggregationDefinition aggregation;

	/**
	 * Implements IOperationWithAxisQualifier through the superclass's methods, which is what lets
	 * GroupDefinition.addSort accept it.
	 */
	public AggregationSortDefinition( IAggregationDefinition aggregation, IColumnMeta target, boolean asc )
	{
		super( target, asc );
		this.aggregation = aggregation;
	}

	public IAggregationDefinition getAggregationDefinition( )
	{
		return aggregation;
	}
}
