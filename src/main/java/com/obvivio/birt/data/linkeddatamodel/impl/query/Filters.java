package com.obvivio.birt.data.linkeddatamodel.impl.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;

/**
 * How a filter tests a value: with BIRT's conditional operators, or by rank among others.
 */
class Filters
{

	/**
	 * Whether the value passes the filter, with its operands taken at the evaluator's current
	 * row or cell.
	 */
	static boolean accepts( IFilterDefinition filter, Object value, RowEvaluator evaluator )
			throws LinkedDataModelException
	{
		try
		{
			Object[] operands = operands( filter, evaluator );
			// IN and NOT_IN take every operand, so a set of any size can be tested; other
			// operators take at most the first two, and a missing one is passed as null.
			Object result = filter.getFilterFunction( ) == FilterFunction.IN
					|| filter.getFilterFunction( ) == FilterFunction.NOT_IN
					? ScriptEvalUtil.evalConditionalExpr( value, filter.getFilterFunction( ).getOperator( ), operands )
					: ScriptEvalUtil.evalConditionalExpr( value,
							filter.getFilterFunction( ).getOperator( ),
							operands.length > 0 ? operands[0] : null,
							operands.length > 1 ? operands[1] : null );
			// Only an exact Boolean.TRUE passes, so a null or non-boolean result rejects the
			// value.
			return Boolean.TRUE.equals( result );
		}
		catch ( DataException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}

	/**
	 * The operands at the current row or cell; the members of a set are operands each.
	 */
	private static Object[] operands( IFilterDefinition filter, RowEvaluator evaluator )
			throws LinkedDataModelException
	{
		List<Object> operands = new ArrayList<Object>( );
		for ( Object operand : filter.getOperands( ) )
		{
			// A set operand is spread into one operand per member, each resolved at the current
			// row.
			if ( operand instanceof Set )
			{
				for ( Object member : (Set<?>) operand )
					operands.add( resolve( member, evaluator ) );
			}
			else
				operands.add( resolve( operand, evaluator ) );
		}
		return operands.toArray( );
	}

	private static Object resolve( Object operand, RowEvaluator evaluator ) throws LinkedDataModelException
	{
		if ( operand instanceof IColumnMeta )
			return evaluator.value( (IColumnMeta) operand );
		if ( operand instanceof IAggregationDefinition )
			return evaluator.aggregate( (IAggregationDefinition) operand );
		return operand;
	}

	/**
	 * @return the candidates a TOP or BOTTOM filter leaves out: all but the N (or N percent) with
	 *         the highest, or lowest, values
	 */
	static <K> List<K> unranked( IFilterDefinition filter, List<K> candidates, final Map<K, Object> values,
			RowEvaluator evaluator ) throws LinkedDataModelException
	{
		final boolean top = filter.getFilterFunction( ) == FilterFunction.TOP_N
				|| filter.getFilterFunction( ) == FilterFunction.TOP_PERCENT;
		List<K> ranked = new ArrayList<K>( candidates );
		Collections.sort( ranked, new Comparator<K>( ) {

			public int compare( K a, K b )
			{
				int c = CompareUtil.compareObject( values.get( a ), values.get( b ) );
				// Negating the comparison puts the highest values first for TOP, so one cut serves
				// both directions.
				return top ? -c : c;
			}
		} );
		// The first operand must resolve to a Number, which is the count N or the percentage.
		double n = ( (Number) operands( filter, evaluator )[0] ).doubleValue( );
		if ( filter.getFilterFunction( ) == FilterFunction.TOP_PERCENT
				|| filter.getFilterFunction( ) == FilterFunction.BOTTOM_PERCENT )
			n = Math.round( ranked.size( ) * n / 100 );
		// N above the candidate count keeps all and leaves out none. The result is a view of the
		// sorted copy, not of the candidates.
		return ranked.subList( (int) Math.min( n, ranked.size( ) ), ranked.size( ) );
	}
}
