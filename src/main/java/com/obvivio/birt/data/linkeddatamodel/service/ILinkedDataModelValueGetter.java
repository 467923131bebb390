package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Gives a report binding its value from a linked data model result. A binding stands either for
 * a column or for an aggregation.
 */
public interface ILinkedDataModelValueGetter
{

	/**
	 * The value at the cursor's current row or cell.
	 */
	public Object get( ) throws DataException;

	/**
	 * Null when the binding stands for a column.
	 */
	public IAggregationDefinition getAggregationDefinition( ) throws DataException;

	/**
	 * Null when the binding stands for an aggregation.
	 */
	public IColumnMeta getColumnMeta( ) throws DataException;
}
