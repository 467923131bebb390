package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimeFunction;

/**
 * An aggregation of a column, of a formula, of another aggregation's values, or a count of a
 * data set's rows, at a group level.
 */
public interface IAggregationDefinition
{

	/**
	 * @return the binding name
	 */
	public String getName( );

	public AggregationFunction getAggregationFunction( );

	public IColumnMeta getTargetColumn( );

	/**
	 * Used where the aggregation runs over another aggregation's values.
	 */
	public IAggregationDefinition getTargetAggregation( );

	/**
	 * Used where the aggregation counts a data set's rows.
	 */
	public IDataSet getTargetDataSet( );

	/**
	 * @return the metas of the aggregation's arguments, by position
	 */
	public Object[] getArguments( );

	/**
	 * @return for a table, the 1-based group level, 0 for the whole table; for a cube, the
	 *         deepest level on the column edge, 0 for the edge total
	 */
	public int getXGroupLevel( );

	/**
	 * @return for a cube, the deepest level on the row edge, 0 for the edge total
	 */
	public int getYGroupLevel( );

	public TimeFunction getTimeFunction( );
}
