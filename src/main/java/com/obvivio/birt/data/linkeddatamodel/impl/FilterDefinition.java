package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;

/**
 * A filter's column, function, operands and priority.
 */
public abstract class FilterDefinition implements IFilterDefinition
{

	private IColumnMeta column;
	private FilterFunction function;
	private Object[] operands;
	/**
	 * A filter that is never given a priority takes LAST.
	 */
	private Priority priority = Priority.LAST;

	protected FilterDefinition( IColumnMeta column, FilterFunction function, Object[] operands )
	{
		this.column = column;
		this.function = function;
		// The operands array is kept as passed. getOperands returns this same array, so changing
		// that array changes the filter.
		this.operands = operands;
	}

	/**
	 * @return the column filtered, or for a filter on aggregated values the level whose members
	 *         are kept
	 */
	public IColumnMeta getColumn( )
	{
		return column;
	}

	public FilterFunction getFilterFunction( )
	{
		return function;
	}

	public Object[] getOperands( )
	{
		return operands;
	}

	public Priority getPriority( )
	{
		return priority;
	}

	public void setPriority( Priority priority )
	{
		this.priority = priority;
	}
}
