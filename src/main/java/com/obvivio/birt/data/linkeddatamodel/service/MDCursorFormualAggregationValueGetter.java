/*
 * Supplies a formula column's value by reading it by name from the cursor inherited from
 * MDCursorValueGetter, and reports that formula's column meta with no aggregation definition.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;

public class MDCursorFormualAggregationValueGetter extends MDCursorValueGetter 
{
	private IColumnMeta formula;
	private String name;
	
	/**
	 * The name is read once here, so model errors show up at construction rather than on each get.
	 */
	public MDCursorFormualAggregationValueGetter( IColumnMeta formulaColumn ) throws DataException
	{
		try
		{
			this.formula = formulaColumn;
			this.name = formulaColumn.getName();
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	/**
	 * A model exception is wrapped as it is; any other failure becomes an invalid column binding
	 * error naming the column.
	 */
	@Override
	public Object get( ) throws DataException
	{
		try
		{
			return this.cursor.getValue( name, true );
		}
		catch ( Exception e )
		{
			if(e instanceof LinkedDataModelException )
			{
				throw DataException.wrap( (LinkedDataModelException) e );
			}
			else
			{
				throw new DataException( "data.query.invalidColumnBinding", name);
			}
		}
	}

	/**
	 * Always null: this getter has no aggregation definition of its own.
	 */
	@Override
	public IAggregationDefinition getAggregationDefinition( ) throws DataException
	{
		return null;
	}

	@Override
	public IColumnMeta getColumnMeta( ) throws DataException
	{
		return this.formula;
	}
}
