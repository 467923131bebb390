package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * Keeps the rows whose column value meets the filter.
 */
public interface ISelectorFilterDefinition extends IFilterDefinition
{

	/**
	 * The column whose value in each row is tested.
	 */
	public IColumnMeta getColumn( );
}
