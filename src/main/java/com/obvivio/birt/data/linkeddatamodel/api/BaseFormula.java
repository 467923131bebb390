package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a formula's referred columns and aggregations and the value getters bound to them.
 * Getters are found by value, so an equal column meta made elsewhere finds the same getter.
 */
public abstract class BaseFormula implements IFormula
{

	private String name;
	private int dataType;
	private List<IColumnMeta> referredColumns;
	private List<IAggregationDefinition> referredAggregations;
	/**
	 * Columns and aggregations share this map and are found by equals, so an aggregation equal by
	 * name, function and levels finds the same getter; setting a getter again for an equal key
	 * replaces the old one.
	 */
	private Map<Object, IValueGetter> getters = new HashMap<Object, IValueGetter>( );

	public BaseFormula( String name, int dataType, List<IColumnMeta> referredColumns,
			List<IAggregationDefinition> referredAggregations )
	{
		this.name = name;
		this.dataType = dataType;
		this.referredColumns = referredColumns;
		this.referredAggregations = referredAggregations;
	}

	public String getName( )
	{
		return name;
	}

	public int getDataType( )
	{
		return dataType;
	}

	/**
	 * The stored list itself; ConditionalFormula adds to it, so the list given to the constructor
	 * must accept additions.
	 */
	public List<IColumnMeta> getReferredColumn( ) throws LinkedDataModelException
	{
		return referredColumns;
	}

	public List<IAggregationDefinition> getReferredAggregation( ) throws LinkedDataModelException
	{
		return referredAggregations;
	}

	public void setValueGetter( IColumnMeta column, IValueGetter getter ) throws LinkedDataModelException
	{
		getters.put( column, getter );
	}

	public void setValueGetter( IAggregationDefinition aggregation, IValueGetter getter )
			throws LinkedDataModelException
	{
		getters.put( aggregation, getter );
	}

	public IValueGetter getValueGetter( IColumnMeta column ) throws LinkedDataModelException
	{
		return getter( column );
	}

	public IValueGetter getValueGetter( IAggregationDefinition aggregation ) throws LinkedDataModelException
	{
		return getter( aggregation );
	}

	/**
	 * The columns that values of the given columns read: a formula column's referred columns,
	 * else the column itself; null columns are skipped.
	 */
	protected static List<IColumnMeta> referredColumns( IColumnMeta... columns )
			throws LinkedDataModelException
	{
		List<IColumnMeta> result = new ArrayList<IColumnMeta>( );
		for ( IColumnMeta column : columns )
		{
			// Only one level is expanded: a formula column adds its formula's referred columns as
			// they are, even formula columns, and repeats are kept.
			if ( formulaOf( column ) != null )
				result.addAll( formulaOf( column ).getReferredColumn( ) );
			else if ( column != null )
				result.add( column );
		}
		return result;
	}

	/**
	 * The aggregations that the formula columns among the given columns read.
	 */
	protected static List<IAggregationDefinition> referredAggregations( IColumnMeta... columns )
			throws LinkedDataModelException
	{
		List<IAggregationDefinition> result = new ArrayList<IAggregationDefinition>( );
		for ( IColumnMeta column : columns )
		{
			if ( formulaOf( column ) != null )
				result.addAll( formulaOf( column ).getReferredAggregation( ) );
		}
		return result;
	}

	private static IFormula formulaOf( IColumnMeta column )
	{
		// Only the query package's ColumnMeta can carry a formula; any other IColumnMeta counts as
		// a plain column.
		return column instanceof ColumnMeta ? ( (ColumnMeta) column ).getFormula( ) : null;
	}

	/**
	 * The value of a column in the current row; a formula column is evaluated with the getters
	 * given to this formula.
	 */
	protected Object valueOf( IColumnMeta column ) throws LinkedDataModelException
	{
		IFormula formula = formulaOf( column );
		// A plain column needs a getter set on this formula, or getter throws.
		return formula == null ? getValueGetter( column ).get( ) : evaluate( formula );
	}

	/**
	 * Evaluates another formula with the getters given to this formula.
	 */
	protected Object evaluate( IFormula formula ) throws LinkedDataModelException
	{
		// Writes this formula's getters into the other formula, replacing any it had; each of its
		// references needs a getter here, or this throws before it is evaluated.
		for ( IColumnMeta column : formula.getReferredColumn( ) )
			formula.setValueGetter( column, getValueGetter( column ) );
		for ( IAggregationDefinition aggregation : formula.getReferredAggregation( ) )
			formula.setValueGetter( aggregation, getValueGetter( aggregation ) );
		return formula.evaluate( );
	}

	private IValueGetter getter( Object key ) throws LinkedDataModelException
	{
		IValueGetter getter = getters.get( key );
		// A missing getter is an error rather than a null value, so it is never mistaken for a
		// null column value.
		if ( getter == null )
			throw new LinkedDataModelException( "No value of " + key + " is given to formula " + name + "." );
		return getter;
	}
}
