/*
 * Reads an aggregation's value from the current cell of the multi-dimensional cursor by the
 * aggregation's name, then converts it to the binding's BIRT type. The inherited cursor stays null
 * until setCursor is called, which LinkedDataValueFetcher.bind does, so get must come after
 * binding.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;

public class MDCursorAggregationValueGetter extends MDCursorValueGetter
{

	private IAggregationDefinition aggregation;
	private int dataType;

	/**
	 * @param dataType
	 *            the BIRT type of the binding's value, or DataType.UNKNOWN_TYPE to keep the value
	 *            as it is
	 */
	public MDCursorAggregationValueGetter( IAggregationDefinition aggregation, int dataType )
	{
		this.aggregation = aggregation;
		this.dataType = dataType;
	}

	public Object get( ) throws DataException
	{
		try
		{
			Object value = cursor.getValue( aggregation.getName( ), true );
			// With UNKNOWN_TYPE the value passes through unconverted; otherwise a failed
			// conversion lands in the BirtException catch below.
			return dataType == DataType.UNKNOWN_TYPE ? value : DataTypeUtil.convert( value, dataType );
		}
		catch ( LinkedDataModelException e )
		{
			// Both failure kinds become DataException, the one checked exception the getter
			// interface allows.
			throw DataException.wrap( e );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}

	public IAggregationDefinition getAggregationDefinition( )
	{
		return aggregation;
	}

	public IColumnMeta getColumnMeta( )
	{
		// A null column meta, together with a non-null aggregation, is what marks this binding as
		// an aggregation.
		return null;
	}
}
