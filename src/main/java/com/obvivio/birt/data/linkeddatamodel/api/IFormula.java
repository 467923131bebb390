package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.List;

/**
 * A value computed from columns and aggregations. The engine hands the formula a value getter
 * for each of them, then evaluates it per row or per cell.
 */
public interface IFormula
{

	public String getName( );

	/**
	 * @return the BIRT data type of the result
	 */
	public int getDataType( );

	/**
	 * The engine sets a getter for each of these before evaluate.
	 */
	public List<IColumnMeta> getReferredColumn( ) throws LinkedDataModelException;

	public List<IAggregationDefinition> getReferredAggregation( ) throws LinkedDataModelException;

	public void setValueGetter( IColumnMeta column, IValueGetter getter ) throws LinkedDataModelException;

	public void setValueGetter( IAggregationDefinition aggregation, IValueGetter getter )
			throws LinkedDataModelException;

	public IValueGetter getValueGetter( IColumnMeta column ) throws LinkedDataModelException;

	public IValueGetter getValueGetter( IAggregationDefinition aggregation ) throws LinkedDataModelException;

	/**
	 * The value at the current row or cell, read through the getters set last.
	 */
	public Object evaluate( ) throws LinkedDataModelException;
}
