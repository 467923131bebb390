package com.obvivio.birt.data.linkeddatamodel.impl.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.birt.data.engine.api.aggregation.Accumulator;
import org.eclipse.birt.data.engine.api.aggregation.AggregationManager;
import org.eclipse.birt.data.engine.api.aggregation.IAggrFunction;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Computes an aggregation with BIRT's own aggregation function of that name, over the rows of
 * each instance of a partition of a query's rows.
 */
public class Aggregator
{

	/**
	 * Which instance of an aggregation's partition a row belongs to.
	 */
	public interface Partition
	{

		public int instanceOf( IAggregationDefinition aggregation, int row ) throws LinkedDataModelException;
	}

	public static IAggrFunction function( IAggregationDefinition aggregation ) throws LinkedDataModelException
	{
		try
		{
			// The function is looked up by the enum constant's name in BIRT's registry.
			return AggregationManager.getInstance( ).getAggregation( aggregation.getAggregationFunction( ).name( ) );
		}
		catch ( DataException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}

	/**
	 * @return whether the aggregation gives a value per row, as a running sum does, rather than
	 *         one per instance
	 */
	public static boolean isRunning( IAggregationDefinition aggregation ) throws LinkedDataModelException
	{
		return function( aggregation ).getType( ) == IAggrFunction.RUNNING_AGGR;
	}

	/**
	 * @param instance
	 *            the instance of each row
	 * @return the value of each instance, or of each row for a running aggregation. An
	 *         aggregation of another aggregation takes its value once per instance of that one.
	 */
	public static Object[] compute( IAggregationDefinition aggregation, List<int[]> rows,
			int[] instance, int instances, RowEvaluator evaluator, Partition partition )
			throws LinkedDataModelException
	{
		IAggrFunction function = function( aggregation );
		boolean running = function.getType( ) == IAggrFunction.RUNNING_AGGR;
		IAggregationDefinition inner = aggregation.getTargetAggregation( );
		// One accumulator per instance, so every instance[row] must lie in 0 to instances - 1.
		Accumulator[] accumulators = new Accumulator[instances];
		for ( int i = 0; i < instances; i++ )
			accumulators[i] = function.newAccumulator( );
		Object[] perRow = new Object[rows.size( )];
		// For each outer instance, the inner instance of the last row fed. It is reset on every
		// pass.
		int[] lastInner = new int[instances];
		try
		{
			// There is at least one pass even if the function reports zero. Each pass replays all
			// rows, and values from the last pass win.
			int passes = Math.max( 1, function.getNumberOfPasses( ) );
			for ( int pass = 0; pass < passes; pass++ )
			{
				for ( Accumulator accumulator : accumulators )
					accumulator.start( );
				Arrays.fill( lastInner, -1 );
				for ( int row = 0; row < rows.size( ); row++ )
				{
					Accumulator accumulator = accumulators[instance[row]];
					evaluator.setRow( rows.get( row ), row );
					if ( inner != null )
					{
						int innerInstance = partition.instanceOf( inner, row );
						// A row is fed only when the inner instance changes, so each inner value
						// counts once. Inner instances 0,0,1,1 feed two values, if each inner
						// instance's rows are contiguous.
						if ( innerInstance != lastInner[instance[row]] )
							accumulator.onRow( arguments( aggregation, evaluator ) );
						lastInner[instance[row]] = innerInstance;
					}
					else
						accumulator.onRow( arguments( aggregation, evaluator ) );
					if ( running )
						perRow[row] = accumulator.getValue( );
				}
				for ( Accumulator accumulator : accumulators )
					accumulator.finish( );
			}
			if ( running )
				return perRow;
			Object[] values = new Object[instances];
			for ( int i = 0; i < instances; i++ )
				values[i] = accumulators[i].getValue( );
			return values;
		}
		catch ( DataException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}

	/**
	 * The value aggregated in the current row, then the values of the aggregation's arguments.
	 */
	private static Object[] arguments( IAggregationDefinition aggregation, RowEvaluator evaluator )
			throws LinkedDataModelException
	{
		List<Object> arguments = new ArrayList<Object>( );
		// A target aggregation wins over a target column. With neither, only the arguments are
		// passed.
		if ( aggregation.getTargetAggregation( ) != null )
			arguments.add( evaluator.aggregate( aggregation.getTargetAggregation( ) ) );
		else if ( aggregation.getTargetColumn( ) != null )
			arguments.add( evaluator.value( aggregation.getTargetColumn( ) ) );
		for ( Object argument : aggregation.getArguments( ) )
		{
			if ( argument instanceof IColumnMeta )
				arguments.add( evaluator.value( (IColumnMeta) argument ) );
			else if ( argument instanceof IAggregationDefinition )
				arguments.add( evaluator.aggregate( (IAggregationDefinition) argument ) );
			else
				arguments.add( argument );
		}
		return arguments.toArray( );
	}
}
