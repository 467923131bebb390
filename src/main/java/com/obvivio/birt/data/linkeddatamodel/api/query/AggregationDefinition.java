/*
 * Describes one aggregation by its binding name, its function and the x and y group levels it is
 * computed at. Its target is either a column of a data set or another aggregation, and it can also
 * carry arguments and an optional time function. Every constructor chains down to the six-argument
 * column form, which starts with no arguments. Equality and hashing use only the name, function
 * and levels.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimeFunction;

/**
 * An aggregation of a query, known by its binding name and levels.
 */
public class AggregationDefinition implements IAggregationDefinition
{

	private String name;
	private int xGroupLevel;
	private int yGroupLevel;
	private AggregationFunction function;
	private IDataSet targetDataSet;
	private IColumnMeta targetColumn;
	private IAggregationDefinition targetAggregation;
	private Object[] arguments;
	private TimeFunction timeFunction;

	public AggregationDefinition( String name, int xGroupLevel, int yGroupLevel,
			AggregationFunction function, IDataSet targetDataSet, IColumnMeta targetColumn )
	{
		this.name = name;
		this.xGroupLevel = xGroupLevel;
		this.yGroupLevel = yGroupLevel;
		this.function = function;
		this.targetDataSet = targetDataSet;
		this.targetColumn = targetColumn;
		// Starts as an empty array rather than null, so callers can loop over the arguments
		// without a check.
		this.arguments = new Object[0];
	}

	public AggregationDefinition( String name, int xGroupLevel, int yGroupLevel,
			AggregationFunction function, IAggregationDefinition targetAggregation, Object[] arguments )
	{
		// The data set is taken from the target aggregation, which therefore must not be null; the
		// target column stays null.
		this( name, xGroupLevel, yGroupLevel, function, targetAggregation.getTargetDataSet( ), null );
		this.targetAggregation = targetAggregation;
		this.arguments = arguments;
	}

	public AggregationDefinition( String name, int groupLevel, AggregationFunction function,
			IDataSet targetDataSet, IColumnMeta targetColumn, Object[] arguments )
	{
		// Single-level forms put the level on x and use 0 for y.
		this( name, groupLevel, 0, function, targetDataSet, targetColumn );
		this.arguments = arguments;
	}

	public AggregationDefinition( String name, int groupLevel, AggregationFunction function,
			IDataSet targetDataSet, IColumnMeta targetColumn )
	{
		this( name, groupLevel, 0, function, targetDataSet, targetColumn );
	}

	public AggregationDefinition( String name, int groupLevel, AggregationFunction function,
			IAggregationDefinition targetAggregation, Object[] arguments )
	{
		this( name, groupLevel, 0, function, targetAggregation, arguments );
	}

	public AggregationDefinition( String name, int groupLevel, AggregationFunction function,
			IAggregationDefinition targetAggregation )
	{
		this( name, groupLevel, 0, function, targetAggregation, new Object[0] );
	}

	public String getName( )
	{
		return name;
	}

	public AggregationFunction getAggregationFunction( )
	{
		return function;
	}

	public IColumnMeta getTargetColumn( )
	{
		return targetColumn;
	}

	public void setTargetColumn( IColumnMeta targetColumn )
	{
		this.targetColumn = targetColumn;
	}

	public IAggregationDefinition getTargetAggregation( )
	{
		return targetAggregation;
	}

	public IDataSet getTargetDataSet( )
	{
		return targetDataSet;
	}

	public Object[] getArguments( )
	{
		return arguments;
	}

	public int getXGroupLevel( )
	{
		return xGroupLevel;
	}

	public int getYGroupLevel( )
	{
		return yGroupLevel;
	}

	public TimeFunction getTimeFunction( )
	{
		return timeFunction;
	}

	public void setTimeFunction( TimeFunction timeFunction )
	{
		this.timeFunction = timeFunction;
	}

	/**
	 * The target, data set, arguments and time function are ignored. Two definitions with the same
	 * name, function and levels are therefore equal and find the same entry in value-keyed maps,
	 * such as a formula's getters.
	 */
	public boolean equals( Object o )
	{
		if ( !( o instanceof AggregationDefinition ) )
			return false;
		AggregationDefinition other = (AggregationDefinition) o;
		return name.equals( other.name ) && function == other.function
				&& xGroupLevel == other.xGroupLevel && yGroupLevel == other.yGroupLevel;
	}

	public int hashCode( )
	{
		// Uses only the name and levels, which equal definitions share, so it agrees with equals;
		// for example, x level 2 and y level 1 add 15 to the name's hash times 31.
		return name.hashCode( ) * 31 + xGroupLevel * 7 + yGroupLevel;
	}

	public String toString( )
	{
		// Gives the binding name alone, which is what appears in messages such as a formula's
		// missing-value error.
		return name;
	}
}
