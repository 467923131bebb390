/*
 * Gives the values a query reads at one fact row: plain columns, passed through the column's
 * time-dimension decorator, formula columns, and aggregations, which it asks of its
 * AggregateSource with the index set by setRow. A formula gets getters for the columns and
 * aggregations it refers to, and they call back into this evaluator when the formula is evaluated.
 * Values therefore follow whichever row is current at that moment, so setRow must come before any
 * read.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.FormulaWithAggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.ITimeDimensionDecorator;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.TimeDimensionDecoratorFactory;
import com.ibm.icu.util.ULocale;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Values of columns, formulas and aggregations at the current row of a query. Formulas read
 * their columns and aggregations through getters bound to this evaluator.
 */
public class RowEvaluator
{

	/**
	 * The value of an aggregation for the groups of a row.
	 */
	public interface AggregateSource
	{

		/**
		 * row is the evaluator's index as last given to setRow; MDExecution passes -1 when reading
		 * at a cell.
		 */
		public Object value( IAggregationDefinition aggregation, int row ) throws LinkedDataModelException;
	}

	private FactTable facts;
	private AggregateSource aggregates;
	private int[] current;
	private int index;
	/**
	 * Kept by identity, so each formula object is bound once, even if two formulas are equal.
	 */
	private Set<IFormula> bound = Collections.newSetFromMap( new IdentityHashMap<IFormula, Boolean>( ) );

	public RowEvaluator( FactTable facts, AggregateSource aggregates )
	{
		this.facts = facts;
		this.aggregates = aggregates;
	}

	/**
	 * @param index
	 *            the position of the row among the query's rows
	 */
	public void setRow( int[] row, int index )
	{
		this.current = row;
		this.index = index;
	}

	public int getIndex( )
	{
		return index;
	}

	public Object value( IColumnMeta column ) throws LinkedDataModelException
	{
		IFormula formula = ( (ColumnMeta) column ).getFormula( );
		if ( formula != null )
		{
			bind( formula );
			return formula.evaluate( );
		}
		// A column without a formula is read from the current fact row and decorated for its
		// decorate type in the default locale; a decorator's IllegalArgumentException is wrapped.
		Object value = facts.value( current, column );
		ITimeDimensionDecorator decorator = TimeDimensionDecoratorFactory.getDecorator( column.getDecorateType( ),
				ULocale.getDefault( ) );
		try
		{
			return decorator == null ? value : decorator.decorate( value );
		}
		catch ( IllegalArgumentException e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	public Object aggregate( IAggregationDefinition aggregation ) throws LinkedDataModelException
	{
		return aggregates.value( aggregation, index );
	}

	/**
	 * What a sort on aggregations orders by: its aggregation, or its formula over aggregations.
	 */
	public Object sortKey( ISortDefinition sort ) throws LinkedDataModelException
	{
		// Any sort that is not an AggregationSortDefinition must be a
		// FormulaWithAggregationSortDefinition, since it is cast to one.
		return sort instanceof AggregationSortDefinition ? aggregate( ( (AggregationSortDefinition) sort ).getAggregationDefinition( ) )
				: value( ( (FormulaWithAggregationSortDefinition) sort ).getBaseColumn( ) );
	}

	private void bind( IFormula formula ) throws LinkedDataModelException
	{
		// The getters read at call time, so a bound formula always sees the row current when it is
		// evaluated, not when it was bound.
		if ( !bound.add( formula ) )
			return;
		for ( final IColumnMeta column : formula.getReferredColumn( ) )
		{
			formula.setValueGetter( column, new IValueGetter( ) {

				public Object get( ) throws LinkedDataModelException
				{
					return value( column );
				}
			} );
		}
		for ( final IAggregationDefinition aggregation : formula.getReferredAggregation( ) )
		{
			formula.setValueGetter( aggregation, new IValueGetter( ) {

				public Object get( ) throws LinkedDataModelException
				{
					return aggregate( aggregation );
				}
			} );
		}
	}
}
