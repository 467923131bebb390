/*
 * Wraps another formula and passes the value it evaluates through a time dimension decorator.
 * Every other call is forwarded unchanged to the wrapped formula: the name, the referred columns
 * and aggregations, and the value getters. Getters set through this wrapper are therefore stored
 * on the wrapped formula and read back from it. The reported data type is fixed at integer,
 * whatever the wrapped formula's own type is.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.formula;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.ITimeDimensionDecorator;

import java.util.List;

import org.eclipse.birt.core.data.DataType;

/**
 * A time part of what another formula gives.
 */
public class TimeDecoratorFormula implements IFormula
{

	private IFormula formula;
	private ITimeDimensionDecorator decorator;

	public TimeDecoratorFormula( IFormula formula, ITimeDimensionDecorator decorator )
	{
		this.formula = formula;
		this.decorator = decorator;
	}

	public Object evaluate( ) throws LinkedDataModelException
	{
		try
		{
			// The wrapped formula is evaluated first and its result is handed to the decorator. An
			// IllegalArgumentException from the decorator is rethrown as the model's checked
			// exception. Other runtime exceptions pass through unwrapped.
			return decorator.decorate( formula.evaluate( ) );
		}
		catch ( IllegalArgumentException e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	public String getName( )
	{
		return formula.getName( );
	}

	public int getDataType( )
	{
		// Always integer, regardless of the type the wrapped formula reports.
		return DataType.INTEGER_TYPE;
	}

	public List<IColumnMeta> getReferredColumn( ) throws LinkedDataModelException
	{
		return formula.getReferredColumn( );
	}

	public List<IAggregationDefinition> getReferredAggregation( ) throws LinkedDataModelException
	{
		return formula.getReferredAggregation( );
	}

	/**
	 * Stores the getter on the wrapped formula, so setting it through either object has the same
	 * effect.
	 */
	public void setValueGetter( IColumnMeta column, IValueGetter getter ) throws LinkedDataModelException
	{
		formula.setValueGetter( column, getter );
	}

	public void setValueGetter( IAggregationDefinition aggregation, IValueGetter getter )
			throws LinkedDataModelException
	{
		formula.setValueGetter( aggregation, getter );
	}

	public IValueGetter getValueGetter( IColumnMeta column ) throws LinkedDataModelException
	{
		return formula.getValueGetter( column );
	}

	public IValueGetter getValueGetter( IAggregationDefinition aggregation ) throws LinkedDataModelException
	{
		return formula.getValueGetter( aggregation );
	}
}
